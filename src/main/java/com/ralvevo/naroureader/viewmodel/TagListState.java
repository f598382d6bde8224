/*
 * Start arguments for a tag list: a toolbar flag and the initially selected tag.
 */
package com.ralvevo.naroureader.viewmodel;

import com.ralvevo.naroureader.domain.entities.TagMaster;

public class TagListState implements VMState {
    public boolean showToolbar;
    public TagMaster tag;

    /**
     * Defaults to no toolbar and TagMaster.noTag().
     */
    TagListState() { this(false); }
    public TagListState(boolean showToolbar) { this(showToolbar, TagMaster.noTag()); }
    public TagListState(boolean showToolbar, TagMaster tag) {
        this.showToolbar = showToolbar;
        this.tag = tag;
    }
}
