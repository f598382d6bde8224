/*
 * Keeps in-memory copies of the last filter id per list type, the current tag id and the favourite
 * tag id. Each setter updates its field at once and starts an asynchronous write through a use
 * case, cancelling the previous write for the same key. init loads all five values via
 * Async.serial and then marks _initialized true; onInitialized runs code once that happens, and a
 * database dispose resets and reloads the values.
 */
package com.ralvevo.naroureader.settings;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralvevo.naroureader.content.DbOpenHelper;
import com.ralvevo.naroureader.domain.repositories.KeyValueRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.usecases.PutCurrentTagUseCase;
import com.ralvevo.naroureader.domain.usecases.PutFavoriteTagUseCase;
import com.ralvevo.naroureader.domain.usecases.PutLastFilterUseCase;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.domain.usecases.async.Subscription;
import com.ralvevo.naroureader.enums.ListType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DBS {

    private static long lastFilterNovel;
    private static long lastFilterByWriter;
    private static long lastFilterWriter;

    /**
     * Any type other than ByWriter and Writer reads the novel value; until init completes, every
     * value is the default 0.
     */
    public static long lastFilter(ListType type) {
        switch (type) {
            case ByWriter:
                return lastFilterByWriter;
            case Writer:
                return lastFilterWriter;
            case Novel:
            default:
                return lastFilterNovel;
        }
    }

    /**
     * For each type, the previous write is cancelled before the new one starts; list types outside
     * these three cases are ignored and neither stored nor written.
     */
    public static void lastFilter(ListType listType, long id) {
        switch (listType) {
            case Novel:
                lastFilterNovel = id;
                putLastFilterNovelTask.cancel();
                putLastFilterNovelTask = PutLastFilterUseCase.with(listType, id).once();
                break;
            case ByWriter:
                lastFilterByWriter = id;
                putLastFilterByWriterTask.cancel();
                putLastFilterByWriterTask = PutLastFilterUseCase.with(listType, id).once();
                break;
            case Writer:
                lastFilterWriter = id;
                putLastFilterWriterTask.cancel();
                putLastFilterWriterTask = PutLastFilterUseCase.with(listType, id).once();
                break;
        }
    }

    private static long currentTag;

    public static long currentTag() {
        return currentTag;
    }

    public static void currentTag(long tagId) {
        currentTag = tagId;
        putCurrentTagTask.cancel();
        putCurrentTagTask = PutCurrentTagUseCase.with(tagId).once();
    }

    private static long favoriteTag;

    public static long favoriteTag() {
        return favoriteTag;
    }

    public static void favoriteTag(long tagId) {
        favoriteTag = tagId;
        putFavoriteTagTask.cancel();
        putFavoriteTagTask = PutFavoriteTagUseCase.with(tagId).once();
    }

    /**
     * These start as Async.SubscriptionMock, so the first setter call has something to cancel.
     */
    private static Subscription putLastFilterNovelTask = Async.SubscriptionMock;
    private static Subscription putLastFilterByWriterTask = Async.SubscriptionMock;
    private static Subscription putLastFilterWriterTask = Async.SubscriptionMock;
    private static Subscription putCurrentTagTask = Async.SubscriptionMock;
    private static Subscription putFavoriteTagTask = Async.SubscriptionMock;

    private static final MutableLiveData<Boolean> _initialized = new MutableLiveData<>();
    /**
     * Set by init and cleared when loading succeeds or fails, so a second init call during a load
     * returns at once.
     */
    private static final AtomicBoolean initializing = new AtomicBoolean();

    public static synchronized void init() {
        if (initializing.getAndSet(true))
            return;

        KeyValueRepository keyValueRepository = RepositoryModule.provideKeyValue();
        Async.serial(() -> {
            final List<Long> result = new ArrayList<>();
            // The read order fixes the indexes used below: 0 novel, 1 by-writer, 2 writer, 3
            // current tag, 4 favourite tag.
            result.add(keyValueRepository.getLastFilterNovel());
            result.add(keyValueRepository.getLastFilterByWriter());
            result.add(keyValueRepository.getLastFilterWriter());
            result.add(keyValueRepository.getCurrentTag());
            result.add(keyValueRepository.getFavoriteTag());
            return result;
        }).then(result -> {
            lastFilterNovel = result.get(0);
            lastFilterByWriter = result.get(1);
            lastFilterWriter = result.get(2);

            currentTag = result.get(3);
            favoriteTag = result.get(4);

            // setValue must run on the main thread, as LiveData requires; the dispose listener
            // uses postValue instead.
            _initialized.setValue(true);
            initializing.set(false);
        }).error(error -> {
            // On failure the fields keep their old values and _initialized is not set to true, so
            // a later onInitialized call tries init again.
            initializing.set(false);
        }).once();

        // Reload the values whenever the database is disposed
        DbOpenHelper.addDisposeListener(() -> {
            _initialized.postValue(false);
            init();
        });
    }

    /**
     * Calls init whenever the flag is not already true, then observes it; the action runs each
     * time the flag turns true while the owner is active, including after a reload that follows a
     * dispose.
     */
    public static void onInitialized(LifecycleOwner owner, Runnable action) {
        LiveData data = _initialized;
        if (!Boolean.TRUE.equals(data.getValue()))
            init();
        data.observe(owner, initialized -> {
            if (!(boolean) initialized)
                return;

            action.run();
        });
    }
}
