/*
 * Serializable state for the viewer screen: the novel code, the page number, the search query and
 * the various toolbar and search flags. The no-argument constructor yields an instance marked
 * invalid, and the second constructor sets up a valid one with an empty page map.
 */
package com.ralvevo.naroureader.viewmodel;

import android.text.TextUtils;

import com.ralvevo.naroureader.domain.entities.PageInfo;

import java.util.HashMap;

public class ViewerActivityState implements VMState  {
  final boolean isInvalid;
  public final String nCode;
  final boolean isFulltextSearchMode;
  final boolean useArchive;
  HashMap<Integer, PageInfo> pageInfoMap;
  int number;
  int maxNumber;
  String query;
  long sessionId;
  boolean needStartSearch;
  boolean isQueuedImport;
  boolean isShowActionBar;
  boolean isShowActionBarBeforeSearch;
  boolean isSearchActionMode;
  String lastBatchDate;

  public ViewerActivityState() {
    // Marked invalid, with pageInfoMap left null and number at 0.
    isInvalid = true;
    nCode = null;
    isFulltextSearchMode = false;
    useArchive = false;
  }

  public ViewerActivityState(String nCode, int number, String query, boolean useArchive) {
    isInvalid = false;
    this.nCode = nCode;
    // The page number is clamped to at least 1, so 0 or -3 become 1.
    this.number = Math.max(1, number);
    this.query = query;
    this.useArchive = useArchive;
    pageInfoMap = new HashMap<>();
    sessionId = 0;
    // A non-empty query turns on full-text mode and asks for a search to start; null or "" turns
    // both off.
    needStartSearch = isFulltextSearchMode = !TextUtils.isEmpty(query);
  }
}
