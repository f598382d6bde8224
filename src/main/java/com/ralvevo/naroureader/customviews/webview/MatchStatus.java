/*
 * Holds the state of one text search in a web view: the query and, once update runs, the match
 * position and count with hasMatch set. Equality and hash cover all four fields.
 */
package com.ralvevo.naroureader.customviews.webview;

import java.io.Serializable;
import java.util.Objects;

/**
 * Webview中查询匹配状态
 */
public class MatchStatus implements Serializable {
    public String query;

    public boolean hasMatch;
    public int position;
    public int count;

    public MatchStatus(String query) {
        this.query = query;
    }

    public void update(int position, int count) {
        this.position = position;
        this.count = count;
        // Set even when count is 0.
        this.hasMatch = true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;

        // Exact class check: a subclass instance never equals a MatchStatus.
        if (!obj.getClass().equals(this.getClass())) return false;

        MatchStatus other = (MatchStatus)obj;
        return position== other.position
                && count == other.count
                && hasMatch == other.hasMatch
                && Objects.equals(query, other.query);
    }

    @Override
    public int hashCode() {
        return Objects.hash(query, hasMatch, position, count);
    }
}
