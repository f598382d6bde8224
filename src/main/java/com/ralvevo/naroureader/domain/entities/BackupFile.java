package com.ralvevo.naroureader.domain.entities;

import java.io.File;

/**
 * バックアップファイルへの参照を表すデータクラス
 */
public class BackupFile {
    /** バックアップファイルの参照 */
    public File     file;
    /** バックアップファイルの名前 */
    public String   name;
    /** 自動作成のバックアップファイル */
    public boolean  isAuto;
}
