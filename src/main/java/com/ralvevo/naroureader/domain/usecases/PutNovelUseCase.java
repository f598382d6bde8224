/*
 * Registers novels in the local list with a given delete flag and queues them for import by the
 * update service. Each bean receives the flag. A novel with no stored row is initialised through
 * setData and inserted; a stored one is rewritten only when its stored copy is a trial, and it
 * keeps its stored nowNo, shiori datetime and scroll position. Every ncode is grouped into one
 * ServiceItem per API type and sent to the update queue in batches of at most 300. In
 * onTaskComplete, the highest priority that was queued decides whether the update service is
 * started.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.services.ServiceItem;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.settings.CacheSetting;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.DateUtil;
import com.ralvevo.naroureader.utils.SqlUtility;
import com.ralvevo.naroureader.utils.UpdateQueueUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PutNovelUseCase extends Async<Boolean> {

    public static Builder<Boolean> with(long[] novelIds, String delFlg) {
        return new Builder<>(new PutNovelUseCase(new ArrayList<ListBean>(novelIds.length), novelIds, delFlg));
    }

    public static Builder<Boolean> with(List<ListBean> novels, String delFlg) {
        return new Builder<>(new PutNovelUseCase(novels, null, delFlg));
    }

    public static Builder<Boolean> with(ListBean novel, String delFlg) {
        return with(Collections.singletonList(novel), delFlg);
    }

    private final List<ListBean> mListBeans;
    private final String mDelFlg;
    private final long[] mIds;
    /**
     * Highest priority of any enqueued item. It stays at -1 until something queued has a higher
     * priority, and while it is negative onTaskComplete does not start the service.
     */
    private int mPriority = -1;

    private PutNovelUseCase(List<ListBean> listBeans, long[] ids, String delFlg) {
        // Beans are cloned into a new list, so the caller's beans are not modified. Because the
        // list is new, a singleton or unmodifiable input still allows resolved ids to be appended
        // later.
        mListBeans = new ArrayList<>(listBeans.size());
        for (ListBean listBean : listBeans) {
            mListBeans.add(listBean.clone());
        }
        mDelFlg = delFlg;
        mIds = ids;
    }

    @Override
    protected Boolean task() {
        NovelRepository novelRepos = RepositoryModule.provideNovel();

        HashMap<String, ServiceItem> server_map = new HashMap<>();
        CacheSetting cacheSetting = new CacheSetting();
        // Any flag other than "0" gets caching disabled; the flag "0" keeps the default
        // CacheSetting.
        if (!"0".equals(mDelFlg)) {
            cacheSetting.setAutoComplete(false);
            cacheSetting.setCacheSize(0);
            cacheSetting.setCachePreload(0);
        }

        if (null != mIds) {
            for (long id : mIds) {
                ListBean novel = novelRepos.get(id);
                if (null == novel) {
                    continue;
                }

                mListBeans.add(novel);
            }
        }

        // novelLocal and accessor are reused across iterations; each stored row overwrites
        // novelLocal from the current cursor.
        ListBean novelLocal = new ListBean();
        ListBean.Accessor accessor = new ListBean.Accessor();

        for (ListBean novel : mListBeans) {
            String ncode = novel.getNcode();
            novel.setDelFlg(mDelFlg);

            Cursor cursor = novelRepos.getCursor(ncode);
            try {
                // A stored non-trial novel has nothing written but still reaches the queue below.
                // For a trial, the stored nowNo, shiori datetime and scroll position are copied
                // onto the bean before setData and the update.
                if (null != cursor && cursor.moveToFirst()) {
                    novelLocal.update(cursor, accessor.update(cursor), true);
                    if (novelLocal.isTrial()) {
                        novel.setNowNo(novelLocal.getNowNo());
                        novel.setShioriDatetime(novelLocal.getShioriDatetime());
                        novel.setScrollPosition(novelLocal.getScrollPosition());
                        setData(novel, cacheSetting);
                        novelRepos.updateWithoutNotify(novel, true);
                    }
                } else {
                    setData(novel, cacheSetting);
                    novelRepos.put(novel);
                }
            } finally {
                // Runs in finally, so the cursor is released even if the update or insert throws.
                SqlUtility.close(cursor);
            }

            String api_type = novel.getApiType();

            // Server毎にqueue用のobjectを生成
            ServiceItem serverItem = server_map.get(api_type);
            if (serverItem == null) {
                serverItem = new ServiceItem(api_type, ServiceItem.WorkMode.Import);
                serverItem.setHighPriority(true, SqlProvider.Contract.List.toNotificationUri());
                server_map.put(api_type, serverItem);
            }

            // 対象を追加
            List<String> listBeans = serverItem.getListBeans();
            listBeans.add(ncode);

            // 追加したときの重さを設定
            serverItem.setCost(serverItem.getCost() + 2);

            // 追加した時点で300以上になっていたらキューに送信
            if (300 <= listBeans.size()) {
                // remove takes the full item out of the map, so the next novel of this API type
                // starts a fresh item. For example, 650 novels of one type go out as 300 and 300
                // here, and the last 50 in the loop below.
                enqueue(server_map.remove(api_type));
            }
        }

        // 残りをキューに追加
        for (Map.Entry<String, ServiceItem> entry : server_map.entrySet()) {
            enqueue(entry.getValue());
        }

        // List observers are notified for every flag; the novel-info URI is notified only when the
        // flag is "0".
        RootModule.getContext().getContentResolver().notifyChange(SqlProvider.Contract.List.toNotificationUri(), null);
        if ("0".equals(mDelFlg)) {
            RootModule.getContext().getContentResolver().notifyChange(Content.Contract.NovelInfoUpdated.toUri(), null);
        }

        return true;
    }

    @Override
    public void onTaskComplete() {
        super.onTaskComplete();

        int priority = getPriority();
        // The service is started at the highest enqueued priority only if some enqueued item
        // raised mPriority to 0 or more.
        if (0 <= priority) {
            UpdateNovelService.kickService(RootModule.getContext(), priority, true);
        }
    }

    private void enqueue(ServiceItem serverItem) {
        UpdateQueueUtil.enqueue(serverItem);
        updatePriority(serverItem.getPriority());
    }

    /**
     * Synchronized together with getPriority so that both accesses to mPriority hold the same
     * lock; max keeps the largest priority seen so far.
     */
    private synchronized void updatePriority(int priority) {
        mPriority = Math.max(mPriority, priority);
    }

    private synchronized int getPriority() {
        return mPriority;
    }

    private void setData(ListBean listBean, CacheSetting cache) {
        listBean.setCacheSetting(cache);
        listBean.setRegistDatetime(DateUtil.getDateString());

        // revisionUpdateDatetime takes the batch time when it is non-null and the update time
        // otherwise. Both times are then cleared, and the status flag is set to "1".
        listBean.setRevisionUpdateDatetime(CommonUtil.nvl(listBean.getBatchDatetime(), listBean.getUpdateDatetime()));
        listBean.setUpdateDatetime(null);
        listBean.setBatchDatetime(null);
        listBean.setStatusFlg("1");
    }
}
