package com.ralvevo.verticaltextview;

/**
 * currentPosition is 0 both for the first match and when foundCount is 0.
 */
public interface FindListener {

    /**
     * Callback for when query results are received
     *
     * @param currentPosition index of the current match
     * @param foundCount      total number of matches
     * @param hasNext         always true
     */
    void onFindResultReceived(int currentPosition, int foundCount, boolean hasNext);
}
