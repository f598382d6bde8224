/*
 * Turns requests to open a list screen into one-shot events for the activity to observe.
 * onRequestMoveNovelList reads the last navigation selection from GS. If anything observes
 * interceptMoveListEvent, the type goes to that observer; otherwise moveToNovelList maps the type
 * to one of three move events. FACTORY builds the view model from the saved-state handle and the
 * GS instance obtained from the application.
 */
package com.ralvevo.naroureader.viewmodel;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.beans.FilterBean;
import com.ralvevo.naroureader.enums.ListType;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.FilterManager;

public class NovelListActivityViewModel extends BaseViewModel {
    public static BaseViewModel.Factory<NovelListActivityViewModel> FACTORY =
            Factory.newInstance(NovelListActivityViewModel.class, (app, handle) -> new NovelListActivityViewModel(handle, GS.gs((NarouReaderApp) app)));

    public final MutableLiveData<Event<FilterBean>> showFilterEditEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<ListType>> interceptMoveListEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> moveToWriterListEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Pair<FilterManager, Integer>>> moveToNovelListEvent = new MutableLiveData<>();
    public final MutableLiveData<Event<Boolean>> moveToByWriterListEvent = new MutableLiveData<>();
    public final MutableLiveData<Boolean> actionModeStarted = new MutableLiveData<>();

    private final GS gs;

    public NovelListActivityViewModel(SavedStateHandle savedStateHandle, GS gs) {
        super(savedStateHandle);

        this.gs = gs;

    }

    public void onRequestMoveNovelList() {
        ListType type = gs.getLastNaviSelection();
        // An observer of interceptMoveListEvent takes over the move, so only the intercept event
        // fires and none of the move events do.
        if (interceptMoveListEvent.hasObservers()) {
            Event.set(interceptMoveListEvent, type);
            return;
        }
        moveToNovelList(type);
    }

    /**
     * Novel becomes a novel-list move whose condition pair has both halves null. Writer and
     * ByWriter each fire their own event with true. Any other type is ignored.
     */
    public void moveToNovelList(ListType type) {
        switch (type) {
            case Novel:
                moveToNovelList(new Pair<>(null, null));
                break;
            case Writer:
                Event.set(moveToWriterListEvent, true);
                break;
            case ByWriter:
                Event.set(moveToByWriterListEvent, true);
                break;
            default:
                break;
        }
    }

    /**
     * The pair is passed through unchanged, so callers with no filter pass a pair of nulls rather
     * than null itself.
     */
    public void moveToNovelList(Pair<FilterManager, Integer> condition) {
        Event.set(moveToNovelListEvent, condition);
    }
}
