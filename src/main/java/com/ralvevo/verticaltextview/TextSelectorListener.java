/*
 * Callbacks for the actions of a text-selector dialog. Each one receives the dialog and the
 * current Selection, so the implementer can close, copy, share or search it, or move its start or
 * end edge.
 */
package com.ralvevo.verticaltextview;

import androidx.appcompat.app.AppCompatDialog;

/**
 * <p>Listener Interface for TextSelector</p>
 */
interface TextSelectorListener {
    void onTextSelectorCloseClick(AppCompatDialog dialog, Selection s);
    void onTextSelectorCopyClick(AppCompatDialog dialog, Selection s);
    void onTextSelectorShareClick(AppCompatDialog dialog, Selection s);
    void onTextSelectorSearchClick(AppCompatDialog dialog, Selection s);
    void onTextSelectorStartNextClick(AppCompatDialog dialog, Selection s);
    void onTextSelectorEndNextClick(AppCompatDialog dialog, Selection s);
    void onTextSelectorStartPrevClick(AppCompatDialog dialog, Selection s);
    void onTextSelectorEndPrevClick(AppCompatDialog dialog, Selection s);
}
