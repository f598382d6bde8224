/*
 * Stores and reads the app's settings through one shared GS instance that wraps two
 * SharedPreferences stores: a private one (pri) for internal state such as IDs, timestamps and
 * positions, and a public one (pub) for user-facing options. Both stores are opened through a
 * PreferenceProvider, which upgrades a store when its recorded schema version differs from the
 * latest. When the private-first-run flag is set, pub is then seeded from pri. Each getter turns a
 * string-resource key into the stored value, falling back to a bool, integer or string resource or
 * a literal default. Each setter writes asynchronously with apply(). The class also picks storage
 * directories and clears WebView data.
 */
package com.ralvevo.naroureader.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceDataStore;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.enums.ActionButtonType;
import com.ralvevo.naroureader.enums.AutoShioriType;
import com.ralvevo.naroureader.enums.CheckMode;
import com.ralvevo.naroureader.enums.ListType;
import com.ralvevo.naroureader.enums.NovelOpenMode;
import com.ralvevo.naroureader.enums.ScrollOnVolumeKeyMode;
import com.ralvevo.naroureader.enums.ViewMode;
import com.ralvevo.naroureader.utils.CookieUtil;
import com.ralvevo.verticaltextview.VerticalTextLayout;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one instance per process, created lazily by init. The constructor is private, so gs(...)
 * is the only way to get an instance.
 */
public class GS {
  /**
   * Values returned by getAdType. Unset is treated as AD_TYPE_BANNER.
   */
  public static final int AD_TYPE_BANNER = 0;
  public static final int AD_TYPE_INTERSTITIAL = 1;
  /**
   * Default returned by getViewerActionButtonActions when nothing is stored under its key.
   */
  public static final String VIEWER_ACTION_BUTTON_ACTIONS_DEF = "45128";
  /**
   * Key written into each store by PreferenceProvider to record its schema version. A store that
   * has never been versioned reads it as 0.
   */
  private static final String KEY_VERSION = "KEY_VERSION";
  /**
   * Fallback colors for the "customized custom" viewer colors, used when the stored value is null
   * or empty.
   */
  private static final String VIEWER_BG_COLOR_DEF = "#222222";
  private static final String VIEWER_TEXT_COLOR_DEF = "#cccccc";
  /**
   * Guards both the creation of the singleton and every ensurePreferences call. init already holds
   * this lock when the constructor calls ensurePreferences. That nested entry works because Java
   * monitors are reentrant.
   */
  private static final Object LOCK = new Object();
  /**
   * Static flags shared by every caller and read through isPublicFirstRun and isPrivateFirstRun.
   * The constructor checks the private flag to decide whether to run the migration.
   */
  static AtomicBoolean sIsPublicFirstRun = new AtomicBoolean();
  static AtomicBoolean sIsPrivateFirstRun = new AtomicBoolean();
  private static GS sInstance;
  /**
   * Always the application context, because init passes getApplicationContext() to the
   * constructor.
   */
  private final Context context;
  /**
   * Private store for internal bookkeeping values.
   */
  private final SharedPreferences pri;
  /**
   * Public store for options the user can change.
   */
  private final SharedPreferences pub;

  /**
   * Idempotent. After the first call, this only takes the lock and sees a non-null instance. It
   * stores the application context rather than the caller's, so the long-lived singleton does not
   * keep an Activity alive.
   */
  public static void init(Context context) {
    synchronized (LOCK) {
      if (sInstance == null) {
        sInstance = new GS(context.getApplicationContext());
      }
    }
  }

  /**
   * Calls init every time, so the first gs call from any entry point also creates the instance.
   */
  public static GS gs(Context context) {
    init(context);
    return sInstance;
  }

  /**
   * Same as gs(Context), using the context supplied by RootModule.
   */
  public static GS gs() {
    return gs(RootModule.getContext());
  }

  public boolean isPublicFirstRun() {
    return sIsPublicFirstRun.get();
  }

  public boolean isPrivateFirstRun() {
    return sIsPrivateFirstRun.get();
  }

  /**
   * Clears both first-run flags together, so later reads of either return false.
   */
  public void resetFirstRun() {
    sIsPublicFirstRun.set(false);
    sIsPrivateFirstRun.set(false);
  }

  /**
   * Opens pri first, then pub, and only then checks the private flag, so migrate receives both
   * opened stores. Any provider upgrade has already been applied to each store before it is used.
   */
  private GS(Context context) {
    this.context = context;

    pri = new PrivatePreferences().ensurePreferences(context);

    PublicPreferences pubProvider = new PublicPreferences();
    pub = pubProvider.ensurePreferences(context);

    if (sIsPrivateFirstRun.get()) pubProvider.migrate(pri, pub);
  }

  /**
   * Returns a new wrapper around pri on each call, so a preference screen can read and write the
   * private store. Only string values are supported, as GSDataStore explains.
   */
  public PreferenceDataStore privateDataStore() {
    return new GSDataStore(pri);
  }

  /**
   * Resolves a string resource, optionally formatted. Every key passed to the helpers below goes
   * through this.
   */
  private String getResString(int resId, Object... formatArgs) {
    return context.getString(resId, formatArgs);
  }

  private boolean getResBoolean(int resId) {
    return context.getResources().getBoolean(resId);
  }

  private int getResInt(int resId) {
    return context.getResources().getInteger(resId);
  }

  /**
   * apply() updates the in-memory map at once and writes to disk in the background, so a getter
   * called right afterwards already sees the new value.
   */
  private void setString(SharedPreferences pref, int prefKeyId, String value) {
    SharedPreferences.Editor editor = pref.edit();
    editor.putString(getResString(prefKeyId), value);
    editor.apply();
  }

  /**
   * Default given as a string resource id, resolved before lookup.
   */
  public String getString(SharedPreferences pref, int prefKeyId, int prefDefaultId) {
    return getString(pref, prefKeyId, getResString(prefDefaultId));
  }

  /**
   * A null default lets callers tell "never set" apart from any stored string.
   */
  public String getString(SharedPreferences pref, int prefKeyId, String prefDefault) {
    return pref.getString(getResString(prefKeyId), prefDefault);
  }

