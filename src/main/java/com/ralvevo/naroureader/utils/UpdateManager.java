/*
 * Runs one update pass over stored novels for a background service and picks the work from the
 * ServiceItem's work mode. The modes are a bulk API check followed by per-novel page fetches, a
 * ranking refresh, or a follow-up pass over novels the API did not return. update() resets per-run
 * state, doUpdate dispatches the work and turns every exception into a false result, and
 * postUpdate maps that result to a ServiceResult. Progress builds up in mProgress and is reported
 * through the Callback. One shared HttpGet is created per run under the object lock so that
 * cancel() or interrupt() on another thread can abort it. mNovel, mNovelAccessor and mWorkValues
 * are reused scratch objects, so one instance must not run two updates at once.
 */
package com.ralvevo.naroureader.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ralvevo.naroureader.IgnoreException;
import com.ralvevo.naroureader.NovelHtmlObject;
import com.ralvevo.naroureader.NovelInfoParser;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.asynctasks.GetNovelData;
import com.ralvevo.naroureader.beans.ListBean;
import com.ralvevo.naroureader.content.SqlProvider;
import com.ralvevo.naroureader.domain.repositories.NovelDetailRepository;
import com.ralvevo.naroureader.domain.repositories.NovelRepository;
import com.ralvevo.naroureader.domain.repositories.RepositoryModule;
import com.ralvevo.naroureader.domain.repositories.SuggestRepository;
import com.ralvevo.naroureader.domain.repositories.WatchListRepository;
import com.ralvevo.naroureader.enums.ServiceResult;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.nrspb.Modification;
import com.ralvevo.naroureader.services.ServiceItem;
import com.ralvevo.naroureader.services.UserIDWorker;
import com.ralvevo.naroureader.settings.GS;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小説更新のマネージャクラス
 */
public final class UpdateManager {
	private static final String TAG = "UpdateManager";
	/**
	 * Api から小説の状態を受け取る場合の "新規・継続" を表わす状態値。
	 */
	private static final String STATE_NORMAL = "0";
	/**
	 * Api から小説の状態を受け取る場合の "削除済" を表わす状態値。
	 */
	private static final String STATE_DELETED = "1";
	/**
	 * おすすめ小説を「有効」と見なす日数（過去方向）。
	 */
	private static final int SUGGESTED_NOVEL_EXPIRE_DAYS = -30;

	/**
	 * 処理の進行状況をコールバックするためのインターフェース。
	 */
	public interface Callback {
		/**
		 * 処理の進行状況をコールバックする。
		 * @param progress 処理済数
		 * @param taskMsgId 進行状況メッセージ ID
		 * @param novelTitle 更新中の小説のタイトル
		 * @param finished まだ進行中の場合は false。終了時には true。
		 */
		void onProgress(long progress, int taskMsgId, String novelTitle, boolean finished);
	}

	private final Context mContext;
	private final Callback mCallback;
	private final NovelRepository mNovelRepository;
	private final SuggestRepository mSuggestRepository;
	private final NovelDetailRepository mDetailRepo;
	private final GS mGs;
	/**
	 * Set from other threads by interrupt() and cancel() and read by the worker loop; preUpdate
	 * clears both at the start of every run.
	 */
	private final AtomicBoolean mInterrupted;
	private final AtomicBoolean mCancelled;
	/**
	 * Scratch bean reloaded by loadNovel for each ncode, so at any point it holds the novel
	 * currently being processed.
	 */
	private final ListBean mNovel;
	private final ListBean.Accessor mNovelAccessor;
	/**
	 * Shared partial-update buffer; each user clears it, fills it and writes it before calling
	 * anything else that uses it.
	 */
	private final ContentValues mWorkValues;
	private final DateUtil.DateParser mDateParser;
	/**
	 * Fixed when the object is built, so a long-lived instance keeps the same suggestion cutoff
	 * across runs.
	 */
	private final String mSuggestionExpireDate;
	/** ワーカーの識別ID */
	public final UUID mWorkerID;

	/**
	 * Zero means no task has been set yet; publishProgress sends nothing while it is zero.
	 */
	private int mTaskResId;
	private ServiceItem mItem;
	/**
	 * Assigned and cleared only under the object lock and non-null only while doUpdate runs, so
	 * cancel() and interrupt() can abort the request in flight.
	 */
	private HttpGet mHttpGet;
	/**
	 * Starts at the base value passed to update() and grows through publishProgressWrapper.
	 */
	private long mProgress;
	/**
	 * Reset to 0 by preUpdate and exposed through getUpdateCount; mNewCount is handled the same
	 * way.
	 */
	private long mUpdateCount;
	private long mNewCount;
	private String mCurrentNovel;

