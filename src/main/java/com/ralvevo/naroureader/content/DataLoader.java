package com.ralvevo.naroureader.content;

/**
 * error() reports the failure of the most recent load, if there was one.
 */
public interface DataLoader<T> {
    void stop();
    /**
     * 拒否シグナルを発行します。発行後は{@link #load()}を実行できなくなります
     */
    void cancel();
    /**
     * データを取得します。取得中は{@link #stop()} {@link #cancel()}で止めることが出来ます
     *
     * @return データ
     */
    T load();

    Throwable error();
}
