package com.ralvevo.naroureader.domain.datasources;

import android.database.Cursor;

import androidx.loader.content.Loader;

import com.ralvevo.naroureader.beans.NovelBean;

/**
 * エピソードデータストア
 */
public interface EpisodeDataSource extends DataSource {

    /**
     * エピソード件数を取得する
     * @param ncode 小説
     * @return 件数
     */
    int getCount(String ncode);

    /**
     * エピソード本文を取得する
     * @param ncode 小説
     * @param number エピソード
     * @return エピソード本文
     */
    NovelBean get(String ncode, int number);

    /**
     * エピソード本文を取得する
     * @param ncode 小説
     * @param number エピソード
     * @return エピソード本文
     */
    Cursor provideCursor(String ncode, int number);

    /**
     * エピソードリストを取得するLoaderを作る
     * @param ncode 小説
     * @param readState 既読状態の絞り込み
     */
    Loader provideListLoader(String ncode, int readState);

    /**
     * エピソードのステータスを更新する
     * @param ncode 小説
     * @param number エピソード
     * @param statusFlg ステータス
     * @param onlyCurrent 現在のnumberのみを対象とする
     * @param fromNumber true:現在のnumber以上 false:現在のnumber以下
     * @param notifyChanges データベース変更通知をする
     */
    void updateEpisodeStatus(String ncode, int number, String statusFlg,
                             boolean onlyCurrent, boolean fromNumber,
                             boolean notifyChanges);

    /**
     * エピソードを更新する（変更通知なし）
     * @param episodeBean 対象
     * @return 更新件数
     */
    int updateWithoutNotify(final NovelBean episodeBean);

    /**
     * エピソードを削除する（number以降）
     * @param ncode 小説
     * @param number エピソード
     * @return 削除件数
     */
    int delete(String ncode, int number);

    /**
     * エピソード更新トランザクション開始
     */
    void beginCacheTransaction();

    /**
     * エピソード更新トランザクション確定
     */
    boolean commitCacheTransaction();

    /**
     * エピソードをTempTableに保存する
     * @param novelBean エピソード
     */
    void insertCache(final NovelBean novelBean);
}
