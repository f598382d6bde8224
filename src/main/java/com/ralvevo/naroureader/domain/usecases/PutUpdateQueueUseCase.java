/*
 * Builds batches of novel codes grouped by API type, writes each batch to the update queue through
 * UpdateQueueUtil, and starts UpdateNovelService to process them. task() creates a temporary
 * queuing file and fills batches from one of three sources: a single prepared ServiceItem, a list
 * of row ids, or every title in the novel list. The file is deleted when task() ends. Each
 * successful enqueue posts kickService to the main looper, which starts the service at most once
 * per 1.5 seconds and holds back the priority of a skipped start in mPriority. onTaskComplete then
 * starts the service once more with any held-back priority.
 */
package com.ralvevo.naroureader.domain.usecases;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.services.ServiceItem;
import com.ralvevo.naroureader.services.UpdateNovelService;
import com.ralvevo.naroureader.utils.UpdateQueueUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PutUpdateQueueUseCase extends Async<Boolean> {

    /**
     * Minimum gap in milliseconds between two service starts from kickService; a kick that arrives
     * sooner only records its priority.
     */
    private static final long UPDATE_KICK_INTERVAL = 1500L;
    private final static String TAG = "PutUpdateQueueUseCase";
    private final ServiceItem mItem;
    private final ServiceItem.WorkMode mWorkMode;
    private final boolean mIsWholeCheck;
    private final long[] mIds;
    private final boolean mFromUI;
    private final Handler handler = new Handler(RootModule.getContext().getMainLooper());
    /**
     * Priority of the last kick that was held back, or -1 when none is pending; onTaskComplete
     * reads it through getPriority under the same lock that kickService uses.
     */
    private int mPriority = -1;
    /**
     * Time of the last start actually sent; it begins at 0, so the first kick always passes the
     * interval check.
     */
    private transient long lastKickAt = 0;
    private Uri mHighPriorityUri;
    /**
     * Valid only while task() runs: it is created first and deleted in the finally block, and both
     * enqueue and isCancelFromUser go through it.
     */
    private File tmpFile;

    //抜け番が無い
    private PutUpdateQueueUseCase(@NonNull ServiceItem item, boolean isWholeCheck) {
        // The flag is set on the item here because task() enqueues this item directly, without
        // passing it through createItem.
        item.setWholeCheck(isWholeCheck);
        this.mItem = item;
        this.mIsWholeCheck = isWholeCheck;
        this.mIds = null;
        this.mWorkMode = null;
        this.mFromUI = false;
    }

    //抜け番があり得る
    private PutUpdateQueueUseCase(@NonNull long[] ids, ServiceItem.WorkMode workMode, Uri uri) {
        // Id form: batches are built per API type in createItemListByIds, and kicks are sent as UI
        // requests.
        this.mItem = null;
        this.mIsWholeCheck = false;
        this.mIds = ids;
        this.mWorkMode = workMode;
        this.mFromUI = true;
        mHighPriorityUri = uri;
    }

    //全タイトルを確認
    private PutUpdateQueueUseCase(boolean fromUI) {
        // With no item or ids and whole check on, task() takes the checkWholeNovelsUpdate branch
        // over every title.
        this.mItem = null;
        this.mIsWholeCheck = true;
        this.mIds = null;
        this.mWorkMode = ServiceItem.WorkMode.FullCheck;
        this.mFromUI = fromUI;
    }

    @NonNull
    public static Async.Builder<Boolean> with(boolean fromUI) {
        return new Builder<>(new PutUpdateQueueUseCase(fromUI));
    }

    @NonNull
    public static Async.Builder<Boolean> with(@NonNull long[] ids, ServiceItem.WorkMode workMode, Uri uri) {
        return new Builder<>(new PutUpdateQueueUseCase(ids, workMode, uri));
    }

    @NonNull
    public static Async.Builder<Boolean> with(@NonNull ServiceItem item, boolean isWholeCheck) {
        return new Builder<>(new PutUpdateQueueUseCase(item, isWholeCheck));
    }

    @Override
    protected Boolean task() {
        // Without the queuing file nothing can be enqueued or checked for cancellation, so the
        // task returns FALSE before reading any data.
        try {
            tmpFile = UpdateQueueUtil.createQueuingFile();
        } catch (IOException e) {
            return Boolean.FALSE;
        }

        // Each constructor sets up exactly one of these branches; the finally block removes the
        // queuing file even if an exception escapes.
        try {
            if (this.mItem == null) {
                if (mIds != null) {
                    createItemListByIds();
                } else if (mIsWholeCheck) {
                    checkWholeNovelsUpdate();
                }
            } else {
                enqueue(this.mItem);
            }
        } finally {
            tmpFile.delete();
        }

        return Boolean.TRUE;
    }

    @Override
    protected void onTaskComplete() {
        super.onTaskComplete();
        // Sends the start that kickService held back because it fell within the interval; -1 means
        // nothing is pending.
        int priority = getPriority();
        if (0 <= priority)
            UpdateNovelService.kickService(RootModule.getContext(), priority, mFromUI);
    }

    private synchronized int getPriority() {
        return mPriority;
    }

    //キューに追加する
    private void enqueue(ServiceItem item) {
        // Only a successful write triggers a kick, and posting to the main looper runs every
        // kickService call on one thread in posting order.
        if (UpdateQueueUtil.enqueue(item, tmpFile)) {
            int priority = item.getPriority();
            handler.post(() -> kickService(priority));
        }
    }

    //キューを試す
    private synchronized void kickService(int priority) {
        // Example: kick at 10000 with priority 2 is sent and lastKickAt becomes 10000; at 10800
        // priority 1 is held, since 11500 is not below 10800; at 12000 priority 0 is sent with
        // max(1,0)=1. A held kick replaces any earlier held value, and a negative priority never
        // starts the service.
        long time = Calendar.getInstance().getTimeInMillis();

        if ((0 <= priority) && (lastKickAt + UPDATE_KICK_INTERVAL < time)) {
            lastKickAt = time;
            UpdateNovelService.kickService(
                    RootModule.getContext(),
                    Math.max(mPriority, priority),
                    mFromUI
            );
            mPriority = -1;
        } else {
            mPriority = priority;
        }
    }

    private boolean isCancelFromUser() {
        // Cancellation is read from the queuing file, so loops stop between rows and leave batches
        // already enqueued in place.
        return UpdateQueueUtil.isCanceled(tmpFile);
    }

    //選択小説から取得
    private void createItemListByIds() {
        // One ServiceItem per API type collects codes, and a group is enqueued as soon as it
        // reaches 300; the map holds only groups not yet enqueued.
        NovelRepository repository = RepositoryModule.provideNovel();
        Map<String, ServiceItem> map = new HashMap<>();
        ListBean bean = new ListBean();
        ListBean.Accessor accessor = new ListBean.Accessor();
        // Lets only the first enqueued batch carry the whole-check flag, and only when
        // mIsWholeCheck is set.
        boolean once = true;
        ServiceItem item;

        for (long id : mIds) {
            if (isCancelFromUser())
                return;

            try (Cursor cursor = repository.getCursor(id)) {
                // Ids with no row are skipped; bean and accessor are reused and refreshed from
                // each row's cursor.
                if ((cursor == null) || !cursor.moveToFirst()) continue;
                bean.update(cursor, accessor.update(cursor), true);
            }

            String api_type = bean.getApiType();
            item = map.get(api_type);
            String ncode = bean.getNcode();

            if (item == null) {
                item = new ServiceItem(api_type, mWorkMode);
                map.put(api_type, item);
            }

            List<String> list = item.getListBeans();
            list.add(ncode);

            //枠毎のコスト計算
            item.setCost(item.getCost() + getCostForIds(bean, mWorkMode));

            // Example: 650 selected rows of one API type produce batches of 300, 300 and 50, with
            // the last one enqueued by the loop below.
            if (300 <= list.size()) {
                if (mHighPriorityUri != null)
                    item.setHighPriority(true, mHighPriorityUri);

                // Removing the group makes the next row of this API type start a new ServiceItem.
                item = map.remove(api_type);
                if (item != null) {
                    enqueue(createItem(item, mIsWholeCheck && once));
                    once = false;
                }
            }
        }

        // Remaining groups each hold fewer than 300 codes; a cancel stops before the rest are
        // enqueued.
        for (Map.Entry<String, ServiceItem> svc : map.entrySet()) {
            if (isCancelFromUser())
                return;
            //todo:コスト計算
            enqueue(createItem(svc.getValue(), mIsWholeCheck && once));
            once = false;
        }
    }

    //選択小説からの生成で呼ぶ
    private ServiceItem createItem(ServiceItem item, boolean isWholeCheck)
    {
        // Marks a batch just before it is enqueued and returns the same object.
        item.setWholeCheck(isWholeCheck);
        if (mHighPriorityUri != null)
            item.setHighPriority(true, mHighPriorityUri);
        return item;
    }

    //全小説自動更新
    //全タイトルから取得
    @WorkerThread
    private void checkWholeNovelsUpdate() {
        // createItemByApiType cuts a batch whenever a row's API type differs from the previous
        // row's, so one type split across this ordering yields several batches.
        Cursor cursor = RepositoryModule.provideNovel().provideListCursorOrderByDivision();

        try {
            // An empty cursor enqueues nothing; the finally block closes the cursor even when a
            // cancel returns early.
            if ((cursor != null) && cursor.moveToFirst())
                createItemByApiType(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @WorkerThread
    private void createItemByApiType(@NonNull Cursor cursor) {
        ListBean bean = new ListBean();
        ListBean.Accessor accessor = new ListBean.Accessor(cursor);
        ServiceItem item = null;
        boolean once = true;

        do {
            if (isCancelFromUser())
                return;

            bean.update(cursor, accessor, true);
            // Rows that use the archive are left out of the batches.
            if (bean.useArchive())
                continue;

            String apiType = bean.getApiType();

            if (item == null) {
                item = new ServiceItem(apiType, mWorkMode);
            } else {
                // The batch is cut on an API type change or at 300 codes, and the same object is
                // re-initialised for the next batch after enqueue returns.
                if (!item.getApiType().equals(apiType) ||
                        (300 <= item.getListBeans().size())) {
                    enqueue(createItem(item, mIsWholeCheck && once));
                    item.init(apiType, mWorkMode);
                    once = false;
                }
            }

            item.getListBeans().add(bean.getNcode());
            //todo:コスト計算
        } while (cursor.moveToNext());

        // Enqueues the final partial batch; item stays null only when no row passed the archive
        // check, and a cancel returns before this point.
        if (item != null)
            enqueue(createItem(item, mIsWholeCheck && once));
    }

    /**
     * Cost of one novel in a selected batch: 2 for full check, import or forced update, getAllNo()
     * for cache download, 1 for cache delete, else 0. Example: DownloadCache over novels with 10,
     * 20 and 5 gives 35.
     */
    private long getCostForIds(ListBean bean, ServiceItem.WorkMode mode) {
        switch (mode)
        {
            case FullCheck:
            case Import:
            case ForceUpdate:
            {
                return 2L;
            }
            case DownloadCache:
            {
                return bean.getAllNo();
            }
            case DeleteCache:
                return 1L;
        }

        return 0L;
    }
}
