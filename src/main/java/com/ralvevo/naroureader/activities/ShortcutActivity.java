/*
 * Reads a mode name from the "KEY_MODE" extra and shows the shortcut layout only for
 * CreateShortcut, finishing at once for any other mode. A missing or unknown name falls back to
 * CreateShortcut.
 */
package com.ralvevo.naroureader.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvevo.naroureader.R;

public class ShortcutActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        String modeName = getIntent().getStringExtra("KEY_MODE");
        Mode mode = Mode.fromString(modeName);
        // A false result finishes the activity without inflating any layout.
        if (processAction(mode)) {
            setContentView(R.layout.activity_shortcut);
        } else {
            finish();
        }
    }

    private boolean processAction(Mode mode) {
        // mode is never null here because fromString always returns a value.
        switch (mode) {
            case CreateShortcut:
                return true;
            default:
                return false;
        }
    }

    private void installUpdateNovelsShortcut() {
        installShortcut(Mode.UpdateNovels, R.string.action_refresh, R.mipmap.ic_launcher);
    }
    private void installBackupShortcut() {
        installShortcut(Mode.Backup, R.string.action_refresh, R.mipmap.ic_launcher);
    }
    private void installRestoreShortcut() {
        installShortcut(Mode.Restore, R.string.action_refresh, R.mipmap.ic_launcher);
    }

    private void installShortcut(Mode mode, int title, int icon) {
    }

    public enum Mode {
        CreateShortcut,
        Backup,
        Restore,
        UpdateNovels, ;
        /**
         * The match is exact and case-sensitive. A null string matches no name and yields
         * CreateShortcut.
         */
        private static Mode fromString(String str) {
            for (Mode v: values()) { if (v.name().equals(str)) return v; }
            return CreateShortcut;
        }
    }
}
