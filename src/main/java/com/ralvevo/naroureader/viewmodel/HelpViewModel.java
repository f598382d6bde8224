/*
 * Handles actions from a help page: adding preset filters, resolving download and external-browser
 * links from a uri's query parameters, reporting a crashed web view renderer, and turning a
 * download service's result into a message. Each action ends in a one-shot LiveData event for the
 * view to act on.
 */
package com.ralvevo.naroureader.viewmodel;

import android.net.Uri;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.content.Content;
import com.ralvevo.naroureader.domain.usecases.PutPresetFilterUseCase;
import com.ralvevo.naroureader.enums.PresetFilter;
import com.ralvevo.naroureader.enums.ServiceResult;
import com.ralvevo.naroureader.settings.GS;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.utils.RemoteConfigUtil;

import java.io.File;

public class HelpViewModel extends BaseViewModel {
    public static Factory<HelpViewModel> FACTORY = Factory.newInstance(HelpViewModel.class, (app, states) -> {
        return new HelpViewModel(states);
    });

    public final MutableLiveData<Event<Integer>> showMessageEvent = new MutableLiveData<>();

    public final MutableLiveData<Event<Boolean>> showWebViewRenderProcessGoneErrorMessageEvent = new MutableLiveData<>();

    public final MutableLiveData<Event<Pair<Uri, File>>> downloadEvent = new MutableLiveData<>();

    public final MutableLiveData<Event<String>> openInExternalBrowserEvent = new MutableLiveData<>();

    public HelpViewModel(SavedStateHandle states) {
        super(states);
    }

    public void addHistoryFilter() {
        this.addFilter(PresetFilter.History);
    }

    public void addNotReadingAllYetFilter() {
        this.addFilter(PresetFilter.NotReadingAllYet);
    }

    public void addTrialFilter() {
        this.addFilter(PresetFilter.Trial);
    }

    public void addExcludedFilter() {
        this.addFilter(PresetFilter.Excluded);
    }

    public void downloadFile(Uri uri) {
        var url = uri.getQueryParameter("url");
        // A direct url parameter wins; otherwise the key parameter is looked up in the url map
        // from the remote config.
        if (TextUtils.isEmpty(url)) {
            final var key = uri.getQueryParameter("key");
            // look the url up by key in the remote config
            final var json = RemoteConfigUtil.getJSON(R.string.config_url_map);
            if (null != json && !TextUtils.isEmpty(key)) {
                url = json.optString(key);
            }
        }

        // Without a url, nothing is downloaded.
        if (null == url) return;

        final var dir = uri.getQueryParameter("dir");
        final var url0 = Uri.parse(url);
        // A dir parameter of "fonts" saves into the font directory; any other or missing value
        // uses the root directory.
        final var dir0 = "fonts".equals(dir) ? GS.gs().getFontDir() : GS.gs().getRootDir();
        Event.set(downloadEvent, Pair.create(url0, dir0));
    }

    public void openInExternalBrowser(Uri uri) {
        final var url = uri.getQueryParameter("url");
        // Without a url parameter, nothing opens.
        if (null == url) return;

        Event.set(openInExternalBrowserEvent, url);
    }

    public void onRenderProcessGone() {
        Event.set(showWebViewRenderProcessGoneErrorMessageEvent, true);
    }

    public void onFinish(ServiceResult result) {
        switch (result) {
            case Success:
                Event.set(showMessageEvent, R.string.import_font_succeed);
                // Notifying the font content uri lets observers of the font list reload it.
                getContext().getContentResolver().notifyChange(Content.Contract.Font.toUri(), null);
                break;
            case Failed:
                Event.set(showMessageEvent, R.string.import_font_failed);
                break;
            case Interrupted:
            // Interrupted and Cancelled share one message; other results show none.
            case Cancelled:
                Event.set(showMessageEvent, R.string.viewer_download_cache_failed_canceled);
                break;
        }
    }

    private void addFilter(PresetFilter type) {
        // The use case's boolean picks the success or failure message.
        PutPresetFilterUseCase.with(type)
                .on(this)
                .then(success -> {
                    if (success) {
                        Event.set(showMessageEvent, R.string.help_insert_filter_succeed);
                    } else {
                        Event.set(showMessageEvent, R.string.help_insert_filter_failed);
                    }
                })
                .once();
    }
}
