/*
 * Keeps the locally cached novel rankings current and gives loaders for showing them. update takes
 * one of two paths. In the first, chosen by CommonUtil.randomApplication and only when the daily
 * ranking is stale, it downloads one zip holding every ranking type, unpacks it into the cache
 * directory and stores each type's list and novel details. In the second, taken when that path is
 * not chosen or declines, it queries the API for each type. Each type has two timestamps in the
 * key-value store, one for the ranking list and one for its novel details, and these decide what
 * is fetched again.
 */
package com.ralvevo.naroureader.domain.repositories;

import android.content.Context;

import androidx.core.util.Supplier;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.content.CacheDataLoader;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.domain.datasources.DataSourceModule;
import com.ralvevo.naroureader.domain.datasources.KeyValueDataSource;
import com.ralvevo.naroureader.domain.datasources.NarouApiDataSource;
import com.ralvevo.naroureader.domain.datasources.RankingCacheLocalDataSource;
import com.ralvevo.naroureader.enums.RankingType;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.interfaces.Interrupter;
import com.ralvevo.naroureader.utils.ApiUtil;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.RemoteConfigUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RankingCacheRepositoryImpl implements RankingCacheRepository {
    private final static String TAG = "RankingRepositoryImpl";

    private final RankingCacheLocalDataSource local;
    private final NarouApiDataSource api;
    private final KeyValueDataSource kv;

    RankingCacheRepositoryImpl(RankingCacheLocalDataSource local,
                               NarouApiDataSource api) {
        this.local = local;
        this.api = api;
        this.kv = DataSourceModule.provideKeyValue();
    }

    @Override
    public void clear() {
        // Only the per-type timestamps are deleted, not the stored rows, so the next update
        // fetches every type again; observers of the ranking URI are notified so they reload.
        RankingType[] types = RankingType.values();
        kv.deleteRankingRankCachedAt(types);
        kv.deleteRankingNovelCachedAt(types);
        Context context = RootModule.getContext();
        if (context != null)
            context.getContentResolver().notifyChange(Content.Contract.Ranking.toUri(), null);
    }

    @Override
    public CacheDataLoader provideLoader(RankingType type, boolean forSelector) {
        return local.provideLoader(type, forSelector);
    }

    @Override
    public void update(Supplier supplier) throws IOException, InterruptedException, JSONException {
        Calendar now = DateUtil.jstInstance();
        int ratio = (int) RemoteConfigUtil.getLong(R.string.config_ranking_in_sourcing_ratio);
        // The configured ratio and 100 are passed to CommonUtil.randomApplication to decide
        // whether the archive path is tried at all.
        boolean update = CommonUtil.randomApplication(ratio, 100);
        HttpGet http = (HttpGet) supplier.get();
        if (update) {
            http.reset(CommonUtil.userAgent());
            RankingType today = RankingType.Daily;
            long cached = kv.getRankingRankCachedAt(today);
            // The archive is only worth downloading when the daily list is older than the latest
            // daily boundary; if it is current, the per-type API path runs instead and skips types
            // that are already fresh.
            if (cached < today.latest(now).getTimeInMillis()) {
                update = updateFromNRS(supplier, now);
            } else
                update = false;
        }
        // Reached when the archive path was not chosen, the daily ranking was already current, or
        // updateFromNRS returned false because of its ten-minute throttle or an incomplete
        // archive.
        if (!update) {
            // The shared HttpGet from the supplier is reset with a fixed user-agent string before
            // the per-type API calls, replacing the one set for the archive path.
            http.reset("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36");
            for (RankingType type : RankingType.values())
                updateRankingIfNeed(type, now, supplier);
        }
    }

    @Override
    public void updateRankingIfNeed(RankingType type, Calendar now, Supplier supplier) throws IOException, InterruptedException, JSONException {
        long cached = kv.getRankingRankCachedAt(type);
        Calendar since = type.latest(now);
        // Each type has its own boundary from type.latest(now), so a type is fetched only once per
        // period.
        if (cached < since.getTimeInMillis()) {
            updateRanking(type, since, supplier);
        }
        cached = kv.getRankingNovelCachedAt(type);
        // Novel details are compared with the daily boundary for every type, so a list fetched
        // once per longer period still has its details refreshed each day.
        long time = RankingType.Daily.latest(now).getTimeInMillis();
        if (cached < time) {
            updateRanked(type, time, supplier);
        }
    }

    // ランキングの更新
    private void updateRanking(RankingType type, Calendar since, Supplier supplier) throws IOException, InterruptedException, JSONException {
        String json = api.getRanking(type, since, supplier);
        long time = since.getTimeInMillis();
        putRanking(type, new JSONArray(json), time);
    }

    private void putRanking(RankingType type, JSONArray array, long time) throws JSONException {
        local.putRanking(type, array, time);
        // Writing the rank timestamp and deleting the details timestamp together means details
        // stored for an older list never count as current for the new one.
        kv.putRankingRankCachedAt(type, time);
        kv.deleteRankingNovelCachedAt(type);
    }

    private void updateRanked(RankingType type, long time, Supplier supplier) throws IOException, InterruptedException, JSONException {
        String joined = local.rankingJoinedNCodes(type);
        // Builds a novel API query whose ncode parameter is the joined codes of the novels now
        // stored for this ranking.
        String url = ApiUtil.getApiString("novelapi", "&ncode=") + joined;
        String json = api.get(url, supplier);
        putRanked(type, new JSONArray(json), time);
    }

    private void putRanked(RankingType type, JSONArray array, long time) throws JSONException {
        local.putRanked(type, array, "novelapi", time);
        kv.putRankingNovelCachedAt(type, time);
    }

    private boolean updateFromNRS(Supplier supplier, Calendar now) throws InterruptedException {
        // 10分間隔でアクセスする
        File dir = RootModule.getContext().getCacheDir();
        // Holds, as decimal milliseconds, the time of the last successful archive import; it
        // throttles downloads.
        File date = new File(dir, "rankCachedAt.txt");
        long cached = 0L;
        try {
            if (date.exists()) {
                String at = loadFile(date);
                // The trim is needed because loadFile ends every line with a newline. A missing or
                // unparsable file leaves cached at 0, so no throttle applies.
                cached = Long.parseLong(at.trim());
            }
        } catch (NumberFormatException | IOException ignored) {
        }
        long time = now.getTimeInMillis();
        // 600000 ms is ten minutes: with a last import at T, a call at T plus five minutes returns
        // false and the API path runs.
        if (time < cached + 600000L)
            return false;
        File rankFile = new File(dir, "rank.zip");
        File rankDir = new File(dir, "ranking");
        boolean updated = false;
        HttpGet http = (HttpGet) supplier.get();
        try {
            api.getRankingFromNRS(rankFile, supplier);
            if (!rankDir.exists())
                rankDir.mkdir();
            // The map is keyed by each entry's bare file name, such as daily_ranking.json, which
            // is what checkRankFiles and the loop below look up.
            Map<String, File> map = unzipRankFile(rankFile, rankDir, http::checkCancelled);
            // Returning here still runs the finally block, which deletes the zip and the timestamp
            // file because updated is false.
            if (!checkRankFiles(map))
                return false;
            for (RankingType type : RankingType.values()) {
                long rankCached = kv.getRankingRankCachedAt(type);
                String lower = type.name().toLowerCase();
                File file = map.get(lower + "_ranking.json");
                String json = loadFile(file);
                JSONObject obj = new JSONObject(json);
                String date1 = obj.getString("date");
                Calendar d = DateUtil.calendarFrom(date1);
                if (d != null) {
                    long t = d.getTimeInMillis();
                    // Only types whose archive date is newer than the stored list are written; the
                    // others keep their data.
                    if (t > rankCached) {
                        putRanking(type, obj.getJSONArray("data"), t);
                        file = map.get(lower + "_novels.json");
                        json = loadFile(file);
                        obj = new JSONObject(json);
                        date1 = obj.getString("date");
                        d = DateUtil.calendarFrom(date1);
                        if (d == null)
                            throw new RuntimeException("the date could not be parsed: " + date1);
                        t = d.getTimeInMillis();
                        // Here the details timestamp is the date inside the novels file, not the
                        // daily boundary used on the API path.
                        putRanked(type, obj.getJSONArray("data"), t);
                    }
                } else {
                    // This RuntimeException is not caught by the JSONException or IOException
                    // handler below, so it reaches the caller after the finally cleanup.
                    throw new RuntimeException("the date could not be parsed: " + date1);
                }
            }
            // The timestamp is saved only after every type has been handled, so a partial import
            // leaves no throttle in place.
            saveCachedAt(date, String.valueOf(time));
            updated = true;
        } catch (JSONException | IOException e) {
            // 読み込みエラー時も更新済みとして扱う
            CommonUtil.log(TAG, "update ranking error", e);
        } finally {
            // The unpacked directory is always removed. The zip and the timestamp file are kept
            // only after a full success.
            CommonUtil.delete(rankDir);
            if (!updated) {
                CommonUtil.delete(rankFile);
                CommonUtil.delete(date);
            }
        }
        // True is also returned after a JSON or IO error, so the caller skips the API path this
        // round. Because the timestamp file was deleted, the next call is not throttled.
        return true;
    }

    private void saveCachedAt(File file, String data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String loadFile(File file) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, is followed by a newline, so the result always
                // ends with one when the file has content.
                builder.append(line).append("\n");
            }
        }
        return builder.toString();
    }

    private boolean checkRankFiles(Map<String, File> map) {
        for (RankingType type : RankingType.values()) {
            String lower = type.name().toLowerCase();
            File file = map.get(lower + "_ranking.json");
            // Both files for every ranking type must pass CommonUtil.isValidFile before anything
            // is stored, so a partial archive changes nothing.
            if (!CommonUtil.isValidFile(file)) return false;
            file = map.get(lower + "_novels.json");
            if (!CommonUtil.isValidFile(file)) return false;
        }
        return true;
    }

    private Map<String, File> unzipRankFile(File zip, File dir, Interrupter interrupter) throws IOException, InterruptedException {
        Map<String, File> map = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                // Entries with an absolute path or any ".." are skipped, which keeps output inside
                // dir; directory entries are skipped too.
                if (name.startsWith(File.separator) || name.contains("..") || entry.isDirectory()) continue;
                File output = new File(dir, name);
                // If two entries share a base name, the later one replaces the earlier in the map.
                map.put(output.getName(), output);
                try (InputStream in = zipFile.getInputStream(entry);
                     BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
                    // The interrupter passed from the caller is http::checkCancelled, which gives
                    // the copy a way to stop when the request is cancelled.
                    CommonUtil.copy(in, out, interrupter, null);
                }
            }
        }
        return map;
    }
}
