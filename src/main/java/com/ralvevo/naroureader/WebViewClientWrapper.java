package com.ralvevo.naroureader;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands URL loading and load errors of both the old and the request-based callbacks to one pair of
 * methods. Errors of every request are passed on, not only the main frame's, so subclasses compare
 * the failing URI with the page URL themselves.
 */
public abstract class WebViewClientWrapper extends WebViewClient {

    /**
     * @return true to stop the WebView from loading the URI
     */
    public abstract boolean handleUri(WebView view, Uri uri);

    public abstract void handleReceiveError(WebView view, int errorCode, String description, Uri failingUri);

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUri(view, request.getUrl());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUri(view, Uri.parse(url));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        handleReceiveError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        handleReceiveError(view, errorCode, description, Uri.parse(failingUrl));
    }
}
