/*
 * Lifecycle callbacks a presenter receives from its screen, from creation through saved state to
 * destruction.
 */
package com.ralvevo.naroureader.presenters;

import android.os.Bundle;

public interface Presenter {
    void onCreate(Bundle savedInstanceState);

    void onRestoreInstanceState(Bundle inState);

    void onSaveInstanceState(Bundle outState);

    void onResume();

    void onPause();

    void onDestroy();
}
