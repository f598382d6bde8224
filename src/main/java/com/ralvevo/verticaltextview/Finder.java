/*
 * Searches the text of one VerticalTextResource for a query on a background executor and keeps the
 * start position of each match for drawing and navigation. findAll hands the normalized query to
 * FindTask. FindTask cancels any running search, scans for overlapping matches and posts a copy of
 * the results back on the main thread. There they replace the stored list and reset the current
 * match to zero. While text is drawn in order, movePosition and moveCursor walk a cursor through
 * the sorted matches, so each drawn index can be checked against the current match and the match
 * end.
 */
package com.ralvevo.verticaltextview;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class Finder {
    private final FindTask task;
    private final VerticalTextResource res;
    private FindListener listener;
    // Search results
    private List<Integer> found;
    // The search string length
    private int queryLength;
    // position in the actually search result list
    int currentPosition;
    // Index into the search results while walking the text
    private int cursor;
    // Text index of the search result at the cursor
    private int cursorIndex;

    Finder(VerticalTextResource res) {
        task = new FindTask(res, this::onFindResultReceived);
        this.res = res;
    }

    boolean isDifferentResource(VerticalTextResource res) {
        return this.res != res;
    }

    void setFindListener(FindListener listener) {
        this.listener = listener;
    }

    int getFoundCount() {
        return found != null ? found.size() : 0;
    }

    int getFoundIndex(int pos) {
        return getFoundCount() > 0 && pos >= 0 ? found.get(pos) : -1;
    }

    void findAll(String find) {
        if (find == null) find = "";
        find = find.replace('\r', '\n');
        find = find.replace('\b', ' ');
        queryLength = find.length();
        task.findAllAsync(find);
    }

    void findNext(boolean forward) {
        int total = getFoundCount();

        if (total > 0) {
            if (forward) {
                // Wraps around: with three matches, forward from 2 goes to 0 and backward from 0
                // goes to 2.
                currentPosition = (currentPosition < found.size() - 1) ? currentPosition + 1 : 0;
            } else {
                currentPosition = ((currentPosition > 0) ? currentPosition : found.size()) - 1;

            }
        } else {
            currentPosition = 0;
        }

        if (listener != null) {
            listener.onFindResultReceived(currentPosition, total, true);
        }
    }

    void clearMatches() {
        found = null;
        queryLength = 0;
        currentPosition = 0;
        cursor = 0;
        cursorIndex = 0;
    }

    /**
     * Move the pointer to the specified position
     *
     * @param start target position
     */
    void movePosition(int start) {
        // Restarts from the first match. moveCursor only moves forward, so calls after this one
        // expect positions that never decrease.
        cursor = 0;
        moveCursor(start);
    }

    /**
     * Move the pointer to the specified position
     *
     * @param start target position
     * @return true if pointer moved successfully
     */
    boolean moveCursor(int start) {
        // Skips matches that begin before start. Returns true when start lies inside the match at
        // the cursor, and false when the next match begins after start or none are left. Example,
        // matches at 3 and 10 with length 4: start 5 selects 3, while start 8 passes it and stops
        // at 10 with false.
        while (cursor < getFoundCount()) {
            cursorIndex = getFoundIndex(cursor);
            if (cursorIndex < 0) return false;
            if (start < cursorIndex) return false;
            if (isSelected(cursorIndex, start)) {
                return true;
            }
            if (cursorIndex < start) cursor++;
        }
        return false;
    }

    private boolean isSelected(int cursorIndex, int index) {
        return cursorIndex >= 0 && cursorIndex <= index && index < cursorIndex + queryLength;
    }

    boolean isCurrentMatch() {
        return cursor == currentPosition;
    }

    boolean isMatchLastIndex(int index) {
        // True for the last character of the match at the cursor, so a match at 10 of length 3
        // ends at 12.
        return cursorIndex >= 0 && cursorIndex + queryLength - 1 == index;
    }

    private void onFindResultReceived(List<Integer> found) {
        this.found = found;
        int total = found != null ? found.size() : 0;
        // Every new result set starts again at the first match.
        currentPosition = 0;
        if (listener != null) {
            listener.onFindResultReceived(0, total, true);
        }
    }

    static class FindTask implements Runnable {
        private final AtomicBoolean isCancelled = new AtomicBoolean();
        private final List<Integer> found = new ArrayList<>();
        private final VerticalTextResource res;
        private final InnerFindListener listener;
        private String query;

        FindTask(@NonNull VerticalTextResource resources, InnerFindListener listener) {
            this.res = resources;
            this.listener = listener;
        }

        void findAllAsync(@NonNull String find) {
            // Raising the flag before taking the lock lets a running search stop early and release
            // the lock, so this call can go on.
            isCancelled.set(true);
            find = find.replace('\r', '\n');
            find = find.replace('\b', ' ');
            synchronized (this) {
                this.query = find;
                // Empty text or an empty query is reported at once, on the calling thread, with a
                // null list, which the Finder counts as zero matches.
                if (res == null || TextUtils.isEmpty(res.text) || TextUtils.isEmpty(find)) {
                    if (listener != null) listener.onFindResultReceived(null);
                    return;
                }
                isCancelled.set(false);
                ThreadExecutor.getExecutor().run(this);
            }
        }

        @Override
        public synchronized void run() {
            found.clear();
            int index = 0;
            while (!isCancelled.get()) {
                int matched = res.text.indexOf(query, index);
                if (matched < 0) break;
                found.add(matched - consumeLigature(matched));
                // Moving on by one rather than by the query length keeps overlapping matches: "aa"
                // in "aaa" gives 0 and 1.
                index = matched + 1;
            }

            if (!isCancelled.get() && listener != null) {
                // The next search reuses the shared list, so a copy is posted to the main thread.
                List<Integer> result = new ArrayList<>(found);
                MainThreadHandler.get().post(() -> listener.onFindResultReceived(result));
            }
        }

        private int consumeLigature(int index) {
            // Gives how far a match start moves back when the matched character is a dakuten
            // (vertical) or a dakuten ligature (horizontal), as CharSetting decides. The start
            // moves back by one if the previous read was replaced, by nothing if that read starts
            // with a dakuten, and by its length otherwise. Index 0 and other characters give 0.
            if (index <= 0) return 0;
            char query = res.text.charAt(index);
            if (DrawerConfig.isHorizontal && !CharSetting.isDakutenLigature(query)) return 0;
            if (!DrawerConfig.isHorizontal && !CharSetting.isDakuten(query)) return 0;
            ReadBuffer previous = res.readPrevious(index);
            if (previous.replaced) {
                return 1;
            }
            if (CharSetting.isDakuten(previous.first())) {
                return 0;
            }
            return previous.length();
        }
    }

    private interface InnerFindListener {
        /**
         * Callback for when query results are received
         *
         * @param found          match list
         */
        void onFindResultReceived(List<Integer> found);
    }
}