	public UpdateManager(Context context, Callback callback, UUID workerId) {
		// Keeps the application context, so the manager does not hold on to a shorter-lived
		// context.
		mContext = context.getApplicationContext();
		mCallback = callback;
		mNovelRepository = RepositoryModule.provideNovel();
		mSuggestRepository = RepositoryModule.provideSuggest();
		mDetailRepo = RepositoryModule.provideNovelDetail();
		mGs = GS.gs(context);
		mInterrupted = new AtomicBoolean();
		mCancelled = new AtomicBoolean();
		mNovel = new ListBean();
		mNovelAccessor = new ListBean.Accessor();
		mWorkValues = new ContentValues();
		mDateParser = new DateUtil.DateParser();
		mWorkerID = workerId;
		RemoteConfigUtil.fetchRemoteConfig();
		UserIDWorker.kick(context, mGs);
		Calendar calendar = Calendar.getInstance();
		// Moves back 30 days and then truncates to the start of that day; built on March 10 of a
		// non-leap year, the cutoff is Feb 8 at 00:00:00.
		calendar.add(Calendar.DAY_OF_MONTH, SUGGESTED_NOVEL_EXPIRE_DAYS);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		mSuggestionExpireDate = DateUtil.getDateString(calendar.getTime());
	}

	private Context getContext() {
		return mContext;
	}

	/**
	 * 例外のログ出力用文字列を返す。
	 * @return メッセージ文字列
	 */
	private String getCurrentTaskMsg() {
		String task = mTaskResId != 0 ? getContext().getString(mTaskResId) : "";
		return "doUpdate error: task[" + task + "] novel[" + mCurrentNovel + "]";
	}

	/**
	 * 小説を更新する。
	 *
	 * @param item サービスの制御項目
	 * @param progress 進行状況を表わす基礎値
	 * @return サービスの処理結果
	 */
	public ServiceResult update(ServiceItem item, long progress) {
		// preUpdate clears both flags, so a cancel() issued before update() starts is discarded.
		preUpdate(item, progress);
		boolean result = doUpdate(item);
		return postUpdate(result);
	}

	/**
	 * [update] 更新前の準備をする。
	 * @param item サービスの制御項目
	 * @param progress 進行状況を表わす基礎値
	 */
	private void preUpdate(ServiceItem item, long progress) {
		mItem = item;
		mProgress = progress;
		mUpdateCount = 0;
		mNewCount = 0;
		mInterrupted.set(false);
		mCancelled.set(false);
	}

	/**
	 * [update] 更新処理。
	 * @param item サービスの制御項目
	 * @return true の場合、処理は正常に終了した。
	 */
	private boolean doUpdate(ServiceItem item) {
		// Stays null for the ranking mode and when the not-found pass changes nothing, so no
		// content-change notification is sent then.
		Uri notifyUri = null;
		mCurrentNovel = "";

		synchronized(this) {
			// Created under the lock so that a concurrent cancel() sees either no client or this
			// one.
			mHttpGet = new HttpGet(false);
		}
		boolean result = true;
		try {
			switch(item.getWorkMode()) {
			case Import:
			case FullCheck:
			case ForceUpdate:
				// Falls back to the novel list's notification URI when the item does not supply
				// one.
				notifyUri = item.getNotificationUri();
				if (notifyUri == null) {
					notifyUri = SqlProvider.Contract.List.toNotificationUri();
				}

				setCurrentTask(R.string.update_task_checking);
				List<String> listBeans = item.getListBeans();
				String apiType = item.getApiType();
				// One bulk API request covers every code in listBeans before the per-novel loop
				// starts.
				Map<String, JSONObject> novels = getNovelDataFromApi(apiType, listBeans);

				setCurrentTask(R.string.update_task_updating);
				checkAndUpdate(apiType, listBeans, novels, item.getWorkMode());
				// Throws InterruptedException when cancelled or interrupted; the first catch below
				// treats that as a quiet failure, and postUpdate tells the two cases apart.
				checkCancelAndInterrupt();

				updateWatchList();
				checkCancelAndInterrupt();

				// Removes suggestion rows older than the 30-day cutoff.
				mSuggestRepository.cleanup(mSuggestionExpireDate);
				break;
			case UpdateRanking:
				setCurrentTask(R.string.update_task_updating);
				setCurrentNovel("");
				updateRanking();
				// A ranking refresh counts as one unit of progress.
				publishProgressWrapper(1);
				break;
			case NotFoundApi:
				setCurrentTask(R.string.update_task_updating);
				// Notification is needed only when the pass changed a status or stored data.
				if (checkAndUpdateForNoResult()) {
					notifyUri = SqlProvider.Contract.List.toNotificationUri();
				}
				break;
			default:
				break;
			}
		} catch (InterruptedException | Resources.NotFoundException | IgnoreException
				| SocketException | SocketTimeoutException | SSLException e) {
			// 特殊な InterruptedException 等。
			result = false;
		} catch (UnknownHostException e) {
			// ネットワークが使用可能な場合のみログに残す。
			result = false;
			// A missing host while offline is expected, so it is logged only when the network is
			// reported available.
			if (NetworkUtil.isNetworkAvailable(getContext())) {
				CommonUtil.log(this, getCurrentTaskMsg(), e);
			}
		} catch (Exception e) {
			// その他の例外。
			result = false;
			// Errors caused by cancelling the HTTP request are not logged.
			if (!isCancelled()) {
				CommonUtil.log(this, getCurrentTaskMsg(), e);
			}
		} finally {
			synchronized(this) {
				// Cleared so that later cancel() or interrupt() calls do not touch a finished
				// client.
				mHttpGet = null;
			}
		}

		if (notifyUri != null) {
			// Sent even after a failure, because the rows written before the exception have
			// already changed.
			getContext().getContentResolver().notifyChange(notifyUri, null);
		}
		// Final callback with finished=true on success and failure alike, subject to the
		// null-callback and zero-task checks.
		publishProgress(true);
		return result;
	}

