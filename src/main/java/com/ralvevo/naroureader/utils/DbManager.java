/*
 * Backs up and restores the database by inserting special URIs into the app's SqlProvider, and
 * lists backup files on disk. Backup and restore build a URI that names the operation and the file
 * location, insert it through the ContentResolver, and return the numeric id of the URI the
 * provider hands back. autoBackupFiles scans the auto-backup directory for timestamped files, and
 * backupFile locates the single manual backup.
 */
package com.ralvevo.naroureader.utils;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.settings.GS;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public class DbManager {

    public static int backupDatabase(Context context, Uri destFilepath) {
        Uri uri = SqlProvider.Contract.DataManage.toUri(SqlProvider.DataManage.Backup, destFilepath);
        Uri uri2 = context.getContentResolver().insert(uri, null);
        return (int) ContentUris.parseId(uri2);
    }

    public static int restoreDatabase(Context context, Uri srcFilepath) {
        Uri uri = SqlProvider.Contract.DataManage.toUri(SqlProvider.DataManage.Restore, srcFilepath);
        Uri uri2 = context.getContentResolver().insert(uri, null);
        return (int) ContentUris.parseId(uri2);
    }

    /**
     * Matches names that contain "reader", 14 digits, any one character and then "bak". Group 1 is
     * the run of digits.
     */
    private static Pattern autoBackupFileNamePattern() {
        return Pattern.compile("reader(\\d{14}).bak");
    }

    /**
     * Returns an empty list when the directory is unset or cannot be listed. A file is kept only
     * if its 14 digits parse as a date read as yyyy MM dd HH mm ss, such as
     * reader20240105070300.bak; a month of 13 causes it to be skipped. Names are sorted in
     * descending order, so when prefixes are equal the newest timestamp comes first.
     */
    public static List<File> autoBackupFiles(Context context) {
        File dir = GS.gs(context).getAutoBackupDir();
        if (dir == null) return Collections.emptyList();
        Pattern pattern = autoBackupFileNamePattern();
        File[] files = dir.listFiles();
        if (files == null) return Collections.emptyList();
        ArrayList<File> list = new ArrayList<>(files.length);
        for (File file : files) {
            if (file.isDirectory()) continue;
            Matcher matcher = pattern.matcher(file.getName());
            if (!matcher.find()) continue;
            try {
                DateUtil.parse(matcher.group(1));
            } catch (ParseException e) {
                continue;
            }
            list.add(file);
        }
        Collections.sort(list, (file1, file2) -> file2.getName().compareTo(file1.getName()));
        return list;
    }

    /**
     * Returns null rather than a path when reader.bak does not exist in the root directory.
     */
    public static File backupFile(Context context) {
        File file = new File(GS.gs(context).getRootDir(), "reader.bak");
        return !file.exists() ? null : file;
    }
}
