/*
 * Gathers requests to prefetch episode caches around the episode numbers asked for, and turns them
 * into download-cache work items on the update queue. One instance is shared through a soft
 * reference. with adds the novel and number to two maps keyed by ncode. task drains each novel's
 * pending numbers, computes the episode range to keep cached, skips episodes whose cache file
 * exists, and enqueues one ServiceItem per novel. onTaskComplete then starts the update service
 * with the highest priority of any enqueued item, and resets that priority.
 */
package com.ralvevo.naroureader.domain.usecases;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.services.ServiceItem;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.utils.UpdateQueueUtil;
import com.ralvevo.naroureader.utils.cache.CacheFile;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** キャッシュダウンロードキューに追加するユースケース */
public class PutDownloadQueueUseCase extends Async<Boolean> {
    private static final String TAG = "PutDownloadQueueUseCase";
    /**
     * Held softly, so the garbage collector may clear it; getInstance then builds a fresh, empty
     * instance.
     */
    private static SoftReference<PutDownloadQueueUseCase> instanceRef = new SoftReference<>(null);

    private static synchronized PutDownloadQueueUseCase getInstance() {
        PutDownloadQueueUseCase instance = instanceRef.get();
        if (instance == null) instanceRef = new SoftReference<>(instance = new PutDownloadQueueUseCase());
        return instance;
    }

    /**
     * Each call returns a new Builder around the same shared instance, after adding the request to
     * its pending maps.
     */
    public static Builder<Boolean> with(ListBean listBean, int number) {
        PutDownloadQueueUseCase instance = getInstance();
        instance.addCondition(listBean, number);
        return new Builder<>(instance);
    }

    /**
     * Drops pending requests only, leaving items already enqueued alone; does nothing when no
     * instance is alive.
     */
    public static void cancel() {
        PutDownloadQueueUseCase instance = instanceRef.get();
        if (instance == null) return;
        synchronized (PutDownloadQueueUseCase.class) {
            instance.mNumbers.clear();
            instance.mNovels.clear();
        }
    }

    /**
     * Highest item priority enqueued since the last completion; -1 means nothing was enqueued, so
     * the service is not kicked.
     */
    private int mPriority = -1;
    /**
     * Latest ListBean per ncode; a later request for the same novel replaces the earlier copy.
     */
    private final ConcurrentHashMap<String, ListBean> mNovels = new ConcurrentHashMap<>();
    /**
     * Pending episode numbers per ncode; the set ignores a number that is already present.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArraySet<Integer>> mNumbers = new ConcurrentHashMap<>();

    private PutDownloadQueueUseCase() {}

    private synchronized void addCondition(ListBean listBean, int number) {
        String key = listBean.getNcode();
        // The stored bean is a clone whose story is set to null, so the caller's bean is not
        // changed by that.
        ListBean clone = listBean.clone();
        clone.setStory(null);
        mNovels.put(key, clone);
        CopyOnWriteArraySet<Integer> set = mNumbers.get(key);
        if (set == null) mNumbers.put(key, set = new CopyOnWriteArraySet<>());
        set.add(number);
    }

    @Override
    protected Boolean task() {
        try (CacheFile util = CacheFile.obtain()) {
            List<ListBean> values;
            // Snapshot taken under the lock, so addCondition can keep adding while the loop runs.
            synchronized (this) {
                if (mNovels.isEmpty()) return true;
                values = new ArrayList<>(mNovels.values());
            }
            for (ListBean novel : values) {
                // Novels without automatic cache fetching, and locked novels, are skipped, and
                // their pending numbers stay in mNumbers.
                if (!novel.isNeedCacheAutoGet()) continue;
                if (novel.isLocked()) continue;
                String ncode = novel.getNcode();
                List<Integer> numbers;
                synchronized (this) {
                    CopyOnWriteArraySet<Integer> set = mNumbers.get(ncode);
                    // Copying and clearing in one locked step means a number added at the same
                    // time lands either in this batch or in the next run.
                    if (set == null || set.isEmpty()) continue;
                    numbers = new ArrayList<>(set);
                    set.clear();
                }

                // Capacity estimate: each requested number may add up to getCacheSize episodes.
                List<Integer> needs = new ArrayList<>(numbers.size() * novel.getCacheSize());

                for (int number : numbers) {
                    // A number beyond the novel's last episode is ignored.
                    if (novel.getAllNo() < number) continue;  // TODO:DBからも再取得必要？

                    // Example: number 10, preload 3, cache size 5 and allNo 11 give maxNo min(13,
                    // 12) = 12 and minNo3 max(1, 8) = 8, so episodes 8 to 11 are checked.
                    final int maxNo  = Math.min(number + novel.getCachePreload(), novel.getAllNo() + 1);
                    final int minNo3 = Math.max(1, number + novel.getCachePreload() - novel.getCacheSize());
                    // 0を入れてしまい最新話キャッシュで「最新話を更新」のマークが出ない
                    for (int i = minNo3; i < maxNo; i++) {
                        // Ranges from several numbers of the same novel can overlap; each episode
                        // is added once.
                        if (needs.contains(i)) continue;
                        // util is reused: init points it at one ncode and episode before exists is
                        // asked.
                        util.init(ncode, i);
                        if (util.exists()) continue;
                        needs.add(i);
                    }
                }
                if (!needs.isEmpty()) {
                    ServiceItem item = new ServiceItem(
                            novel.getApiType(),
                            ncode,
                            needs,
                            ServiceItem.WorkMode.DownloadCache);
                    // The cost equals the number of episodes to fetch.
                    item.setCost(needs.size());
                    UpdateQueueUtil.enqueue(item);
                    // Only the highest priority across the enqueued items is kept.
                    setPriority(item.getPriority());
                }
            }
        }
        return true;
    }

    @Override
    public void onTaskComplete() {
        super.onTaskComplete();
        synchronized (this) {
            // Read and reset in one locked block, so the next run starts again from -1.
            int kick = getPriority();
            if (kick >= 0)
                UpdateNovelService.kickService(RootModule.getContext(), kick, true);
            mPriority = -1;
        }

    }

    private synchronized void setPriority(int priority) {
        if (mPriority < priority) mPriority = priority;
    }

    private synchronized int getPriority() {
        return mPriority;
    }

}