  private void setBoolean(SharedPreferences pref, int prefKeyId, boolean value) {
    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean(getResString(prefKeyId), value);
    editor.apply();
  }

  /**
   * The default is read from a bool resource on every call, so changing the resource changes the
   * effective value only for keys that were never written.
   */
  private boolean getBoolean(SharedPreferences pref, int prefKeyId, int prefDefaultId) {
    return pref.getBoolean(getResString(prefKeyId), getResBoolean(prefDefaultId));
  }

  private void setInt(SharedPreferences pref, int prefKeyId, int value) {
    SharedPreferences.Editor editor = pref.edit();
    editor.putInt(getResString(prefKeyId), value);
    editor.apply();
  }

  /**
   * The default is read from an integer resource.
   */
  private int getInt(SharedPreferences pref, int prefKeyId, int prefDefaultId) {
    return pref.getInt(getResString(prefKeyId), getResInt(prefDefaultId));
  }

  /**
   * Takes a key string that is already resolved, and uses the third argument as the default value
   * itself, not as a resource id. For example, getLastNaviSelection passes ListType.Novel.id, and
   * the control pad getters pass 0.
   */
  private int getInt(SharedPreferences pref, String key, int prefDefaultId) {
    return pref.getInt(key, prefDefaultId);
  }

  private void setLong(SharedPreferences pref, int prefKeyId, long value) {
    SharedPreferences.Editor editor = pref.edit();
    editor.putLong(getResString(prefKeyId), value);
    editor.apply();
  }

  /**
   * The default is a literal long. Timestamp getters pass 0, meaning "never".
   */
  private long getLong(SharedPreferences pref, int prefKeyId, long prefDefault) {
    return pref.getLong(getResString(prefKeyId), prefDefault);
  }

  /**
   * Returns "unknown" when no ID has been stored.
   */
  public String getUserID() {
    return getUserID("unknown");
  }

  public String getUserID(String prefDefault) {
    // Reads with a null default, so an unset ID can be replaced by the caller's own fallback.
    String userID = getString(pri, R.string.pref_key_general_user_id, null);
    return userID != null ? userID : prefDefault;
  }

  public void setUserID(String userID) {
    setString(pri, R.string.pref_key_general_user_id, userID);
  }

  /**
   * Getter and setter share the name and differ only by arity. The stored version lives in pri.
   */
  public int appVersion() {
    return getInt(pri, R.string.pref_key_general_app_version, R.integer.pref_key_general_app_version_default);
  }

  public void appVersion(int value) {
    setInt(pri, R.string.pref_key_general_app_version, value);
  }

  /**
   * Whether the settings screen is grouped by category, kept in pub.
   */
  public boolean isShowPreferenceByCategory() {
    return getBoolean(pub, R.string.pref_key_show_by_category, R.bool.pref_show_by_category_default);
  }

  public void setShowPreferenceByCategory(boolean val) {
    setBoolean(pub, R.string.pref_key_show_by_category, val);
  }

  /**
   * Adds 7 calendar days to the last run and checks whether now is later. With nothing stored, the
   * base is the epoch, so this returns true. If the last run was at 10:00 on a Monday, this
   * becomes true only after 10:00 the next Monday. Because Calendar works in local time, a
   * daylight-saving change can make the gap differ from exactly 168 hours.
   */
  public boolean needWeeklyBatch() {
    long lastWeeklyBatchDateMs = getLong(pri, R.string.pref_key_general_weekly_batch_date, 0);

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(lastWeeklyBatchDateMs);
    calendar.add(Calendar.DAY_OF_MONTH, 7);
    Calendar next = Calendar.getInstance();
    return next.after(calendar);
  }

  /**
   * Records the current time as the last weekly run. needWeeklyBatch then returns false for the
   * next 7 days.
   */
  public void setWeeklyBatchDate() {
    Calendar calendar = Calendar.getInstance();
    setLong(pri, R.string.pref_key_general_weekly_batch_date, calendar.getTimeInMillis());
  }

  /**
   * Returns null until a theme has been stored, either by isDarkTheme or by setDarkTheme.
   */
  public String getThemeRaw() {
    return getString(pub, R.string.pref_key_general_theme, null);
  }

  /**
   * The first read persists the resource default, so later calls and getThemeRaw see a concrete
   * value. Only "0" means dark; setDarkTheme writes "2" for light, and any other non-"0" string
   * also counts as light.
   */
  public boolean isDarkTheme() {
    String raw = getThemeRaw();

    if (raw == null) {
      raw = getResString(R.string.pref_theme_default_value);
      setString(pub, R.string.pref_key_general_theme, raw);
    }

    return "0".equals(raw);
  }

  private void setDarkTheme(boolean val) {
    setString(pub, R.string.pref_key_general_theme, val ? "0" : "2");
  }

  /**
   * Maps the dark flag to one of the two app styles. Color lookups that take a style compare
   * against AppTheme_Dark.
   */
  public int getTheme() {
    if (isDarkTheme()) {
      return R.style.AppTheme_Dark;
    } else {
      return R.style.AppTheme_Light;
    }
  }

  /**
   * Reads the current value, and in doing so persists the default if unset, then writes the
   * opposite: "0" becomes "2", and "2" or any other value becomes "0".
   */
  public void switchTheme() {
    setDarkTheme(!isDarkTheme());
  }

  /**
   * The stored string must be the exact name of a Colors.Theme constant. Enum.valueOf throws
   * IllegalArgumentException for any other non-null string. Null returns the given default.
   */
  private Colors.Theme getThemeColorFromKey(int key, Colors.Theme defaultValue) {
    String raw = getString(pub, key, null);
    if (raw == null) return defaultValue;
    return Colors.Theme.valueOf(raw);
  }

  public Colors.Theme getThemeColorPrimary() {
    // The default primary color depends on the current theme: Black when dark, Indigo otherwise.
    return getThemeColorFromKey(R.string.pref_key_general_theme_color_primary, isDarkTheme() ? Colors.Theme.Black : Colors.Theme.Indigo);
  }

