package com.ralvevo.naroureader.domain.datasources;

import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.enums.RankingType;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores ranking results locally and provides loaders that join them with cached novel data.
 */
public interface RankingCacheLocalDataSource extends DataSource {
    /**
     * ランキングcacheに対するcacheの代入を行う
     *
     * @param type ランキング区分
     * @param data 対象のランキングcacheレコード(jsonarray)
     */
    void putRanked(RankingType type, JSONArray data, String publicFlg, long lastGeneral) throws JSONException;

    /**
     * ランキングcache代入
     *
     * @param type ランキング種別
     * @param data 対象のランキングレコード列(jsonArray)
     */
    void putRanking(RankingType type, JSONArray data, long ex24) throws JSONException;

    /**
     * When fromFilter is false, the implementation further limits rows to a list del_flg that is
     * null or 1.
     */
    CacheDataLoader provideLoader(RankingType type, boolean fromFilter);

    /**
     * 指定ランキングのランク順にnCodeを結合して返す
     *
     * @param type ランキング種別
     * @return 指定ランキング順してncodeを結合した文字列
     */
    String rankingJoinedNCodes(RankingType type);
}
