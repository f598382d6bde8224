/*
 * Reading state for one page of a novel: its number, title, URL and chapter, the last scroll
 * position, and whether a cache exists. matchStatus is transient, so it is null after the object
 * is deserialized.
 */
package com.ralvevo.naroureader.domain.entities;

import com.ralvevo.naroureader.customviews.webview.MatchStatus;

import java.io.Serializable;

/**
 * ページごとの情報
 */
public class PageInfo implements Serializable {
    public String   ncode = null;
    public int      number = 0;        // 該当ページ数
    public String   title = null;      // 該当ページの名前
    public String   url = null;        // 該当ページのURL
    public String   chapterTitle = null;   // 所属チャプター
    public int scrollPosition = 0;   // 前回読んでいた、該当ページのスクロール位置
    public int scrollIndex = 0;
    public boolean  cacheExists;
    public transient MatchStatus matchStatus;

    /**
     * インスタンスの複製
     */
    public PageInfo copy() {
        // Copies field by field. The new instance shares the matchStatus reference with the
        // original instead of duplicating it.
        final PageInfo newInstance = new PageInfo();
        newInstance.ncode = this.ncode;
        newInstance.number = this.number;
        newInstance.title = this.title;
        newInstance.url = this.url;
        newInstance.chapterTitle = this.chapterTitle;
        newInstance.scrollPosition = this.scrollPosition;
        newInstance.scrollIndex = this.scrollIndex;
        newInstance.cacheExists = this.cacheExists;
        newInstance.matchStatus = this.matchStatus;
        return newInstance;
    }

    /**
     * cacheExists and matchStatus are left out of this text form.
     */
    public String toString() {
        return "ncode["+ ncode +
                "]number["+ number +
                "]title["+ title +
                "]chapterTitle["+ chapterTitle +
                "]scrollPosition["+ scrollPosition +
                "]scrollIndex["+ scrollIndex +
                "]url["+ url+ "]";
    }
}
