/*
 * Saved state holding the folder on display, which defaults to BookmarkBean.noBookmark() when
 * created fresh.
 */
package com.ralvevo.naroureader.viewmodel;

import com.ralvevo.naroureader.beans.BookmarkBean;

public class BookmarkListState implements VMState {
    public BookmarkBean bookmark;
    public BookmarkListState() { this(BookmarkBean.noBookmark()); }
    public BookmarkListState(BookmarkBean b) { bookmark = b; }
}
