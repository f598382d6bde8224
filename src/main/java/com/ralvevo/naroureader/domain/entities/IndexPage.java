/*
 * Immutable key that names one page of a novel's table of contents by server, code and page
 * number, with value equality and a page URL builder.
 */
package com.ralvevo.naroureader.domain.entities;

import java.io.Serializable;
import java.util.Locale;

/**
 * 小説の目次でどのページを読んでいるかの情報
 */
public class IndexPage implements Serializable {
    final public String server;
    final public String nCode;
    final public int    page;

    public IndexPage(final String server, final String nCode, final int page) {
        this.server = server;
        this.nCode = nCode;
        this.page = page;
    }

    /**
     * Returns a new key for another page of the same novel and leaves this instance unchanged.
     */
    public IndexPage newPage(final int page) {
        return new IndexPage(this.server, this.nCode, page);
    }

    @Override
    public boolean equals(final Object obj) {
        // Because the check compares exact classes, a subclass instance never equals an IndexPage.
        if (null == obj || obj.getClass() != IndexPage.class) {
            return false;
        }
        final IndexPage target = (IndexPage)obj;
        // A null server or nCode makes the page unequal to everything, itself included, although
        // hashCode still maps null to 0.
        return null != this.server
                && this.server.equals(target.server)
                && null != this.nCode
                && this.nCode.equals(target.nCode)
                && this.page == target.page;
    }

    @Override
    public int hashCode() {
        int result = null == server ? 0 : server.hashCode();
        result = 31 * result + (null == nCode ? 0 : nCode.hashCode());
        return 31 * result + page;
    }

    /** URL文字列に変換 */
    public String toUrl() {
        // Locale.JAPAN keeps the page number in ASCII digits. The server and nCode are inserted as
        // given.
        return String.format(Locale.JAPAN, "https://%s.syosetu.com/%s/?p=%d", server, nCode, page);
    }

    @Override
    public String toString() {
        return "Page[server=" +server +
                ", nCode=" + nCode +
                ", page=" + page + "]";
    }

}
