/*
 * A one-time job, run while the device is idle and the battery is not low, that clears out stale
 * novel data and cache files. The files are discarded by moving them into a scratch "unmanaged"
 * directory and then deleting that directory. The steps run in order. First, novels past the
 * expiry window are deleted, and archives of the novels that provideNcodeCursor("2") lists are
 * purged. Next, cache folders for ncodes without an archive are moved out. Then loose .jpg files
 * are rearranged into the image subdirectory. Last, images no .ifs file references are moved out.
 * The mTempDir field carries the scratch directory across these steps.
 */
package com.ralvevo.naroureader.services;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.domain.repositories.EpisodeRepository;
import com.ralvevo.naroureader.domain.repositories.NovelDetailRepository;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.DeleteNovelUseCase;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.CacheManager;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.Lock;
import com.ralvevo.naroureader.utils.WorkerUtil;
import com.ralvevo.naroureader.utils.cache.CacheFile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ralvevo.util.LongList;

public class CleanupDataWorker extends Worker {

    private static final String TAG = "CleanupDataWorker";

    /**
     * Days a novel must have been expired before cleanupDeletedNovels deletes it.
     */
    private static final int EXPIRE_DAY = 7;

    private File mFilesRootDir;
    private File mTempDir;
    private final NovelRepository novelRepos;
    private final EpisodeRepository episodeRepos;
    private final NovelDetailRepository detailRepos;

    public CleanupDataWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        RootModule.init(context);

