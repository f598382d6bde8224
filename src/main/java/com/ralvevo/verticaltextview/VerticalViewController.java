/*
 * Shared state for image views: the show-by-default flag, the image IDs being reloaded elsewhere,
 * and the bound VerticalImageViews that onImageLoadingStateChanged notifies with a new ID set.
 */
package com.ralvevo.verticaltextview;

import java.util.HashSet;
import java.util.Set;

public class VerticalViewController {
    /**
     * Holds image IDs, which loadImage matches against VerticalImageView.imageID.
     */
    final Set<String> reloadingImageUrl = new HashSet<>();

    boolean showImageDefault;

    final Set<VerticalImageView> boundImageView = new HashSet<>();

    VerticalViewController() {
        super();
    }

    /**
     * Every access to boundImageView locks the set itself, so binding, unbinding and broadcasting
     * never overlap.
     */
    void onBindImageView(VerticalImageView view) {
        synchronized (boundImageView) {
            boundImageView.add(view);
        }
    }

    void onUnbindImageView(VerticalImageView view) {
        synchronized (boundImageView) {
            boundImageView.remove(view);
        }
    }

    public void setShowImageDefault(boolean showImageDefault) {
        this.showImageDefault = showImageDefault;
    }

    public boolean isShowImageDefault() {
        return showImageDefault;
    }

    public void onImageLoadingStateChanged(Set<String> reloadingImageUrl) {
        synchronized (boundImageView) {
            for (VerticalImageView imageView : boundImageView) {
                imageView.onImageStateChanged(reloadingImageUrl);
            }
        }
    }
}
