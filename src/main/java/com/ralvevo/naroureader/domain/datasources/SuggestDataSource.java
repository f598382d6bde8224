package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.beans.ListBean;

import java.util.List;
import java.util.Map;

/**
 * put receives generalAllNo as a String, while get takes the threshold as an int.
 */
public interface SuggestDataSource extends DataSource {
    /**
     * 教えて君ルールをクリアする。
     */
    void cleanup(String col);

    /**
     * 教えて君ルールをテーブルへ追加する
     *
     * @param col   列名
     * @param rules ルール列
     */
    void put(String col, Map<String, List<String>> rules, String generalAllNo);

    /**
     * テーブルに記録された教えて君ルール一覧を取得する。
     *
     * @param generalAllNo 閾値
     */
    List<ListBean> get(int generalAllNo);
}
