/*
 * Callback contract with one method that receives a page URL to reload.
 */
package com.ralvevo.naroureader.customviews.webview;

public interface WebAppReloadInterface {
    public void requestReloadPage(String url);
}
