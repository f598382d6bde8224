/*
 * Interface for keeping search words and returning them as suggestions.
 */
package com.ralvevo.naroureader.domain.repositories;

import com.ralvevo.naroureader.beans.ListBean;

import java.util.List;
import java.util.Map;

public interface SuggestRepository extends Repository {

    List<ListBean> get(int limit);

    void put(String word, Map<String, List<String>> map, String judge);

    void cleanup(String word);
}
