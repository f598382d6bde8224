/*
 * Displays help pages in a WebView built on ImportViewerFragment and turns links inside them into
 * app actions. The web client intercepts navigation: URIs whose scheme starts with "naroureader"
 * are sent by host name to HelpViewModel actions, mailto links open a send intent, and anything
 * else loads normally. The view model reports back through events that show snackbars, start a
 * file copy validated by TTFParser, or open a URL in an external browser. onFinish turns a task
 * result into a snackbar message.
 */
package com.ralvevo.naroureader.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.TTFParser;
import com.ralvevo.naroureader.WebViewClientWrapper;
import com.ralvevo.naroureader.asynctasks.CopyFileTask;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.enums.ServiceResult;
import com.ralvevo.naroureader.interfaces.OnFinishCallback;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.CookieUtil;
import com.ralvevo.naroureader.utils.Event;
import com.ralvevo.naroureader.viewmodel.HelpViewModel;
import com.ralvevo.naroureader.viewmodel.ImportViewerState;
import com.ralvevo.naroureader.viewmodel.StatefulViewModelProvider;

/**
 * ヘルプ画面
 *
 */
public class HelpFragment extends ImportViewerFragment implements OnFinishCallback {
	private HelpViewModel vm;

	@NonNull
	public static Bundle newArguments(@NonNull Context context, @Nullable String uri) {
		// A null or empty uri is replaced with the help index address, and all three state flags
		// are false.
		if (TextUtils.isEmpty(uri)) {
			uri = context.getString(R.string.help_index_uri);
		}

		return new ImportViewerState(uri, false, false, false).toBundle();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_import_viewer, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// ビューモデルの設定
		vm = StatefulViewModelProvider.get(this, HelpViewModel.FACTORY);

		// ユーザー ID のクッキーを設定
		CookieUtil.setupUserID(getContext());

		// ライブデータの監視
		setupObserver();
	}

	@Nullable
	@Override
	public WebViewClient getWebViewClient() {
		// Handed to the base class so page loads pass through the handlers below.
		return client;
	}

	@Override
	protected void setUrl(@Nullable String url) {
	}

	@Nullable
	@Override
	protected String[] getUserAgents() {
		// Both entries of the returned pair are the same user agent string.
		String userAgent = CommonUtil.userAgent();
		return new String[]{userAgent, userAgent};
	}

	/**
	 * JavaScript からの呼び出しが発行されたときの解析処理
	 *
	 * @param uri URI
	 */
	private void jsRelation(@NonNull Uri uri) {
		String path = uri.getHost();

		if ("util.add.filter.history".equals(path)) {
			vm.addHistoryFilter();
		} else if ("util.add.filter.not_reading_all_yet".equals(path)) {
			vm.addNotReadingAllYetFilter();
		} else if ("util.add.filter.trial".equals(path)) {
			vm.addTrialFilter();
		} else if ("util.add.filter.excluded".equals(path)) {
			vm.addExcludedFilter();
		} else if ("util.download.file".equals(path)) {
			vm.downloadFile(uri);
		} else if ("util.open.external".equals(path)) {
			vm.openInExternalBrowser(uri);
		}
	}

	private void setupObserver() {
		// Observers follow the view lifecycle; a download starts a CopyFileTask that checks the
		// file with TTFParser::validate and reports to vm::onFinish.
		LifecycleOwner lifecycleOwner = getViewLifecycleOwner();

		// SnackBar で表示するメッセージのイベントを監視
		Event.observe(vm.showMessageEvent, lifecycleOwner, (messageId) -> showSnackBar(messageId));

		// WebView のクラッシュを通知するイベントを監視
		Event.observe(vm.showWebViewRenderProcessGoneErrorMessageEvent, lifecycleOwner, v -> showWebViewRenderProcessGoneErrorMessage());

		// コンテンツファイルのダウンロード要求を監視
		Event.observe(vm.downloadEvent, lifecycleOwner, (uri, file) -> new CopyFileTask(this, uri, file, R.string.data_loading, vm::onFinish, TTFParser::validate).execute());

		// コンテンツを外部ブラウザで開く
		Event.observe(vm.openInExternalBrowserEvent, lifecycleOwner, url -> ReaderActivityDelegate.showInExternalBrowser(getContext(), url));
	}

	// WebViewClient /////////////////////////////////////////////////////////

	@NonNull
	private final WebViewClient client = new WebViewClientWrapper() {
		@Override
		public boolean onRenderProcessGone(@NonNull WebView view, @NonNull RenderProcessGoneDetail detail) {
			// Below Android O the method returns false and leaves the crash to default handling;
			// otherwise the view model is notified and true marks the crash as handled.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				return false;
			}

			vm.onRenderProcessGone();
			return true;
		}

		@Override
		public boolean handleUri(@NonNull WebView view, @NonNull Uri uri) {
			// True means the URI was handled here and the WebView does not load it; a null or
			// unrecognised scheme returns false.
			boolean retValue = true;
			String scheme = uri.getScheme();

			if (scheme == null) {
				retValue = false;

			} else if (scheme.startsWith("naroureader")) {
				// A naroureader URI returns true even when its host matches no action.
				jsRelation(uri);

			} else if (scheme.startsWith("mailto")) {
				try {
					// If no app can handle mailto, the link is silently ignored.
					startActivity(new Intent(Intent.ACTION_SENDTO, uri));
				} catch (ActivityNotFoundException ignored) {
				}

			} else {
				retValue = false;
			}
			return retValue;
		}

		@Override
		public void onPageStarted(@NonNull WebView view, @Nullable String url, @Nullable Bitmap favicon) {
			// The page callbacks forward to the base class helpers, which keep its page state
			// current.
			pageStarted(view, url);
		}

		@Override
		public void onPageFinished(@NonNull WebView view, @Nullable String url) {
			pageFinished(view);
		}

		@Override
		public void handleReceiveError(@NonNull WebView view, int errCode, @Nullable String desc, @Nullable Uri failingUri) {
			HelpFragment.this.handleReceiveError(view, errCode, desc, failingUri);
		}

		@Override
		public void onPageCommitVisible(@NonNull WebView view, @Nullable String url) {
			pageCommitVisible(view);
		}
	};

	// OnFinishCallback ////////////////////////////////////////////////////////

	@Override
	public void onFinish(@NonNull ServiceResult result) {
		View view = getView();
		// Without a view no snackbar can be shown, so the result is dropped.
		if (view == null) {
			return;
		}

		// Each result maps to exactly one message, and cancelled and interrupted share the same
		// one.
		switch (result) {
			case Success:
				Snackbar.make(view, R.string.import_font_succeed, Snackbar.LENGTH_SHORT).show();
				break;
			case Failed:
				Snackbar.make(view, R.string.import_font_failed, Snackbar.LENGTH_SHORT).show();
				break;
			case Cancelled:
			case Interrupted:
				Snackbar.make(view, R.string.viewer_download_cache_failed_canceled, Snackbar.LENGTH_SHORT).show();
				break;
		}
	}

	private void showSnackBar(@StringRes int messageId) {
		View view = getView();

		if (view == null) {
			return;
		}

		// Every message uses the short display duration.
		Snackbar.make(view, messageId, BaseTransientBottomBar.LENGTH_SHORT).show();
	}
}