  public Colors.Theme getThemeColorAccent() {
    return getThemeColorFromKey(R.string.pref_key_general_theme_color_accent, Colors.Theme.Orange);
  }

  /**
   * Per-style variant. Any style other than AppTheme_Dark reads the light keys.
   */
  public Colors.Theme getThemeColorPrimary(int style) {
    if (style == R.style.AppTheme_Dark) {
      return getThemeColorFromKey(R.string.pref_key_general_theme_dark_color_primary, Colors.Theme.Black);
    } else {
      return getThemeColorFromKey(R.string.pref_key_general_theme_light_color_primary, Colors.Theme.Indigo);
    }
  }

  /**
   * The accent default is Orange for both styles. Only the key differs.
   */
  public Colors.Theme getThemeColorAccent(int style) {
    if (style == R.style.AppTheme_Dark) {
      return getThemeColorFromKey(R.string.pref_key_general_theme_dark_color_accent, Colors.Theme.Orange);
    } else {
      return getThemeColorFromKey(R.string.pref_key_general_theme_light_color_accent, Colors.Theme.Orange);
    }
  }

  public boolean isUseColoredNavigationBar() {
    return getBoolean(pub, R.string.pref_key_general_use_colored_navigation_bar,
        R.bool.pref_general_use_colored_navigation_bar_default_value);
  }

  /**
   * Overloaded getter and setter kept in pri. It reads 0 until first set.
   */
  public long sessionCreatedAt() {
    return getLong(pri, R.string.pref_key_general_session_created_at, 0L);
  }

  public void sessionCreatedAt(long unixMillis) {
    setLong(pri, R.string.pref_key_general_session_created_at, unixMillis);
  }

  public long getLastUpdateTime() {
    // 最終アップデート日時
    return getLong(pri, R.string.pref_key_general_last_update, 0L);
  }

  /**
   * Stored in pri as a raw long supplied by the caller.
   */
  public void setLastUpdateTime(long updateTime) {
    setLong(pri, R.string.pref_key_general_last_update, updateTime);
  }

  public ListType getLastNaviSelection() {
    // Uses the raw-key getInt, so the default is the Novel list's id itself. That integer is
    // converted back to a ListType by fromInt.
    return ListType.fromInt(getInt(pri, getResString(R.string.pref_key_general_last_navi_selection), ListType.Novel.id));
  }

  public void setLastNaviSelection(ListType listType) {
    // Persists the ListType's numeric id, which getLastNaviSelection reads back.
    setInt(pri, R.string.pref_key_general_last_navi_selection, listType.id);
  }

  /**
   * Boolean switches below all read pub, with defaults from bool resources.
   */
  public boolean isAutoLock() {
    return getBoolean(pub, R.string.pref_key_general_auto_lock, R.bool.pref_general_auto_lock_default_value);
  }

  public boolean needNotifyUpdate() {
    return getBoolean(pub, R.string.pref_key_general_notify_update, R.bool.pref_general_notify_update_default_value);
  }

  public boolean needReNotifyProblematic() {
    return getBoolean(pub, R.string.pref_key_general_re_notify_problematic, R.bool.pref_general_re_notify_problematic_default_value);
  }

  public boolean needNotifyNewPosts() {
    return getBoolean(pub, R.string.pref_key_general_notify_new_posts, R.bool.pref_general_notify_new_posts_default_value);
  }

  /**
   * The last chosen filter for each list, read from pub. Each returns 0 when never set.
   */
  public long getLastSelectionFilterNovel() {
    return getLong(pub, R.string.pref_key_general_last_selection_filter_novel, 0L);
  }

  public long getLastSelectionFilterWriter() {
    return getLong(pub, R.string.pref_key_general_last_selection_filter_writer, 0L);
  }

  public long getLastSelectionFilterByWriter() {
    return getLong(pub, R.string.pref_key_general_last_selection_filter_by_writer, 0L);
  }

  public CheckMode getHowToCheckUpdate() {
    // The stored string, or the resource default, is converted by CheckMode.fromString.
    return CheckMode.fromString(getString(pub, R.string.pref_key_general_how_to_check_update, getResString(R.string.pref_general_how_to_check_update_default_value)));
  }

  public int getCheckUpdateInterval() {
    // The interval is kept as a string. Both null and "" fall back to the resource default, which
    // must also be numeric. Integer.parseInt throws NumberFormatException for any non-numeric
    // stored text.
    String time = getString(pub, R.string.pref_key_general_check_update_interval, null);
    if (TextUtils.isEmpty(time)) {
      time = getResString(R.string.pref_general_check_update_interval_default_value);
    }
    return Integer.parseInt(time);
  }

  public boolean isCheckUpdateOnlyWifi() {
    return getBoolean(pub, R.string.pref_key_general_check_update_only_wifi, R.bool.pref_general_check_update_only_wifi_default_value);
  }

  public File getAutoBackupDir() {
    // The directory sits under getRootDir, so it moves with the root choice. mkdir creates only
    // one level, its result is not checked, and the File is returned either way.
    File dir = new File(getRootDir(), getResString(R.string.directory_name_autobackup));
    if (!dir.exists()) {
      dir.mkdir();
    }
    return dir;
  }

  /**
   * The number of auto-backup files to keep, from pub.
   */
  public int getAutoBackupFileCount() {
    return getInt(pub, R.string.pref_key_novel_data_auto_backup_file_count, R.integer.pref_novel_data_auto_backup_file_count_default);
  }

  public boolean isAutoBackupEnabled() {
    return getBoolean(pub, R.string.pref_key_novel_data_auto_backup, R.bool.pref_novel_data_auto_backup_default);
  }

  /**
   * Uses the stored root if it still exists and is writable. Otherwise it picks a new directory
   * from the external files dirs.
   */
  public File getRootDir() {
    String rootDir = getString(pri, R.string.pref_key_cache_dir, null);
    if (rootDir != null) {
      File file = new File(rootDir);
      if (file.exists() && file.canWrite()) {
        return file;
      }
    }

    File dir = getFirstRemovableFile(context, getAvailableDirs());
    // Persists the fallback only when nothing, or an empty string, was stored. If a saved path is
    // merely unwritable for now, for example on an unmounted card, the saved path is kept and the
    // fallback is returned without saving. Each later call checks again, and returns to the saved
    // path once it is writable.
    if (TextUtils.isEmpty(rootDir)) setRootDir(dir.getAbsolutePath());
    return dir;
  }

