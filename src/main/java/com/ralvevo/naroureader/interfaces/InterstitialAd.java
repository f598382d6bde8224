/*
 * Ad that reports whether it can be shown and shows itself.
 */
package com.ralvevo.naroureader.interfaces;

public interface InterstitialAd {
    boolean isAvailable();

    void show();
}