	/**
	 * [update] 更新後の処理。
	 * @param success true の場合、処理は正常終了。
	 * @return サービスの処理結果
	 */
	private ServiceResult postUpdate(boolean success) {
		// Cancel takes precedence over interrupt; with both flags set the result is Cancelled, and
		// with neither set a failure is Failed.
		return success ? ServiceResult.Success
				: isCancelled() ? ServiceResult.Cancelled
				: isInterrupted() ? ServiceResult.Interrupted
				: ServiceResult.Failed;
	}

	/**
	 * [update] 現在の作業を設定する。
	 * @param resId リソース ID
	 */
	private void setCurrentTask(int resId) {
		mTaskResId = resId;
	}

	/**
	 * [update] 現在の小説を設定する。
	 * @param title 小説のタイトル
	 */
	private void setCurrentNovel(String title) {
		mCurrentNovel = title;
	}

	/**
	 * 進行状況をコールバックする。
	 * 値を増加させる。
	 *
	 * @param increment コールバックする値
	 */
	private void publishProgressWrapper(long increment) {
		// Once interrupted, progress stops advancing and only the final callback from doUpdate can
		// still go out.
		if (isInterrupted()) {
			return;
		}
		mProgress += increment;
		publishProgress(false);
	}

	/**
	 * 進行状況をコールバックする。
	 *
	 * @param finished true の場合、処理完了を意味する。
	 */
	private void publishProgress(boolean finished) {
		if (mCallback == null) {
			return;
		}
		if (mTaskResId == 0) {
			return;
		}
		mCallback.onProgress(mProgress, mTaskResId, mCurrentNovel, finished);
	}

	/**
	 * Api から小説情報を取得する。
	 * @param apiType Api タイプ
	 * @param listBeans 小説コード
	 * @return Json ⇔ 小説コードの Map オブジェクト
	 * @throws IOException IO エラー
	 * @throws InterruptedException 中断された
	 * @throws JSONException 処理中にエラーが発生した
	 */
	private Map<String, JSONObject> getNovelDataFromApi(String apiType, List<String> listBeans) throws IOException, InterruptedException, JSONException {
		// Uses the run's shared client, so cancel() also aborts this bulk request.
		GetNovelData getNovelData = new GetNovelData(mHttpGet);
		return getNovelData.getMapFromNCode(apiType, "&ncode=", listBeans);
	}

