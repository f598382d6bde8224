/*
 * Builds the list of selectable fonts. An optional default entry comes first, then TrueType and
 * OpenType files from the user font directory, then files from the system font directory if
 * requested. Each directory's files are named by parsing the font file, fall back to the file
 * name, and are sorted on their own. The use case watches the font content URI so it reloads when
 * fonts change.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.TTFParser;
import com.ralvevo.naroureader.beans.FontItem;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.settings.GS;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetFontListUseCase extends Async<List<FontItem>> {
    private final boolean includeSystemFont;
    private final boolean includeDefault;

    public static Builder<List<FontItem>> with(boolean includeSystemFont, boolean includeDefault) {
        return new Builder<>(new GetFontListUseCase(includeSystemFont, includeDefault));
    }

    public GetFontListUseCase(boolean includeSystemFont, boolean includeDefault) {
        notificationUriPairs = Collections.singletonList(Pair.create(Content.Contract.Font.toUri(), false));
        this.includeSystemFont = includeSystemFont;
        this.includeDefault = includeDefault;
    }

    @Override
    protected List<FontItem> task() {
        Context context = RootModule.getContext();
        List<FontItem> fonts = new ArrayList<>();

        if (includeDefault) {
            // The default entry has an empty path and is not a user font, so it stands for no font
            // file.
            fonts.add(new FontItem(context.getString(R.string.pref_viewer_default_font_name), "", false));
        }

        File dir = GS.gs().getFontDir();
        // Only extensions are checked, case-insensitively, so "A.TTF" and "b.otf" pass and
        // "c.woff" does not.
        FilenameFilter filenameFilter = (dir1, filename) -> filename.toLowerCase().endsWith(".ttf") || filename.toLowerCase().endsWith(".otf");
        // Files from this directory are marked as user fonts.
        fonts.addAll(addItems(dir, true, filenameFilter));

        if (includeSystemFont) {
            // The system font directory path comes from a string resource.
            dir = new File(context.getString(R.string.directory_name_system_fonts));
            fonts.addAll(addItems(dir, false, filenameFilter));
        }
        return fonts;
    }

    private List<FontItem> addItems(File dir, boolean isUserFont, FilenameFilter filenameFilter) {
        if (!dir.exists()) {
            return Collections.emptyList();
        }

        // listFiles returns null when the path is not a readable directory, which is treated as
        // having no fonts.
        File[] pathnames = dir.listFiles(filenameFilter);
        if (pathnames == null) {
            return Collections.emptyList();
        }

        List<FontItem> fontItems = new ArrayList<>();
        for (File pathname : pathnames) {
            // A cancel during the scan drops this directory's partial list, so the whole directory
            // is missing from the result.
            if (isCanceled()) {
                return Collections.emptyList();
            }

            String fontName = getFontName(pathname);
            // When parsing fails or gives no name, the file name is used, for example
            // "Mincho.ttf".
            if (TextUtils.isEmpty(fontName)) {
                fontName = pathname.getName();
            }

            fontItems.add(new FontItem(fontName, pathname.getAbsolutePath(), isUserFont));
        }

        // Sorting uses FontItem's own ordering and runs per directory, so user fonts stay ahead of
        // system fonts.
        Collections.sort(fontItems);

        return fontItems;
    }

    @Nullable
    private String getFontName(File pathname) {
        TTFParser parser = new TTFParser();
        try {
            parser.parse(pathname.getAbsolutePath());
        }
        catch (IOException e) {
            return null;
        }
        return parser.getFontName();
    }
}
