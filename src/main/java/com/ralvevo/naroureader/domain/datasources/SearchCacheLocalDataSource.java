package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.CacheDataLoader;

import java.util.List;

public interface SearchCacheLocalDataSource extends DataSource {
    /**
     * キャッシュをクリアする
     *
     * @param filter 条件付きかどうか
     */
    void clear(boolean filter);

    /**
     * searchキャッシュにレコードを追加する
     *
     * @param beans  レコード
     * @param filter 条件付きデータか
     */
    void put(List<ListBean> beans, boolean filter);

    /**
     * The implementation chooses the instant search table from the third argument, not the first.
     */
    CacheDataLoader provideLoader(boolean excluded, boolean exFilterU, boolean exFilterR);
}