	/**
	 * [update] 検索除外グループの不在作品をチェックして更新する。
	 * @return true の場合、小説ステータス値が変わったか、最終更新日が更新された。
	 * @throws IOException IO エラー
	 * @throws InterruptedException 中断された
	 */
	private boolean checkAndUpdateForNoResult() throws IOException, InterruptedException {
		// Maps each ncode to a state string; an empty map means there is nothing to recheck.
		java.util.Map<String, String> notFounds = UpdateQueueUtil.getNotFound();
		if (notFounds.isEmpty()) {
			return false;
		}
		// Example: with an interval of 60, interval is the JST time 60 minutes before current, and
		// the skip test below compares each novel's batch datetime with it.
		int intervalMinutes = (int) RemoteConfigUtil.getLong(R.string.config_search_exclusion_items_fetch_interval);
		Calendar calendar = DateUtil.jstInstance();
		String current = DateUtil.getDateString(calendar.getTime());
		calendar.add(Calendar.MINUTE, -intervalMinutes);
		String interval = DateUtil.getDateString(calendar.getTime());

		boolean doChanged = false;
		Map<String, Modification> modifications = null;
		boolean supportsApi = false;
		try {
			// Only codes whose state equals STATE_DELETED are sent to the modification lookup.
			if (RemoteConfigUtil.getBoolean(R.string.config_support_search_exclusion_items)) {
				List<String> ncodes = new ArrayList<>(notFounds.size());
				for (java.util.Map.Entry<String, String> entry : notFounds.entrySet()) {
					if (STATE_DELETED.equals(entry.getValue())) {
						ncodes.add(entry.getKey());
					}
				}
				// If this throws, modifications stays null and supportsApi stays false, so every
				// novel takes the non-API branches below.
				modifications = mNovelRepository.getModification(ncodes);
				supportsApi = true;
			}
		} catch (RuntimeException | Error e) {
			// blocking error
		}

		List<Modification> updatedNovels = new ArrayList<>();
		ListBean htmlBean = new ListBean();

		try {
			for (String ncode : notFounds.keySet()) {
				// The value "2" marks the novel as deleted for this pass, which disables the
				// interval skip and the modification report.
				boolean deleted = "2".equals(notFounds.get(ncode));
				Modification m = modifications == null ? null : modifications.get(ncode);
				boolean skip = false;
				String updated = null;
				// Codes with no database row are passed over without any progress.
				if (loadNovel(ncode, mNovel, mNovelAccessor)) {
					if (m != null) {
						updated = m.getUpdatedAt();
						boolean isSameDate = mDateParser.equals(updated, mNovel.getUpdateDatetime());
						// A record counts as fresh only when its updated time differs from the
						// stored one and isAltB holds for the stored batch time and the record's
						// modified time.
						boolean isFresh = !isSameDate && StringUtil.isAltB(mNovel.getBatchDatetime(), m.getModifiedAt());
						if (!STATE_DELETED.equals(m.getState()) && !isFresh) {
							// 遡及対応しているが更新が無いのでスキップ
							setSkipUpdate(mNovel, "not updated by api");
							skip = true;
						}
					} else if (!deleted && mNovel.hasAlert()
							&& StringUtil.isAltB(interval, mNovel.getBatchDatetime())) {
						// Alerted, non-deleted novels already fetched within the interval window
						// are not fetched again.
						setSkipUpdate(mNovel, "during the interval");
						skip = true;
					} else if (!supportsApi && mNovel.hasAlert()) {
						// API が非サポートの場合は WEB アクセスしない
						setSkipUpdate(mNovel, "api is disabled");
						// Moves straight to the next code, so this novel gets no web request.
						continue;
					}
					if (!skip) {
						// Resets the shared client and sets the age cookie for this novel before
						// the request.
						HttpGet http = getHttpGet(mNovel);
						String html = http.get(mNovel.getInfoUrl());
						if (404 == http.lastStatusCode) {
							// 削除された小説とみなす
							if (!mNovel.isDeleted()) {
								// updateNovelStatus writes only when either flag differs, so a
								// novel already marked deleted is not rewritten.
								updateNovelStatus(mNovel, "5", "9");
								doChanged = true;
							}
							setSkipUpdate(mNovel, "deleted");
							// Added whether or not the status changed, so the deletion is reported
							// through putModification.
							updatedNovels.add(modificationFromNovel(mNovel));
						} else if (ApiUtil.isNeedAgeAuth(http.getActualUrl())) {
							// 年齢認証が必要
							if (!mNovel.isNeedAgeAuth()) {
								updateNovelStatus(mNovel, "4", "8");
								doChanged = true;
							}
							setSkipUpdate(mNovel, "need age auth");
						} else if (TextUtils.isEmpty(html)) {
							// 応答なし
							setSkipUpdate(mNovel, "http get no response");
						} else {
							// パースして更新
							if (!mNovel.isNoSearchResult()) {
								// doChanged is set here even when the API is unsupported, since
								// the status write has already happened.
								updateNovelStatus(mNovel, "3", "7");
								doChanged = true;
							}
							if (!supportsApi) {
								// API 非サポートのためステータスのみ更新
								setSkipUpdate(mNovel, "can't update when api is disabled");
								// With the API off only the status is kept; the page is not
								// parsed.
								continue;
							}
							setCurrentNovel(mNovel.getTitle());
							// A ParseException from here ends the whole loop; it is caught after
							// the putModification step, so nothing collected so far is sent.
							NovelInfoParser.parse(htmlBean, html);
							// Stamps the parsed bean with this pass's JST time as its batch
							// datetime before saving.
							htmlBean.setBatchDatetime(current);

							updateNovel(mNovel, htmlBean);
							if (!deleted) {
								// Reported when there is no API record or the API's updated time
								// differs from the stored revision datetime.
								if (m == null || !mDateParser.equals(updated, mNovel.getRevisionUpdateDatetime())) {
									updatedNovels.add(modificationFromNovel(htmlBean));
									doChanged = true;
								}
							}
						}
					}
				}
			}
			if (supportsApi && updatedNovels.size() > 0) {
				try {
					// Failures here are swallowed, so stored updates stand even if the report
					// fails.
					mNovelRepository.putModification(updatedNovels);
				} catch (RuntimeException | Error e) {
					// blocking error
				}
			}
		} catch (ParseException e) {
			CommonUtil.log(this, "unknown info format: " + mNovel, e);
		}

		return doChanged;
	}

