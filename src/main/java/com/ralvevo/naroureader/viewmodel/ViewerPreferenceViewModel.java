/*
 * View model for the viewer preference screen, driving font import through one-shot events and
 * publishing the font list. Import runs onImportFontClick, which asks the UI to pick a file, then
 * onFontSelect, which resolves the file name and checks its extension, then importFontNameEvent,
 * which hands the URI and name to the observer. The observer reports the outcome through
 * onFontImported, which shows a success or failure message. Font items come from
 * onFontPreferenceViewCreated.
 */
package com.ralvevo.naroureader.viewmodel;

import android.net.Uri;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.NarouReaderApp;
import com.ralvevo.naroureader.beans.FontItem;
import com.ralvevo.naroureader.domain.usecases.GetFontListUseCase;
import com.ralvevo.naroureader.domain.usecases.GetNameByUriUseCase;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.Event;

import java.util.List;

public class ViewerPreferenceViewModel extends BaseViewModel {
    /**
     * Builds the view model from the app and handle, taking the screen state from ensureStates
     * with ViewerPreferenceState::new as its supplier.
     */
    public static BaseViewModel.Factory<ViewerPreferenceViewModel> FACTORY = BaseViewModel.Factory.newInstance(
            ViewerPreferenceViewModel.class,
            (app, handle) ->
                    new ViewerPreferenceViewModel(
                            (SavedStateHandle) handle,
                            (ViewerPreferenceState) BaseViewModel.ensureStates((SavedStateHandle) handle, ViewerPreferenceState::new),
                            GS.gs((NarouReaderApp) app)
                    )
    );

    private final MutableLiveData<Event<Boolean>> _selectFontEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> selectFontEvent = _selectFontEvent;

    private final MutableLiveData<Event<Pair<Uri, String>>> _importFontNameEvent = new MutableLiveData<>();
    public final LiveData<Event<Pair<Uri, String>>> importFontNameEvent = _importFontNameEvent;

    private final MutableLiveData<Event<Boolean>> _showImportFontSucceededMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showImportFontSucceededMessageEvent = _showImportFontSucceededMessageEvent;

    private final MutableLiveData<Event<Boolean>> _showImportFontFailedMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showImportFontFailedMessageEvent = _showImportFontFailedMessageEvent;

    private final MutableLiveData<Event<Boolean>> _showUnsupportedFontTypeMessageEvent = new MutableLiveData<>();
    public final LiveData<Event<Boolean>> showUnsupportedFontTypeMessageEvent = _showUnsupportedFontTypeMessageEvent;

    private final MutableLiveData<Boolean> _changed = new MutableLiveData<>();
    public final LiveData<Boolean> changed = _changed;

    private final MutableLiveData<List<FontItem>> _fontItems = new MutableLiveData<>();
    public final LiveData<List<FontItem>> fontItems = _fontItems;

    public final ViewerPreferenceState state;
    public final GS gs;
    public final boolean isViewingWeb;

    public ViewerPreferenceViewModel(SavedStateHandle state, ViewerPreferenceState ws, GS gs) {
        super(state);
        this.state = ws;
        this.gs = gs;
        // Copied once as a primitive, so later changes to state.isViewingWeb don't show up in this
        // field.
        this.isViewingWeb = ws.isViewingWeb;
    }

    public void onImportFontClick() {
        Event.set(_selectFontEvent, true);
    }

    public void onFontSelect(Uri fontFileUri) {
        GetNameByUriUseCase.with(fontFileUri)
                .on(this)
                .then(fontName -> {
                    // A name that can't be resolved counts as a failed import, not an unsupported
                    // type.
                    if (fontName == null) {
                        Event.set(_showImportFontFailedMessageEvent, true);
                        return;
                    }
                    // Lower-casing makes the check ignore case, so "Mincho.OTF" becomes
                    // "mincho.otf" and passes while "font.woff" is rejected; only the name is
                    // checked, never the contents.
                    String n = fontName.toLowerCase();
                    if (!n.endsWith(".otf") && !n.endsWith(".ttf")) {
                        Event.set(_showUnsupportedFontTypeMessageEvent, true);
                        return;
                    }
                    // Passes the original-case name with the URI; the observer copies the file and
                    // reports back via onFontImported.
                    Event.set(_importFontNameEvent, new Pair(fontFileUri, fontName));
                })
                .once();
    }

    public void onFontImported(boolean success) {
        if (success)
            Event.set(_showImportFontSucceededMessageEvent, true);
        else
            Event.set(_showImportFontFailedMessageEvent, true);
    }

    public void applyChange() {
        // Nothing here sets changed back to false.
        _changed.setValue(true);
    }

    public void onFontPreferenceViewCreated() {
        // Each list the use case delivers replaces the value of fontItems.
        GetFontListUseCase.with(true, true)
                .on(this)
                .then(_fontItems::setValue)
                .subscribe();
    }
}
