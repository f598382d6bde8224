/*
 * Lets a preference create its own dialog fragment for a given key.
 */
package com.ralvevo.naroureader.preferences;

import androidx.fragment.app.DialogFragment;

public interface PreferenceDialogContainer {
    DialogFragment newInstance(String key);
}