	/**
	 * [update] 指定した小説を更新する。
	 * @param apiType Api タイプ
	 * @param listBeans 小説コード
	 * @param novels Json ⇔ 小説コードの Map オブジェクト
	 * @param workMode 更新モード（新規ﾁｪｯｸかどうか）
	 * @throws IOException IO エラー
	 * @throws InterruptedException 中断された
	 * @throws ParseException 解析エラー
	 * @throws JSONException 処理中にエラーが発生した
	 */
	private void checkAndUpdate(String apiType, List<String> listBeans, Map<String, JSONObject> novels, ServiceItem.WorkMode workMode) throws IOException, InterruptedException, ParseException, JSONException {
		List<String> refresh = new ArrayList<>();
		ListBean bean = new ListBean();

		boolean supportsApi = RemoteConfigUtil.getBoolean(R.string.config_support_search_exclusion_items);
		for (String ncode : listBeans) {
			// Cancellation is checked once per novel, so a stop takes effect between novels.
			checkCancelAndInterrupt();

			boolean loaded = loadNovel(ncode, mNovel, mNovelAccessor);
			if (!loaded) {
				// DB に無い小説
				setSkipUpdate(ncode, "no data in database");
				continue;
			}
			// Novels that use the archive are not updated from the API.
			if (mNovel.useArchive()) {
				// 書庫利用小説はスルー
				setSkipUpdate(mNovel, "because of archived");
				continue;
			}

			setCurrentNovel(mNovel.getTitle());
			JSONObject json = novels.get(ncode);
			if (json == null) {
				// 何らかの理由で未取得
				if (mNovel.isDeleted()) {
					// 削除済み小説
					setSkipUpdate(mNovel, "deleted");
					continue;
				}
				// A novel that was previously not found cannot be rechecked when the
				// search-exclusion API is off.
				if (mNovel.isNoSearchResult() && !supportsApi) {
					// 以前不在で現在 API からは取得できないのでスキップ
					setSkipUpdate(mNovel, "excluded from search item are not supported");
					continue;
				}
				// API から取得できない小説は後でチェックする
				refresh.add(ncode);
				publishProgressWrapper(2);
				continue;
			}
			// The API bean is reused for every novel, so its state is cleared before each fill.
			bean.clearUncertainties();
			NarouApiManager.updateListBean(bean, json, apiType);
			// データベースに必要な情報をパッチ
			patchDatabase(mNovel, bean);
			if (isNeedUpdate(mNovel, bean)) {
				// A novel that receives fresh API data has its lock flag reset to "0" in the saved
				// row.
				bean.setLockFlg("0");
				updateNovel(mNovel, bean);
			} else {
				// 検索結果なしの状態を解除
				if (mNovel.isNoSearchResult()) {
					updateNovelStatus(mNovel, "0", "0");
				}
				setSkipUpdate(mNovel, "not updated");
			}
		}

		// Called even when refresh is empty; the work mode goes along with the queued codes.
		UpdateQueueUtil.enqueueForNotFound(workMode, refresh);
	}

	/**
	 * [checkAndUpdate] 小説情報を更新する。
	 * @param oldBean 既存の小説情報
	 * @param newBean 更新する小説情報
	 * @throws IOException IO エラー
	 * @throws InterruptedException 中断された
	 * @throws ParseException 解析エラー
	 */
	private void updateNovel(ListBean oldBean, ListBean newBean) throws IOException, InterruptedException, ParseException {
		// Copies from oldBean before the comparisons below run.
		newBean.copyUncertaintiesFrom(oldBean);
		int allNo = newBean.getAllNo();
		// Example: with nowNo 12 and a new allNo of 10, nowNo becomes 10, scroll position 100 and
		// scroll index 0.
		if (allNo < oldBean.getNowNo()) {
			// 全話数が減った時は、現在話を最終話に合わせる。
			newBean.setNowNo(allNo);
			newBean.setScrollPosition(100);
			newBean.setScrollIndex(0);
		}
		if (!newBean.getStory().equals(oldBean.getStory())) {
			newBean.setStoryUpdated("1");
		}
		// A keyword change also triggers the full-text index update in doUpdateNovel.
		boolean updateFts = !newBean.getKeyword().equals(oldBean.getKeyword());
		if (updateFts) {
			newBean.setKeywordUpdated("1");
		}
		mWorkValues.clear();
		if (TextUtils.isEmpty(oldBean.getDcode())) {
			// The dcode is derived from the ncode only when none is stored; the value goes to both
			// oldBean and the pending write.
			String dcode = String.valueOf(ApiUtil.ncodeToInt(newBean.getNcode()));
			oldBean.setDcode(dcode);
			mWorkValues.put("dcode", dcode);
		}
		String userId = newBean.getUserId();
		if (!TextUtils.isEmpty(userId) && !userId.equals(oldBean.getUserId())) {
			oldBean.setUserId(newBean.getUserId());
			mWorkValues.put("user_id", newBean.getUserId());
		}
		// One partial write covers dcode and user_id, and only when at least one of them changed.
		if (mWorkValues.size() > 0) {
			mNovelRepository.updateWithoutNotify(oldBean.getNcode(), mWorkValues);
		}
		publishProgressWrapper(1);
		// May fetch the novel's page and change the user id or status on newBean before the full
		// save.
		updateByIndex(oldBean, newBean);
		if (!newBean.getUpdateDatetime().equals(oldBean.getUpdateDatetime())) {
			// Status flag "1" is set when the update datetime changed; this can replace a status
			// that updateByIndex just wrote.
			newBean.setStatusFlg("1");
		}
		doUpdateNovel(newBean, updateFts);
	}

