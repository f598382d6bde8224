/*
 * Builds the list of restorable backups. The manual backup comes first when DbManager reports one,
 * followed by the automatic backups in the order DbManager returns them. Each automatic entry is
 * flagged isAuto and named with a date parsed from its file name.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.domain.entities.BackupFile;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.DbManager;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class GetBackupDataUseCase extends Async<List<BackupFile>> {
    public static Async.Builder<List<BackupFile>> with() {
        return new Async.Builder<>(new GetBackupDataUseCase());
    }

    private GetBackupDataUseCase() {
    }

    @Override
    protected List<BackupFile> task() {
        List<BackupFile> list = new ArrayList<>();
        File manual = DbManager.backupFile(RootModule.getContext());
        // A null manual backup adds no entry, so the list may hold only automatic backups or be
        // empty.
        if (manual != null) {
            BackupFile v = new BackupFile();
            v.file = manual;
            v.name = RootModule.k(R.string.backup_file_label_manual);
            list.add(v);
        }

        for (File f : DbManager.autoBackupFiles(RootModule.getContext())) {
            // A file whose name does not parse as a date is left out of the list without error.
            try {
                BackupFile v = new BackupFile();
                v.file = f;
                v.name = RootModule.s(R.string.backup_file_label_auto, DateUtil.parse(f.getName(), '/', true));
                v.isAuto = true;

                list.add(v);
            } catch (ParseException ignored) {
            }
        }
        return list;
    }
}