        novelRepos = RepositoryModule.provideNovel();
        episodeRepos = RepositoryModule.provideEpisode();
        detailRepos = RepositoryModule.provideNovelDetail();
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean result = startCleanup();
        Data data = WorkerUtil.buildData(null);
        Result r = result ? Result.success(data) : Result.failure(data);
        return r;
    }

    /**
     * When initialize or cleanup throws, postExecute is skipped and the scratch directory keeps
     * its files. The next run's initialize deletes them.
     */
    public boolean startCleanup() {
        try {
            initialize();
            cleanup();
        } catch (Exception e) {
            return false;
        }
        postExecute();
        return true;
    }

    private void initialize() {
        GS gs = GS.gs();
        mFilesRootDir = gs.getRootDir();
        // Must come after mFilesRootDir is set, since getUnmanagedDir builds the path from it.
        mTempDir = getUnmanagedDir();
        // Deleting and recreating the directory discards leftovers from a failed run before it is
        // reused.
        CommonUtil.delete(mTempDir);
        makeDir(mTempDir);
    }

    private void postExecute() {
        // Deleting the scratch directory is what actually removes every file that cleanup moved
        // into it.
        CommonUtil.delete(mTempDir);
    }

    private void cleanup() {

        // remove old archives
        cleanupDeletedNovels();
        // remove excluded archives
        cleanupExcludedNovels();

        // first holds cache folders whose ncode still has an archive, and second holds the
        // remaining folders.
        Pair<Set<String>, Set<String>> dir = getExistsSet();
        Set<String> existsNcodes = dir.first;
        Set<String> oldNcodes = dir.second;

        File cacheDir = CacheManager.getCacheDir();
        for (String ncode : oldNcodes) {
            // Moving a folder into the scratch directory marks it for deletion in postExecute.
            move(new File(cacheDir, ncode), new File(mTempDir, ncode));
        }

        // One CacheFile is reused as the target of every tryParse in both passes and is closed
        // when they finish.
        try (CacheFile cache = CacheFile.obtain()) {
            restructureImages(existsNcodes, cache);
            cleanupImages(existsNcodes, cache);
        }
    }

    private void cleanupDeletedNovels() {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is EXPIRE_DAY (7) days before now, passed to the repository as a date string.
        calendar.add(Calendar.DATE, -EXPIRE_DAY);
        String limit = DateUtil.getDateString(calendar.getTime());
        try (Cursor c = novelRepos.provideExpiredCursor(limit)) {
            if (c == null) {
                return;
            }
            if (c.moveToFirst()) {
                LongList list = new LongList(c.getCount());
                // If "_id" is absent, getColumnIndex returns -1 and getLong throws, which the
                // catch below turns into a quiet return.
                int columnIndex = c.getColumnIndex("_id");
                do {
                    list.add(c.getLong(columnIndex));
                } while (c.moveToNext());
                if (list.size() > 0) {
                    DeleteNovelUseCase.doTask(list.toArray());
                }
            }
        } catch (Exception e) {
            // Errors are swallowed so that the later cleanup steps still run.
            return;
        }
    }

    private void cleanupExcludedNovels() {
        try (Cursor c = novelRepos.provideNcodeCursor("2")) {
            if (c == null) {
                return;
            }
            while (c.moveToNext()) {
                String ncode = c.getString(0);
                // The ncode is read from column 0. Episodes, details and the archive are then
                // deleted for it.
                episodeRepos.delete(ncode, 0);
                detailRepos.deleteAfter(ncode, 0);
                novelRepos.deleteArchive(ncode);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * For each archived ncode, .jpg files lying directly in its cache folder are parsed by name.
     * Names that parse are moved to the path cache reports as the physical image. A file goes to
     * the scratch directory instead when a valid file already sits at that path or the parent
     * directory cannot be made. A file stays in place if the substitute image cannot be ensured.
     */
    private void restructureImages(Set<String> existsNcodes, CacheFile cache) {
        FilenameFilter filter = (dir, name) -> name.endsWith(".jpg");

        for (String ncode : existsNcodes) {
            File subDir = CacheManager.getCacheDir(ncode);
            File[] files = subDir.listFiles(filter);
            if (files == null || files.length == 0) {
                continue;
            }
            File newSubDir = new File(mTempDir, ncode);
            if (!makeDir(newSubDir)) {
                continue;
            }

            for (File file : files) {
                // Names that do not parse are left where they are.
                if (!CacheFile.tryParse(file.getName(), cache)) {
                    continue;
                }
                Lock.lock(cache, () -> {
                    boolean created = cache.ensureSubstituteImage(cache.getSubstituteImageFile());
                    if (!created) {
                        return null;
                    }
                    if (createPhysicalImage(cache, file, newSubDir)) {
                        return null;
                    }
                    move(file, new File(newSubDir, file.getName()));
                    return null;
                });
            }
        }
    }

    /**
     * Starts from every .jpg in the image subdirectory and removes those that some parsed .ifs
     * file names as its physical image. What remains in keeps is unreferenced and is moved to the
     * scratch directory. Example: with images a.jpg and b.jpg and one .ifs pointing at a.jpg,
     * b.jpg is moved. With no .ifs files, all images are moved.
     */
    private void cleanupImages(Set<String> existsNcodes, CacheFile cache) {
        FilenameFilter filterImages = (dir, name) -> name.endsWith(".jpg");
        FilenameFilter filterFiles = (dir, name) -> name.endsWith(".ifs");

        for (String ncode : existsNcodes) {
            File subDir = CacheManager.getCacheDir(ncode);
            File imageDir = new File(subDir, CacheFile.imageDirName());
            File[] files = subDir.listFiles(filterFiles);
            String[] images = imageDir.list(filterImages);

            // A null listing means the folder or image directory is missing or unreadable, so the
            // ncode is skipped.
            if (files == null || images == null) {
                continue;
            }

            Set<String> keeps = new HashSet<>(Arrays.asList(images));
            for (File file : files) {
                if (!CacheFile.tryParse(file.getName(), cache)) {
                    continue;
                }
                keeps.remove(cache.getPhysicalImage());
            }

            if (keeps.isEmpty()) {
                continue;
            }

            File newSubDir = new File(mTempDir, ncode);
            File newImageDir = new File(newSubDir, CacheFile.imageDirName());
            if (!makeDir(newImageDir)) {
                continue;
            }

            for (String image : keeps) {
                // tryParse overwrites cache here, so names that parse are moved inside Lock.lock
                // on cache and the others are moved directly.
                if (CacheFile.tryParse(image, cache)) {
                    Lock.lock(cache, () -> {
                        move(new File(imageDir, image), new File(newImageDir, image));
                        return null;
                    });
                } else {
                    move(new File(imageDir, image), new File(newImageDir, image));
                }
            }
        }
    }

    /**
     * Returns false only when the target's parent directory cannot be made. When a valid file
     * already exists at the target, the source is moved to the scratch directory instead and true
     * is still returned.
     */
    private boolean createPhysicalImage(CacheFile cache, File physicalFile, File newSubDir) {
        File file = cache.getPhysicalImageFile();
        boolean made = makeDir(file.getParentFile());
        if (!made) {
            return false;
        }
        if (CommonUtil.isValidFile(file)) {
            move(physicalFile, new File(newSubDir, physicalFile.getName()));
        } else {
            move(physicalFile, file);
        }
        return true;
    }

    private Pair<Set<String>, Set<String>> getExistsSet() {
        // Each entry name under the cache root is taken as an ncode.
        String[] dirs = CacheManager.getCacheDir().list();
        if (dirs == null || dirs.length == 0) {
            return new Pair<>(Collections.emptySet(), Collections.emptySet());
        }
        // Example: folders {A, B, C} and archived ncodes {A, C, D} give {A, C} and {B}. D is
        // ignored because it has no folder.
        Set<String> oldNcodes = new HashSet<>(Arrays.asList(dirs));
        Set<String> newNcodes = new HashSet<>(dirs.length);
        try (Cursor c = novelRepos.provideArchiveNcodeCursor()) {
            if (c != null && c.moveToFirst()) {
                do {
                    String ncode = c.getString(0);
                    if (oldNcodes.remove(ncode)) {
                        newNcodes.add(ncode);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // A failed query yields two empty sets, so nothing is moved or rearranged.
            return new Pair<>(Collections.emptySet(), Collections.emptySet());
        }
        return new Pair<>(newNcodes, oldNcodes);
    }

    private File getUnmanagedDir() {
        File dir = new File(mFilesRootDir, getApplicationContext().getString(R.string.directory_name_unmanaged));
        return dir;
    }

    private boolean makeDir(File dir) {
        return dir != null && (dir.exists() || dir.mkdirs());
    }


    /**
     * Does nothing when the source is missing. renameTo's result is ignored, and it only works
     * within one filesystem.
     */
    public static void move(File from, File to) {
        if (from.exists()) {
            from.renameTo(to);
        }
    }

    public static void kick(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);

        Constraints constraints = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiresDeviceIdle(true)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CleanupDataWorker.class)
                .setConstraints(constraints)
                .build();
        // Plain enqueue, not unique work, so each kick adds another request.
        workManager.enqueue(request);
    }
}