	/**
	 * [update] 小説ステータスを更新する。
	 * @param bean 更新する小説
	 * @param lock_flg ロックフラグ
	 * @param status_flg ステータスフラグ
	 */
	private void updateNovelStatus(ListBean bean, String lock_flg, String status_flg) {
		// Example: a bean already at "0" and "0" gets no database write when asked for "0" and
		// "0".
		if (!lock_flg.equals(bean.getLockFlg()) || !status_flg.equals(bean.getStatusFlg())) {
			bean.setLockFlg(lock_flg);
			bean.setStatusFlg(status_flg);
			mWorkValues.clear();
			mWorkValues.put("lock_flg", bean.getLockFlg());
			mWorkValues.put("status_flg", bean.getStatusFlg());
			mNovelRepository.updateWithoutNotify(bean.getNcode(), mWorkValues);
		}
	}

	/**
	 * [update] 小説情報を読み込む。
	 * @param ncode 小説コード
	 * @param bean 読み込んだデータ
	 * @param accessor アクセッサ
	 * @return true : 読み込み成功
	 */
	private boolean loadNovel(String ncode, ListBean bean, ListBean.Accessor accessor) {
		Cursor cursor = null;
		try {
			cursor = mNovelRepository.getCursor(ncode);
			if (cursor == null || !cursor.moveToFirst()) {
				return false;
			}
			bean.update(cursor, accessor.update(cursor), false);
			return true;
		} finally {
			// Closed in finally, so the early return on an empty cursor also releases it.
			SqlUtility.close(cursor);
		}
	}

	/**
	 * 小説更新の要否を判別する。
	 * @param oldBean 既存の小説情報
	 * @param newBean 更新候補の小説情報
	 * @return true の場合、小説を更新する必要がある。
	 */
	private boolean isNeedUpdate(ListBean oldBean, ListBean newBean) {
		// Example: stored batch time differs from the API's, or the stored user id is empty, so
		// the row is rewritten.
		if (!newBean.getBatchDatetime().equals(oldBean.getBatchDatetime())) {
			return true;
		}
		if ("".equals(oldBean.getUserId())) {
			return true;
		}
		return false;
	}

	/**
	 * [update] スキップした更新情報を処理する。
	 * ※ 小説名が取れない場合は主にこちらが使用される。
	 *
	 * @param number 小説コードと小説名のペアもしくは小説コード
	 * @param reason スキップ理由
	 */
	private void setSkipUpdate(String number, String reason) {
		// Every skip advances progress by 2.
		publishProgressWrapper(2);
	}

	/**
	 * [update] スキップした更新情報を処理する。
	 *
	 * @param bean スキップした小説
	 * @param reason スキップ理由
	 */
	private void setSkipUpdate(ListBean bean, String reason) {
		// The progress label combines the code and title, separated by a colon.
		setSkipUpdate(bean.getNcode() + ":" + bean.getTitle(), reason);
	}

