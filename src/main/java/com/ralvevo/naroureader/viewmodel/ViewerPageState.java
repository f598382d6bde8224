/*
 * Per-page viewer state shared with the view models in this package: the chapter number, its
 * PageInfo, which screen is shown, the error message and the content source flags. The no-argument
 * constructor builds an invalid marker with no PageInfo, which makes ViewerLastPageViewModel skip
 * its setup. The other constructor builds a usable state that always starts on the Loading screen.
 */
package com.ralvevo.naroureader.viewmodel;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.entities.PageInfo;
import com.ralvevo.naroureader.utils.NarouApiManager;

public class ViewerPageState implements VMState {
    public enum Screen {
        Loading,
        Web,
        Cache,
        Error,
    }

    /**
     * These fields are package-private, so view models in this package read and change them
     * directly.
     */
    final boolean isInvalid;
    final long sessionId;
    PageInfo pageInfo;
    Screen screen;
    int errorMessage;
    int currentNumber;
    boolean isViewingWeb;
    boolean useArchive;

    // 無効な状態
    public ViewerPageState() {
        isInvalid = true;
        sessionId = 0;
    }

    // 通常
    public ViewerPageState(ListBean novel, int number, PageInfo pageInfo, boolean isViewingWeb, boolean useArchive, long sessionId) {
        // A given PageInfo is reused only when its number matches the requested chapter. Otherwise
        // a new one is built, taking the novel's saved scroll only if this chapter is the
        // bookmarked one. For example, with nowNo 5 and number 5, a saved position of 100 becomes
        // 0 and the index is kept.
        if ((pageInfo == null) || !(pageInfo.number == number)) {
            this.pageInfo = new PageInfo();
            this.pageInfo.ncode = novel.getNcode();
            this.pageInfo.number = number;
            this.pageInfo.url = NarouApiManager.getChapterUrl(novel, number);

            if (novel.getNowNo() == number) {
                this.pageInfo.scrollPosition = novel.getScrollPosition();
                this.pageInfo.scrollIndex = novel.getScrollIndex();
                if (100 == this.pageInfo.scrollPosition) {
                    // 100% の位置は先頭に戻す.
                    this.pageInfo.scrollPosition = 0;
                }
            }
        } else {
            this.pageInfo = pageInfo;
        }
        this.screen = Screen.Loading;
        this.isViewingWeb = isViewingWeb;
        this.isInvalid = false;

        this.useArchive = useArchive;
        this.sessionId = sessionId;
    }

    /**
     * Only valid on states from the normal constructor, because the invalid one leaves pageInfo
     * null.
     */
    public int number() { return pageInfo.number; }
}
