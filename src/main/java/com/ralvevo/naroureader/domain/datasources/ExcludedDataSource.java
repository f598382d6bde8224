package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.content.CursorDataLoader;
import com.ralvevo.naroureader.domain.entities.Excluded;
import com.ralvevo.naroureader.enums.ExcludedType;

/**
 * 除外データストア
 */
public interface ExcludedDataSource extends DataSource {

    /**
     * 除外リストを取得するLoaderを作る
     */
    CursorDataLoader load(ExcludedType type, String orderBy, String searchText);

    /**
     * 除外に登録されたユーザーを取得する
     */
    CursorDataLoader byUserID(String userIDSite, String userID);

    /**
     * 除外を1件登録する（単件処理）
     * @param excluded 除外
     */
    void put(Excluded excluded);

    /**
     * 除外を登録する
     * @param excludedList 除外一覧
     */
    void put(Excluded[] excludedList);

    /**
     * 除外を更新する
     * @param excluded 除外
     */
    void update(Excluded excluded);
    
    /**
     * 除外を更新する
     * @param excludedList 除外一覧
     */
    void update(Excluded[] excludedList);
    
    /**
     * 除外を削除する
     * @param excluded 除外
     */
    void delete(Excluded excluded);
    
    /**
     * 除外を削除する
     * @param excludedList 除外一覧
     */
    void delete(Excluded[] excludedList);
    
}