	/**
	 * [checkAndUpdate] インデックスのページより、小説情報を更新する。
	 * @param bean 現在の情報
	 * @param updated 更新情報
	 * @throws IOException IO エラー
	 * @throws InterruptedException 中断された
	 * @throws ParseException 解析エラー
	 */
	private void updateByIndex(ListBean bean, ListBean updated) throws IOException, InterruptedException, ParseException {
		String ncode = bean.getNcode();
		// Suggestions are skipped for short works, for divisions the settings exclude, and when
		// the update datetime did not change.
		boolean noNeedSuggest = updated.isShort() || !isNeedToAddSuggest(updated.getDiv()) || updated.getUpdateDatetime().equals(bean.getUpdateDatetime());
		String suggestUpdatedAt = mDetailRepo.suggestionUpdatedAt(ncode);
		// Outdated when no suggestion date is stored, or when isAltB holds for the stored date and
		// the 30-day cutoff.
		boolean outdated = TextUtils.isEmpty(suggestUpdatedAt) || StringUtil.isAltB(suggestUpdatedAt, mSuggestionExpireDate);
		// Example: a known user id and suggestions stamped within the cutoff means no page fetch;
		// a novel with an empty user id is always fetched.
		boolean noNeedUpdate = !TextUtils.isEmpty(bean.getUserId()) && (!outdated || noNeedSuggest);
		if (noNeedUpdate) {
			// 作者 ID があり、おすすめ小説の更新も不要な場合は見ない。
			setSkipUpdate(mNovel, "no need to update by index");
			return;
		}
		NovelHtmlObject nho = getHtml(updated);
		if (nho == null) {
			// A failed or empty fetch publishes no progress for this step.
			return;
		}
		if (nho.needAgeAuth) {
			updateNovelStatus(updated, "4", "8");
		} else {
			if (!nho.getUserId().equals(updated.getUserId())) {
				mWorkValues.clear();
				mWorkValues.put("user_id", nho.getUserId());
				updated.setUserId(nho.getUserId());
				mNovelRepository.updateWithoutNotify(ncode, mWorkValues);
			}
			// おすすめ小説登録
			if (!noNeedSuggest) {
				Map<String, List<String>> lnarou = nho.getSuggestNovelList();
				// Saves the suggestions and stamps today's date, so this novel counts as current
				// until it falls behind the cutoff.
				mSuggestRepository.put(ncode, lnarou, DateUtil.getDateString());
				mDetailRepo.suggestionUpdatedAt(ncode, DateUtil.getDateString());
			}
		}
		publishProgressWrapper(1);
	}

	/**
	 * [update] 小説情報を DB に保存する。
	 * @param bean 小説の情報
	 * @param updateFts true の場合、Fts レコードを更新する。
	 */
	private void doUpdateNovel(ListBean bean, boolean updateFts) {
		mNovelRepository.updateWithoutNotify(bean, false);
		if (updateFts) {
			// The full-text index is rewritten only when keywords changed.
			mNovelRepository.updateFts(bean);
		}
	}

	/**
	 * [update] データベースに情報を補填する。
	 * @param beanToPatch パッチを当てるリストビーン
	 * @param patcher パッチ（Api の結果を格納したビーン）
	 */
	private void patchDatabase(ListBean beanToPatch, ListBean patcher) {
		boolean update = false;
		// Genre 0 is treated as unset, and story and keyword are filled from the API bean along
		// with it.
		if (beanToPatch.getGenre() == 0) {
			beanToPatch.setGenre(patcher.getGenre());
			beanToPatch.setStory(patcher.getStory());
			beanToPatch.setKeyword(patcher.getKeyword());
			update = true;
		}
		String type = patcher.getNovelType();
		if (!StringUtil.equals(beanToPatch.getNovelType(), type)) {
			beanToPatch.setNovelType(type);
			update = true;
		}
		// Fills the revision datetime from the API batch time only when none is stored.
		if (TextUtils.isEmpty(beanToPatch.getRevisionUpdateDatetime())) {
			// 改稿日時が未設定の場合は Api の取得日時で補う。
			beanToPatch.setRevisionUpdateDatetime(patcher.getBatchDatetime());
			update = true;
		}
		if (beanToPatch.isNoSearchResult()) {
			// The status write happens at once, separately from the full write below.
			updateNovelStatus(beanToPatch, "0", "0");
			beanToPatch.setNoSearchResult(false);
		}
		if (update) {
			// The full row is rewritten only when one of the fields above changed.
			mNovelRepository.updateWithoutNotify(beanToPatch, false);
		}
	}

	/**
	 * [getHtml] HttpGet オブジェクトを取得する。
	 * @param novel 小説
	 * @return 初期化済のオブジェクト
	 */
	private HttpGet getHttpGet(ListBean novel) {
		// Reset before every request, and the cookie is set or cleared each time, so the age
		// cookie from one novel is not left on for the next.
		mHttpGet.reset("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36");
		// 18禁ならば年齢を通過しておく
		if (ApiUtil.isNovel18ByApiType(novel.getApiType())) {
			mHttpGet.setCookieString("over18=yes;");
		} else {
			mHttpGet.setCookieString(null);
		}
		return mHttpGet;
	}

	/**
	 * Web から HTML ソースを取得する。
	 * @param novel 小説
	 * @return HTML オブジェクト。取得できない場合は null。
	 * @throws IOException IO エラー
	 * @throws InterruptedException 中断された
	 * @throws ParseException 解析エラー
	 */
	private NovelHtmlObject getHtml(ListBean novel) throws IOException, InterruptedException, ParseException {
		String url = novel.getUrl();
		HttpGet http = getHttpGet(novel);
		// Fetches getUrl(), the index page, not the info URL used by the not-found pass.
		String html = http.get(url);
		// Returns null when the response was unsuccessful or the body is empty.
		return http.isSuccessful() && !TextUtils.isEmpty(html)
				? new NovelHtmlObject(novel, html, http.getActualUrl())
				: null;
	}