  private void setRootDir(String dir) {
    setString(pri, R.string.pref_key_cache_dir, dir);
  }

  /**
   * The array holds one app-specific directory per storage volume. An entry can be null when that
   * volume is unavailable, which getFirstRemovableFile skips.
   */
  public File[] getAvailableDirs() {
    return ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null);
  }

  // 取り外し可能な領域を優先し、なければ最初に見つかった領域、それもなければ内部のfilesディレクトリを返す
  private static File getFirstRemovableFile(Context context, File[] files) {
    // Example: for [primary, sdcard] where sdcard is removable, this returns sdcard. For [primary,
    // null], it returns primary. For [null], it returns the internal files dir.
    File firstFile = null;
    for (File file : files) {
      if (file == null) continue;
      // Remembers the first non-null entry as the fallback in case no volume is removable.
      if (firstFile == null) firstFile = file;
      if (Environment.isExternalStorageRemovable(file)) {
        return file;
      }
    }
    return firstFile != null ? firstFile : context.getFilesDir();
  }

  /**
   * Cache options below are all kept in pub. Integer defaults come from integer resources and
   * boolean defaults from bool resources.
   */
  public int getCachePreload() {
    return getInt(pub, R.string.pref_key_cache_preload, R.integer.pref_cache_preload_default);
  }

  public void setCachePreload(int val) {
    setInt(pub, R.string.pref_key_cache_preload, val);
  }

  public int getCacheSize() {
    return getInt(pub, R.string.pref_key_cache_size, R.integer.pref_cache_size_default);
  }

  public void setCacheSize(int val) {
    setInt(pub, R.string.pref_key_cache_size, val);
  }

  public boolean isCacheAutoComplete() {
    return getBoolean(pub, R.string.pref_key_cache_auto_complete, R.bool.pref_cache_auto_complete_default);
  }

  public void setCacheAutoComplete(boolean val) {
    setBoolean(pub, R.string.pref_key_cache_auto_complete, val);
  }

  public boolean isCacheAutoGet() {
    return getBoolean(pub, R.string.pref_key_cache_auto_get, R.bool.pref_cache_auto_get_default);
  }

  public void setCacheAutoGet(boolean val) {
    setBoolean(pub, R.string.pref_key_cache_auto_get, val);
  }

  public boolean isCacheAutoDelete() {
    return getBoolean(pub, R.string.pref_key_cache_auto_delete, R.bool.pref_cache_auto_delete_default);
  }

  public void setCacheAutoDelete(boolean val) {
    setBoolean(pub, R.string.pref_key_cache_auto_delete, val);
  }

  public boolean getCacheCompress() {
    return getBoolean(pub, R.string.pref_key_cache_compress, R.bool.pref_cache_compress_default);
  }

  /**
   * The viewer cookie string is kept in pri and is null until set.
   */
  public String getCookie() {
    return getString(pri, R.string.pref_key_viewer_cookie, null);
  }

  public void setCookie(String val) {
    setString(pri, R.string.pref_key_viewer_cookie, val);
  }

  public boolean isViewerShowWeb() {
    return getBoolean(pub, R.string.pref_key_viewer_show_web, R.bool.pref_viewer_show_web_default);
  }

  public void setViewerShowWeb(boolean show) {
    setBoolean(pub, R.string.pref_key_viewer_show_web, show);
  }

  /**
   * Viewer layout sizes are stored as plain ints in pub, with integer-resource defaults.
   */
  public int getViewerLineHeight() {
    return getInt(pub, R.string.pref_key_viewer_line_height, R.integer.pref_viewer_line_height_default);
  }

  public void setViewerLineHeight(int height) {
    setInt(pub, R.string.pref_key_viewer_line_height, height);
  }

  public int getViewerFontSize() {
    return getInt(pub, R.string.pref_key_viewer_font_size, R.integer.pref_viewer_font_size_default);
  }

  public void setViewerFontSize(int size) {
    setInt(pub, R.string.pref_key_viewer_font_size, size);
  }

  public int getViewerWebFontSize() {
    return getInt(pub, R.string.pref_key_viewer_web_font_size, R.integer.pref_viewer_web_font_size_default);
  }

  public void setViewerWebFontSize(int size) {
    setInt(pub, R.string.pref_key_viewer_web_font_size, size);
  }

  public int getViewerMargin() {
    return getInt(pub, R.string.pref_key_viewer_margin, R.integer.pref_viewer_margin_default);
  }

  public void setViewerMargin(int size) {
    setInt(pub, R.string.pref_key_viewer_margin, size);
  }

  /**
   * Chooses between the stored per-theme colors and the built-in Colors.Viewer defaults in
   * getViewerBackgroundColor and getViewerTextColor.
   */
  public boolean getViewerUseCustomColor() {
    return getBoolean(pub, R.string.pref_key_viewer_use_custom_color, R.bool.pref_viewer_use_custom_color_default);
  }

  public void setViewerUseCustomColor(boolean value) {
    setBoolean(pub, R.string.pref_key_viewer_use_custom_color, value);
  }

  /**
   * Per-theme "customized" background. Both null and empty fall back to VIEWER_BG_COLOR_DEF.
   */
  public String getViewerBackgroundCustomizedCustomColor(int style) {
    int styleKeyId = style == R.style.AppTheme_Dark ? R.string.pref_key_viewer_bg_dark_custom_color : R.string.pref_key_viewer_bg_light_custom_color;
    String colorStr = this.getString(this.pub, styleKeyId, null);
    return TextUtils.isEmpty(colorStr) ? VIEWER_BG_COLOR_DEF : colorStr;
  }

  public void setViewerBackgroundCustomizedCustomColor(int style, String color) {
    // Empty or null input is stored as the default, so this setter and its getter agree on what
    // "unset" means.
    if (TextUtils.isEmpty(color)) color = VIEWER_BG_COLOR_DEF;
    int styleKeyId = style == R.style.AppTheme_Dark ? R.string.pref_key_viewer_bg_dark_custom_color : R.string.pref_key_viewer_bg_light_custom_color;
    setString(this.pub, styleKeyId, color);
  }

  /**
   * Unlike the customized getter, only null falls back here. A stored empty string is returned
   * as-is.
   */
  public String getViewerBackgroundCustomColor(int style) {
    int styleKeyId = style == R.style.AppTheme_Dark ? R.string.pref_key_viewer_bg_dark_color : R.string.pref_key_viewer_bg_light_color;
    String colorStr = this.getString(this.pub, styleKeyId, null);
    return null == colorStr ? this.getViewerBackgroundDefaultColor(style) : colorStr;
  }

  private String getViewerBackgroundDefaultColor(int style) {
    return style == R.style.AppTheme_Dark ? Colors.Viewer.Black.getColor() : Colors.Viewer.White.getColor();
  }

  /**
   * Example: with custom colors off and the dark style, this returns Colors.Viewer.Black. With
   * custom colors on and nothing stored for dark, it also returns Black, through
   * getViewerBackgroundCustomColor.
   */
  public String getViewerBackgroundColor(int style) {
    return getViewerUseCustomColor() ? this.getViewerBackgroundCustomColor(style) : this.getViewerBackgroundDefaultColor(style);
  }

  /**
   * Stores the color string as given, with no defaulting, under the key chosen by style.
   */
  public void setViewerBackgroundColor(int style, String color) {
    int styleKeyId = style == R.style.AppTheme_Dark ? R.string.pref_key_viewer_bg_dark_color : R.string.pref_key_viewer_bg_light_color;
    this.setString(this.pub, styleKeyId, color);
  }

  /**
   * Same scheme as the background, using the text keys and VIEWER_TEXT_COLOR_DEF.
   */
  public String getViewerTextCustomizedCustomColor(int style) {
    int styleKeyId = style == R.style.AppTheme_Dark ? R.string.pref_key_viewer_text_dark_custom_color : R.string.pref_key_viewer_text_light_custom_color;
    String colorStr = this.getString(this.pub, styleKeyId, null);
    return TextUtils.isEmpty(colorStr) ? VIEWER_TEXT_COLOR_DEF : colorStr;
  }

  public void setViewerTextCustomizedCustomColor(int style, String color) {
    if (TextUtils.isEmpty(color)) color = VIEWER_TEXT_COLOR_DEF;
    int styleKeyId = style == R.style.AppTheme_Dark ? R.string.pref_key_viewer_text_dark_custom_color : R.string.pref_key_viewer_text_light_custom_color;
    this.setString(this.pub, styleKeyId, color);
  }

  public String getViewerTextCustomColor(int style) {
    int styleKeyId = style == R.style.AppTheme_Dark ? R.string.pref_key_viewer_text_dark_color : R.string.pref_key_viewer_text_light_color;
    String colorStr = this.getString(this.pub, styleKeyId, null);
    // Only null falls back to the style default: Gray for dark and Black otherwise.
    return null == colorStr ? this.getViewerTextDefaultColor(style) : colorStr;
  }

  private String getViewerTextDefaultColor(int style) {
    return style == R.style.AppTheme_Dark ? Colors.Viewer.Gray.getColor() : Colors.Viewer.Black.getColor();
  }

  /**
   * Picks the stored per-theme text color only when custom colors are enabled.
   */
  public String getViewerTextColor(int style) {
    return getViewerUseCustomColor() ? this.getViewerTextCustomColor(style) : this.getViewerTextDefaultColor(style);
  }

  public void setViewerTextColor(int style, String color) {
    int styleKeyId = style == R.style.AppTheme_Dark ? R.string.pref_key_viewer_text_dark_color : R.string.pref_key_viewer_text_light_color;
    this.setString(this.pub, styleKeyId, color);
  }

  public boolean isViewerShowForeword() {
    return getBoolean(pub, R.string.pref_key_cache_foreword, R.bool.pref_cache_foreword_default);
  }

  public boolean isViewerShowAfterword() {
    return getBoolean(pub, R.string.pref_key_cache_afterword, R.bool.pref_cache_afterword_default);
  }

  public boolean getViewerShowImageDefault() {
    return getBoolean(pub, R.string.pref_key_viewer_show_image_default, R.bool.pref_viewer_show_image_default_default);
  }

  public int getViewerControlPadPositionLeft() {
    // Control pad coordinates are kept in pri with a literal 0 default, through the raw-key
    // getInt.
    return getInt(pri, getResString(R.string.pref_key_viewer_ctrl_pad_x), 0);
  }

  public void setViewerControlPadPositionLeft(int position) {
    setInt(pri, R.string.pref_key_viewer_ctrl_pad_x, position);
  }

  public int getViewerControlPadPositionTop() {
    return getInt(pri, getResString(R.string.pref_key_viewer_ctrl_pad_y), 0);
  }

  public void setViewerControlPadPositionTop(int position) {
    setInt(pri, R.string.pref_key_viewer_ctrl_pad_y, position);
  }

  /**
   * Puts the pad back at (0, 0), the same position it has before anything is stored.
   */
  public void resetViewerControlPadPosition() {
    setViewerControlPadPositionTop(0);
    setViewerControlPadPositionLeft(0);
  }

  public ActionButtonType getViewerActionButtonType() {
    // The stored string, or the resource default, is converted to ActionButtonType.
    return ActionButtonType.fromString(getString(pub, R.string.pref_key_viewer_action_button_type, R.string.pref_viewer_action_button_type_default));
  }

  public AutoShioriType getViewerAutoShioriType() {
    return AutoShioriType.fromString(getString(pub, R.string.pref_key_viewer_auto_shiori_type, R.string.pref_viewer_auto_shiori_type_default));
  }

  public boolean isViewerUseRuby() {
    return getBoolean(pub, R.string.pref_key_viewer_use_ruby, R.bool.pref_viewer_use_ruby_default);
  }

  public ViewMode getViewerMode() {
    // No default is given, so an unset mode reaches ViewMode.fromString as null.
    return ViewMode.fromString(getString(pub, R.string.pref_key_viewer_viewer_mode, null));
  }

  public void setViewerMode(ViewMode viewMode) {
    // Stores toString(), which getViewerMode passes back to ViewMode.fromString.
    setString(pub, R.string.pref_key_viewer_viewer_mode, viewMode.toString());
  }

  public boolean isViewerHorizontalInVerticalAlphabet() {
    return getBoolean(pub, R.string.pref_key_viewer_horizontal_in_vertical_alphabet,
        R.bool.pref_viewer_horizontal_in_vertical_alphabet_default);
  }

  public boolean isViewerHorizontalInVerticalNumber() {
    return getBoolean(pub, R.string.pref_key_viewer_horizontal_in_vertical_number,
        R.bool.pref_viewer_horizontal_in_vertical_number_default);
  }

  public boolean isViewerOrientationFixed() {
    return getBoolean(pub, R.string.pref_key_viewer_orientation_fixed, R.bool.pref_viewer_orientation_fixed_default);
  }

  public void setViewerOrientationFixed(boolean value) {
    setBoolean(pub, R.string.pref_key_viewer_orientation_fixed, value);
  }

  public boolean isViewerUseCustomBrightness() {
    return getBoolean(pub, R.string.pref_key_viewer_use_custom_brightness, R.bool.pref_viewer_use_custom_brightness_default);
  }

  public void setViewerUseCustomBrightness(boolean useCustomBrightness) {
    setBoolean(pub, R.string.pref_key_viewer_use_custom_brightness, useCustomBrightness);
  }

  /**
   * Custom brightness as an int in pub. isViewerUseCustomBrightness decides whether it is in
   * effect.
   */
  public int getViewerCustomBrightness() {
    return getInt(pub, R.string.pref_key_viewer_custom_brightness, R.integer.pref_viewer_custom_brightness_default);
  }

  public void setViewerCustomBrightness(int value) {
    setInt(pub, R.string.pref_key_viewer_custom_brightness, value);
  }

  public boolean isViewerShowStatusBar() {
    return getBoolean(pub, R.string.pref_key_viewer_show_status_bar, R.bool.pref_viewer_show_status_bar_default);
  }

  public boolean isViewerShowNavigationBar() {
    return getBoolean(pub, R.string.pref_key_viewer_show_navigation_bar, R.bool.pref_viewer_show_navigation_bar_default);
  }

  public boolean isViewerShowActionBar() {
    return getBoolean(pub, R.string.pref_key_viewer_show_action_bar, R.bool.pref_viewer_show_action_bar_default);
  }

  /**
   * Action button alpha as an int in pub, with an integer-resource default.
   */
  public int getViewerActionButtonAlpha() {
    return getInt(pub, R.string.pref_key_viewer_action_button_alpha, R.integer.pref_viewer_action_button_alpha_default);
  }

  public void setViewerActionButtonAlpha(int alpha) {
    setInt(pub, R.string.pref_key_viewer_action_button_alpha, alpha);
  }

  /**
   * Returns the raw stored string, or VIEWER_ACTION_BUTTON_ACTIONS_DEF, without parsing it.
   */
  public String getViewerActionButtonActions() {
    return getString(pub, R.string.pref_key_viewer_action_button_actions, VIEWER_ACTION_BUTTON_ACTIONS_DEF);
  }

  public VerticalTextLayout.ScrollOnTouchMode getViewerScrollOnTouchDirection() {
    // The stored string, or the resource default, is converted by the VerticalTextLayout enum's
    // fromString.
    return VerticalTextLayout.ScrollOnTouchMode.fromString(getString(pub, R.string.pref_key_viewer_scroll_on_touch_direction, R.string.pref_viewer_scroll_on_touch_direction_default));
  }

  public ScrollOnVolumeKeyMode getViewerScrollOnVolumeKeyMode() {
    return ScrollOnVolumeKeyMode.fromString(getString(pub, R.string.pref_key_viewer_scroll_on_volume_key_mode, R.string.pref_viewer_scroll_on_volume_key_mode_default));
  }

  public boolean getViewerSmoothScrollEnabled() {
    return getBoolean(pub, R.string.pref_key_viewer_smooth_scroll, R.bool.pref_viewer_smooth_scroll_default);
  }

  public boolean getViewerOverScrollEnabled() {
    return getBoolean(pub, R.string.pref_key_viewer_over_scroll_enabled, R.bool.pref_viewer_over_scroll_enabled_default);
  }

  public boolean isViewerExcludeBackNavigation() {
    return getBoolean(pub, R.string.pref_key_viewer_exclude_back_navigation, R.bool.pref_viewer_exclude_back_navigation_default);
  }


  public boolean getViewerSeekBarEnabled() {
    return getBoolean(pub, R.string.pref_key_viewer_enable_seek_bar, R.bool.pref_viewer_enable_seek_bar_default);
  }

  public boolean isViewerEnableLongPress() {
    return getBoolean(pub, R.string.pref_key_viewer_enable_long_press, R.bool.pref_viewer_enable_long_press_default);
  }

  public boolean isViewerEnableImageLongPressMenu() {
    return getBoolean(pub, R.string.pref_key_viewer_enable_image_long_press_menu, R.bool.pref_viewer_enable_image_long_press_menu_default);
  }

  public String getViewerFontPath() {
    // Returns null when no path is stored, when it is empty, or when the file no longer exists.
    // The stored value is left unchanged in every case.
    String path = getString(pub, R.string.pref_key_viewer_font_path, null);
    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
      return path;
    } else {
      return null;
    }
  }

  public void setViewerFontPath(String path) {
    setString(pub, R.string.pref_key_viewer_font_path, path);
  }

  public File getFontDir() {
    // Like getAutoBackupDir, this is a single-level directory under getRootDir. The File is
    // returned even if mkdir fails.
    File dir = new File(getRootDir(), context.getString(R.string.directory_name_fonts));
    if (!dir.exists()) {
      dir.mkdir();
    }
    return dir;
  }

  /**
   * Each list keeps its own sort order as an int in pub, with its own integer-resource default.
   */
  public int getCurrentNovelSortOrder() {
    return getInt(pub, R.string.pref_key_novel_list_current_sort_order, R.integer.pref_key_novel_list_current_sort_order_default);
  }

  public void setCurrentNovelSortOrder(int order) {
    setInt(pub, R.string.pref_key_novel_list_current_sort_order, order);
  }

  public int getCurrentExcludedNovelSortOrder() {
    return getInt(pub, R.string.pref_key_excluded_novel_list_current_sort_order, R.integer.pref_key_excluded_novel_list_current_sort_order_default);
  }

  public void setCurrentExcludedNovelSortOrder(int order) {
    setInt(pub, R.string.pref_key_excluded_novel_list_current_sort_order, order);
  }

  public int getCurrentByWriterSortOrder() {
    return getInt(pub, R.string.pref_key_by_writer_list_current_sort_order, R.integer.pref_key_by_writer_list_current_sort_order_default);
  }

  public void setCurrentByWriterSortOrder(int order) {
    setInt(pub, R.string.pref_key_by_writer_list_current_sort_order, order);
  }

  public int getCurrentWriterSortOrder() {
    return getInt(pub, R.string.pref_key_writer_list_current_sort_order, R.integer.pref_key_writer_list_current_sort_order_default);
  }

  public void setCurrentWriterSortOrder(int order) {
    setInt(pub, R.string.pref_key_writer_list_current_sort_order, order);
  }

  public int getCurrentWriterFavoriteSortOrder() {
    return getInt(pub, R.string.pref_key_writer_favorite_current_sort_order, R.integer.pref_key_writer_favorite_current_sort_order_default);
  }

  public void setCurrentWriterFavoriteSortOrder(int order) {
    setInt(pub, R.string.pref_key_writer_favorite_current_sort_order, order);
  }

  public int getCurrentWriterExcludedSortOrder() {
    return getInt(pub, R.string.pref_key_writer_excluded_current_sort_order, R.integer.pref_key_writer_excluded_current_sort_order_default);
  }

  public void setCurrentWriterExcludedSortOrder(int order) {
    setInt(pub, R.string.pref_key_writer_excluded_current_sort_order, order);
  }

  public int getCurrentWatchSortOrder() {
    return getInt(pub, R.string.pref_key_watch_current_sort_order, R.integer.pref_key_watch_current_sort_order_default);
  }

  public void setCurrentWatchSortOrder(int order) {
    setInt(pub, R.string.pref_key_watch_current_sort_order, order);
  }

  /**
   * Tag sequence numbers are read from pri with a 0 default. No setters for these keys appear in
   * this class.
   */
  public long getCurrentTag() {
    return getLong(pri, R.string.pref_key_novel_list_current_tag_seq, 0);
  }

  public long getFavoriteTagSeq() {
    return getLong(pri, R.string.pref_key_tag_list_favorite_tag_seq, 0);
  }

  public boolean isAgeVerificationOver18() {
    return getBoolean(pub, R.string.pref_key_age_verification_over18, R.bool.pref_age_verification_over18_default);
  }

  public boolean isAgeVerificationShowNocturne() {
    // All three site flags use the same default resource as the over-18 flag.
    return getBoolean(pub, R.string.pref_key_age_verification_show_noc, R.bool.pref_age_verification_over18_default);
  }

  public boolean isAgeVerificationShowMoonlight() {
    return getBoolean(pub, R.string.pref_key_age_verification_show_moon, R.bool.pref_age_verification_over18_default);
  }

  public boolean isAgeVerificationShowMidnight() {
    return getBoolean(pub, R.string.pref_key_age_verification_show_mid, R.bool.pref_age_verification_over18_default);
  }

  public boolean isUseTabletLayout() {
    return this.getBoolean(this.pub, R.string.pref_key_general_use_tablet_layout, R.bool.pref_general_use_tablet_layout_default_value);
  }

  /**
   * The expand state is an opaque string, stored and returned as-is.
   */
  public String getNaviExpandState() {
    return this.getString(this.pub, R.string.pref_key_navi_expand_state, this.getResString(R.string.pref_key_navi_expand_state_default));
  }

  public void setNaviExpandState(String val) {
    this.setString(this.pub, R.string.pref_key_navi_expand_state, val);
  }

  public int getAdType() {
    // The ad type is stored as a decimal string, so setAdType's String.valueOf round-trips. Unset
    // returns AD_TYPE_BANNER, and non-numeric text makes parseInt throw.
    String kindStr = getString(pub, R.string.pref_key_ad_type, null);
    return null != kindStr ? Integer.parseInt(kindStr) : AD_TYPE_BANNER;
  }

  public void setAdType(int value) {
    setString(pub, R.string.pref_key_ad_type, String.valueOf(value));
  }

  /**
   * Ad timestamps are kept in pri. Each reads 0 until first written.
   */
  public long getAdLastInStreamClickTime() {
    return getLong(pri, R.string.pref_key_ad_last_in_stream_click_time, 0);
  }

  public void setAdLastInStreamClickTime(long time) {
    setLong(pri, R.string.pref_key_ad_last_in_stream_click_time, time);
  }

  public long getAdLastInterstitialShowTime() {
    return getLong(pri, R.string.pref_key_ad_last_interstitial_show_time, 0);
  }

  public void setAdLastInterstitialShowTime(long time) {
    setLong(pri, R.string.pref_key_ad_last_interstitial_show_time, time);
  }

  public long getLastSessionBeginAt() {
    return getLong(pri, R.string.pref_key_general_last_session_begin_at, 0L);
  }

  public void setLastSessionBeginAt(long beginAt) {
    setLong(pri, R.string.pref_key_general_last_session_begin_at, beginAt);
  }

  public long getLastBackupSucceededAt()  {
    return getLong(pri, R.string.pref_key_general_last_backup_succeeded_at, 0L);
  }

  public void setLastBackupSucceededAt(long beginAt) {
    setLong(pri, R.string.pref_key_general_last_backup_succeeded_at, beginAt);
  }

  /**
   * Example: a session that began at 1000 with the last backup at 900 returns true. After a backup
   * is recorded at 1100, it returns false. Equal values also return false, and so does the case
   * where both are still 0.
   */
  public boolean needBackup() {
    long beginAt = getLastSessionBeginAt();
    long succeeded = getLastBackupSucceededAt();
    return succeeded < beginAt;
  }

  public boolean needToSkipIndex() {
    return this.getBoolean(this.pub, R.string.pref_key_general_skip_index, R.bool.pref_general_skip_index_default_value);
  }


  /**
   * Clears saved form entries first, then stored HTTP authentication credentials, both through the
   * WebViewDatabase instance for this context.
   */
  public void clearWebViewFormData() {
    clearWebViewFormDataOld();

    WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(context);
    webViewDatabase.clearHttpAuthUsernamePassword();
  }

  private void clearWebViewFormDataOld() {
    WebViewDatabase.getInstance(context).clearFormData();
  }

  /**
   * Cookie clearing is delegated entirely to CookieUtil.
   */
  public void clearWebViewCookie() {
    CookieUtil.clear();
  }

  /**
   * A temporary WebView is built just to call clearCache(true). The WebView resource cache is
   * shared per application, so this clears it for all WebViews, including files on disk.
   */
  public void clearWebViewCache() {
    new WebView(context).clearCache(true);
  }

  public boolean isBrowserNeedConfirmMoveSite() {
    return this.getBoolean(this.pub, R.string.pref_key_browser_is_need_confirm_move_site, R.bool.pref_browser_is_need_confirm_move_site_default_value);
  }

  public boolean isBrowserForceDarkModeEnabled() {
    return this.getBoolean(this.pub, R.string.pref_key_browser_force_dark_mode_enabled, R.bool.pref_browser_force_dark_mode_enabled_default);
  }

  public boolean isShowImported() {
    return this.getBoolean(this.pub, R.string.pref_key_import_show_imported, R.bool.pref_import_show_imported_default_value);
  }

  public void setShowImported(boolean value) {
    this.setBoolean(this.pub, R.string.pref_key_import_show_imported, value);
  }

  public NovelOpenMode getImportedNovelOpenModeBookmark() {
    // Open modes are stored by enum name(), and the setters write name() so that fromString reads
    // back the same value.
    String raw = this.getString(this.pub, R.string.pref_key_imported_novel_open_mode_bookmark, R.string.pref_imported_novel_open_mode_bookmark_default_value);
    return NovelOpenMode.fromString(raw);
  }

  public void setImportedNovelOpenModeBookmark(NovelOpenMode value) {
    this.setString(this.pub, R.string.pref_key_imported_novel_open_mode_bookmark, value.name());
  }

  public NovelOpenMode getImportedNovelOpenModePosition() {
    String raw = this.getString(this.pub, R.string.pref_key_imported_novel_open_mode_position, R.string.pref_imported_novel_open_mode_position_default_value);
    return NovelOpenMode.fromString(raw);
  }

  public void setImportedNovelOpenModePosition(NovelOpenMode value) {
    this.setString(this.pub, R.string.pref_key_imported_novel_open_mode_position, value.name());
  }

  /**
   * Search history is one opaque string in pub, null until first set.
   */
  public String getSearchHistory() {
    return this.getString(this.pub, R.string.pref_key_search_history, null);
  }

  public void setSearchHistory(String value) {
    this.setString(this.pub, R.string.pref_key_search_history, value);
  }

  /**
   * Kept in pri, null until first set.
   */
  public String getApiNotFoundID() {
    return this.getString(this.pri, R.string.pref_key_api_not_found_id, null);
  }

  public void setApiNotFoundID(String value) {
    this.setString(this.pri, R.string.pref_key_api_not_found_id, value);
  }

  /**
   * Adapts a SharedPreferences to PreferenceDataStore for string values only. Other typed get
   * methods inherit PreferenceDataStore's behavior of returning the default, and its other put
   * methods throw UnsupportedOperationException.
   */
  private static class GSDataStore extends PreferenceDataStore {

    private final SharedPreferences sp;

    private GSDataStore(SharedPreferences sp) {
      this.sp = sp;
    }

    @Override
    public void putString(String key, String value) {
      // Writes with apply(), the same as the GS setters, so values saved from a preference screen
      // are seen by GS getters right away.
      sp.edit().putString(key, value).apply();
    }

    @Override
    public String getString(String key, String defaultValue) {
      return sp.getString(key, defaultValue);
    }
  }

  /**
   * Opens a store and brings it to the latest schema version. Subclasses supply the store, the
   * version number and the upgrade steps.
   */
  abstract static class PreferenceProvider {
    SharedPreferences ensurePreferences(Context context) {
      // Held under LOCK so two threads cannot both see an old version and run upgrade twice on the
      // same store.
      synchronized (LOCK) {
        SharedPreferences sp = create(context);

        int latestVersion = currentVersion();
        int currentVersion = sp.getInt(KEY_VERSION, 0);
        // Runs on any mismatch, not only when the store is older. For example, stored 0 and latest
        // 3 calls upgrade(sp, editor, 0) and then records 3.
        if (latestVersion != currentVersion) {
          SharedPreferences.Editor editor = sp.edit();
          // Upgrade edits go into the same editor as the new version number, so a single apply()
          // commits both together.
          upgrade(sp, editor, currentVersion);
          editor.putInt(KEY_VERSION, latestVersion);
          editor.apply();
        }

        return sp;
      }
    }

    /**
     * Returns the SharedPreferences that this provider manages.
     */
    abstract SharedPreferences create(Context context);

    /**
     * The version this build expects. A store whose KEY_VERSION differs is passed to upgrade.
     */
    abstract int currentVersion();

    /**
     * Receives the version found in the store, 0 if none. It should stage its changes on the given
     * editor rather than applying them itself.
     */
    abstract void upgrade(SharedPreferences sp, SharedPreferences.Editor editor, int version);
  }
}
