package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.entities.FavoriteWriter;

import java.util.Map;

/**
 * お気に入りデータストア
 */
public interface FavoriteWriterDataSource extends DataSource {
    
    /**
     * お気に入り著者のリストを取得する
     * @param users ユーザーID
     * @param sub サイト
     * @return 著者
     */
    CursorDataLoader load(final String[] users, String sub);
    
    /**
     * お気に入りを検索する
     * @param sub サイト
     * @param searchText 検索文字列
     * @return ローダー
     */
    CursorDataLoader load(String sub, String searchText);

    /**
     * 著者情報を1件書き込む
     * @param setting お気に入り
     */
    void put(FavoriteWriter setting);

    /**
     * 著者情報を書き込む
     * @param setting お気に入り
     */
    void put(final FavoriteWriter[] setting);
    
    /**
     * 著者情報を更新する
     * @param setting お気に入り
     */
    void update(FavoriteWriter[] setting);
    
    /**
     * 著者設定を削除する（1件）
     * @param setting お気に入り
     */
    void delete(FavoriteWriter setting);

    /**
     * 著者設定を削除する
     * @param settings お気に入り
     */
    void delete(FavoriteWriter[] settings);

    /**
     * お気に入りリストを取得する
     * @return お気に入り
     */
    Map<String, FavoriteWriter> getUsers();
}