	/**
	 * おすすめ小説登録を必要とする小説か判定する。
	 * @param novelDiv 小説の種別
	 * @return true の場合、おすすめ小説登録を行う
	 */
	private boolean isNeedToAddSuggest(String novelDiv) {
		// Any division other than "0" needs the over-18 setting plus the matching per-division
		// setting; an unknown value gives false.
		if ("0".equals(novelDiv)) {
			// 全年齢
			return true;
		} else {
			// フィルタリング
			if (!mGs.isAgeVerificationOver18()) {
				return false;
			}
			if (("1".equals(novelDiv) && mGs.isAgeVerificationShowNocturne())
					|| ("2".equals(novelDiv) && mGs.isAgeVerificationShowMoonlight())
					|| ("3".equals(novelDiv) && mGs.isAgeVerificationShowMidnight())) {
				return true;
			}
			return false;
		}
	}

	private Modification modificationFromNovel(ListBean bean) {
		// The state is STATE_DELETED only when the bean reports itself deleted; otherwise it is
		// STATE_NORMAL.
		return Modification.newBuilder()
				.setNCode(bean.getNcode())
				.setSite(bean.getDiv())
				.setState(bean.isDeleted() ? STATE_DELETED : STATE_NORMAL)
				.setUpdatedAt(bean.getUpdateDatetime())
				.build();
	}

	/**
	 * 作業中のキャンセルと中断を識別し、中断時には例外を発生させる。
	 * @throws InterruptedException キャンセルされたか、中断された。
	 */
	private void checkCancelAndInterrupt() throws InterruptedException {
		// Cancel is checked first, so when both flags are set the message is "cancelled".
		if (isCancelled()) {
			throw new InterruptedException("cancelled");
		}
		if (isInterrupted()) {
			throw new InterruptedException("interrupted");
		}
	}

	/**
	 * 現在の作業を中断する。
	 */
	public void interrupt() {
		// The flag is set before the HTTP cancel, so the worker sees it when the aborted request
		// throws.
		mInterrupted.set(true);
		// The lock keeps doUpdate from clearing the client between the null check and cancel().
		synchronized(this) {
			if (mHttpGet != null) {
				mHttpGet.cancel();
			}
		}
	}

	private boolean isInterrupted() {
		return mInterrupted.get();
	}

	/**
	 * 現在の作業をキャンセルする。
	 */
	public void cancel() {
		mCancelled.set(true);
		synchronized(this) {
			if (mHttpGet != null) {
				mHttpGet.cancel();
			}
		}
	}

	private boolean isCancelled() {
		return mCancelled.get();
	}

	/**
	 * [update] ウォッチリストを必要に応じて更新する。
	 * @throws IOException IOエラー
	 * @throws InterruptedException 中断された
	 */
	private void updateWatchList() throws IOException, InterruptedException {
		WatchListRepository repository = RepositoryModule.provideWatchList();
		// Runs at most once per JST calendar day.
		if (!needUpdateWatchList(RepositoryModule.provideWatchList().lastUpdatedAt())) {
			return;
		}
		setCurrentTask(R.string.update_task_checking_watch);
		WatchListManager manager = new WatchListManager(mContext, mHttpGet);
		manager.update();
		// Stamped only after manager.update() returns; an exception skips the stamp, so the next
		// run tries again.
		repository.lastUpdatedAt(DateUtil.jstInstance().getTimeInMillis());
	}

	private boolean needUpdateWatchList(long lastUpdated) {
		Calendar calendar = DateUtil.jstInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		// The same JST calendar reads both times. Example: last run yesterday at 23:50 and now
		// 00:10, so the date differs and an update runs.
		calendar.setTimeInMillis(lastUpdated);
		int yearLast = calendar.get(Calendar.YEAR);
		int monthLast = calendar.get(Calendar.MONTH);
		int dayLast = calendar.get(Calendar.DATE);

		return yearLast != year || monthLast != month || dayLast != day;
	}

	/**
	 * [update] ランキング情報を更新する
	 * @throws InterruptedException 中断された
	 */
	private void updateRanking() throws InterruptedException {
		try {
			RepositoryModule.provideRankingCache().update(() -> {
				// Hands the run's shared client to the ranking cache, so cancel() can abort its
				// requests.
				return mHttpGet;
			});
		} catch (IOException|JSONException ex) {
			// IO and JSON errors are logged and not rethrown, so the ranking mode still reports
			// success.
			CommonUtil.log(this, "update ranking error: " + mHttpGet.getActualUrl(), ex);
		}
	}

	public long getNewCount() {
		return mNewCount;
	}

	public long getUpdateCount() {
		return mUpdateCount;
	}
}
