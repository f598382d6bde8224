/*
 * Shared static helpers used across the app: bundle and result key names, null-tolerant equality
 * and collection checks, stream and file copying with progress and cancellation, recursive
 * deletion, and intent building for links the browser should hand to other apps. It also wraps
 * plain URLs in text with clickable spans, sends error reports to a help endpoint on a background
 * task, and records exceptions to Crashlytics when a remote setting allows it. Most methods hold
 * no state. The only shared state is the lazily built user agent and the precompiled URL pattern.
 */
package com.ralvevo.naroureader.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.RootModule;
import com.ralvevo.naroureader.delegates.ReaderActivityDelegate;
import com.ralvevo.naroureader.domain.usecases.async.Async;
import com.ralvevo.naroureader.enums.MimeType;
import com.ralvevo.naroureader.http.HttpGet;
import com.ralvevo.naroureader.interfaces.Interrupter;
import com.ralvevo.naroureader.interfaces.LongConsumer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;

public class CommonUtil {
    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_ITEM = "KEY_ITEM";
    public static final String KEY_ITEMS = "KEY_ITEMS";
    public static final String KEY_CHECKED = "KEY_CHECKED";
    public static final String KEY_RESULT = "KEY_RESULT";
    public static final String KEY_RESULT_CHECKED = "KEY_RESULT_CHECKED";
    public static final String KEY_QUERY = "KEY_QUERY";
    public static final String KEY_STATE_HOLDER = "KEY_STATE_HOLDER";
    public static final String KEY_WHICH = "KEY_WHICH";
    public static final String KEY_LIST_SHOWN = "KEY_LIST_SHOWN";
    public static final String KEY_EMPTY_HINT_SHOWN = "KEY_EMPTY_HINT_SHOWN";
    public static final String KEY_PROGRESS_SHOWN = "KEY_PROGRESS_SHOWN";
    public static final String KEY_GO_BACK_ENABLE = "KEY_GO_BACK_ENABLE";
    public static final String KEY_IDS = "KEY_IDS";
    public static final String KEY_ARGS = "KEY_ARGS";
    public static final String KEY_REQUEST_CODE = "KEY_REQUEST_CODE";
    public static final String KEY_MODE = "KEY_MODE";

    public static final String NO_MEDIA = ".nomedia";
    public static final String BK_EXT_ZIP = ".zip";

    /**
     * Default chunk size for copy, 65536 bytes. A fresh buffer of this size is allocated per call
     * unless one is passed in.
     */
    public static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Flags stored as strings. isFlagOn treats only the exact string "1" as on, so null, "0" or
     * any other text reads as off.
     */
    public static final String FLG_ON = "1";
    public static final String FLG_OFF = "0";

    /**
     * SimpleDateFormat pattern in which kk is the hour of day counted 1 to 24.
     */
    public static final String FORMAT_AUTO_BACKUP = "yyyyMMddkkmmss";

    public static final String DB_EXT_ZIP = ".bak";

    public static final String COL_FILTER_CON_ENTRY = "entry";
    public static final String COL_FILTER_CON_SUB_KEY = "subKey";
    public static final String COL_FILTER_CON_VALUE = "value";

    private static final String TAG = "CommonUtil";
    private static final Pattern mPattern;
    public static String sUserAgent;

    static {
        mPattern = Pattern.compile("https?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
    }

    public static String userAgent() {
        // Built once and cached in a public static field. It combines a fixed app tag with the
        // Android release and device model.
        if (null == sUserAgent) {
            sUserAgent = "NR; 1.36.9"
                    + "; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL;
        }
        return sUserAgent;
    }

    public static boolean isFlagOn(@NonNull String flag) {
        return FLG_ON.equals(flag);
    }

    /**
     * Closes quietly: a null argument is skipped and any exception from close is swallowed.
     */
    public static void close(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Compares the scheme exactly, so a null Uri or null scheme gives false, and so does an
     * upper-case scheme string.
     */
    public static boolean isHttpScheme(Uri uri) {
        return null != uri && (StringUtil.equals(uri.getScheme(), "https") || StringUtil.equals(uri.getScheme(), "http"));
    }

    private static boolean isDisallowedMimeType(@Nullable String mimeType) {
        return MimeType.ApplicationPdf.value.equals(mimeType);
    }

    /**
     * For http(s), only a URL whose extension maps to the PDF MIME type gets an ACTION_VIEW
     * intent. Any other http(s) URL returns null, meaning the caller should load it in the
     * browser. mailto becomes ACTION_SENDTO.
     */
    public static Intent createIntentFromUri(Uri uri) {
        if (null == uri) {
            return null;
        }

        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        if (CommonUtil.isHttpScheme(uri)) {
            if (CommonUtil.isDisallowedMimeType(mimeType)) {
                // httpスキームのうち呼び出せるもの
                return new Intent(Intent.ACTION_VIEW, uri);
            }

            return null;
        } else if (StringUtil.equals(uri.getScheme(), "mailto")) {
            // メーラーを呼び出す
            return new Intent(Intent.ACTION_SENDTO, uri);
        } else {
            Intent intent = null;

            try {
                // Other schemes are parsed as intent URIs, and component and selector are cleared
                // so the URI cannot name a target directly. BROWSABLE is added. If parsing throws,
                // null is returned.
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                // setFlags replaces any flags the parsed URI carried, leaving only NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (!TextUtils.isEmpty(mimeType)) {
                    intent.setDataAndType(uri, mimeType);
                }
            } catch (Exception ignored) {
            }

            return intent;
        }
    }

    /**
     * Runs on an Async task. A String src is used as the heading, and any other object contributes
     * its class's simple name. The heading, the message and any stack trace are joined and posted
     * as the form field "message". Success means the response body equals "OK". An IOException is
     * logged and an interruption is ignored, and both yield false. The result shows one of two
     * toasts on completion.
     */
    public static void report(Context context, Object src, String msg, Throwable throwable) {
        final String agent = CommonUtil.userAgent();
        final String url = context.getString(R.string.url_help_contact);
        Async.launch(() -> {
            try {
                FormBody.Builder builder = new FormBody.Builder();
                try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(new BufferedWriter(sw))) {
                    String className = (src instanceof String) ? src.toString() : src.getClass().getSimpleName();
                    pw.write(className + "\n\n");
                    pw.write(msg);

                    if (null != throwable) {
                        pw.write("\n\n");
                        throwable.printStackTrace(pw);
                    }
                    pw.flush();

                    builder.add("message", sw.toString());

                    // Runs before the post, which sends browser cookies.
                    CookieUtil.setupUserID(context);

                    return "OK".equals(new HttpGet(agent, false).useBrowserCookie().post(url, builder.build()));
                } catch (IOException e) {
                    CommonUtil.log(TAG, "failed to report error", e);
                }
            } catch (InterruptedException ignored) {
            }

            return false;
        }).then(success -> {
            if (success) {
                MessageUtils.showToast(context, R.string.viewer_error_report_sent);
            } else {
                MessageUtils.showToast(context, R.string.viewer_error_report_sent_error);
            }
        }).once();
    }

    /**
     * Records to Crashlytics only when the remotely configured value is above 0 and at most 190.
     * Otherwise, including when the value is 0, nothing is recorded. src is not used.
     */
    public static void log(Object src, String msg, Throwable throwable) {
        long versionCode = RemoteConfigUtil.getLong(R.string.config_log_threshold_version_code);
        if(0 < versionCode && versionCode <= 190L) {
            FirebaseCrashlytics.getInstance().recordException(new Exception(msg, throwable));
        }
    }

    public static long copy(InputStream in, OutputStream out) throws IOException, InterruptedException {
        return copy(in, out, null, null);
    }

    public static long copy(InputStream in, OutputStream out, Interrupter interrupter, LongConsumer runnable) throws IOException, InterruptedException {
        return copy(in, out, interrupter, runnable, new byte[BUFFER_SIZE]);
    }

    /**
     * Reads until end of stream, writing each chunk as it arrives. The interrupter is checked
     * after each write, so a cancel leaves partial output behind. The callback gets the running
     * total, for example 65536 then 131072 for two full chunks. Returns the byte count after a
     * final flush.
     */
    public static long copy(InputStream in, OutputStream out, Interrupter interrupter, LongConsumer runnable, byte[] buf) throws IOException, InterruptedException {
        long total = 0;

        while (true) {
            final int len = in.read(buf);
            if (-1 == len) {
                break;
            }

            out.write(buf, 0, len);
            total += len;

            if (null != interrupter) {
                interrupter.checkInterrupted();
            }

            if (null != runnable) {
                runnable.accept(total);
            }
        }

        out.flush();

        return total;
    }

    /**
     * Both streams are buffered and closed by try-with-resources, even when the copy throws.
     */
    public static long copy(File src, File dst, Interrupter interrupter, LongConsumer runnable) throws IOException, InterruptedException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
             InputStream in = new BufferedInputStream(new FileInputStream(src))) {
            return copy(in, out, interrupter, runnable);
        }
    }

    public static String[] copyOf(String[] arr, int newLength){
        String[] result = new String[newLength];
        System.arraycopy(arr, 0, result, 0, newLength);
        return result;
    }

    public static Object[] copyOf(Object[] arr, int newLength){
        Object[] result = new Object[newLength];
        System.arraycopy(arr, 0, result, 0, newLength);
        return result;
    }

    /**
     * A zero-length file counts as invalid and is deleted as a side effect, so callers can retry
     * creating it.
     */
    public static boolean isValidFile(File file) {
        if (null == file) {
            return false;
        }

        if (!file.exists()) {
            return false;
        }

        if (0 == file.length()) {
            delete(file);
            return false;
        }

        return true;
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory. Failures are not reported.
     */
    public static void delete(File src) {
        if (null == src) {
            return;
        }

        if (!src.exists()) {
            return;
        }

        if (src.isDirectory()) {
            File[] children = src.listFiles();
            if (null != children) {
                for (File child : children) {
                    delete(child);
                }
            }
        }

        src.delete();
    }

    /**
     * Steps by code point, so surrogate pairs count as one character. Character.isDigit accepts
     * any Unicode digit, not only 0 to 9. An empty range returns true.
     */
    public static boolean isDigitsOnly(String s, int start, int end) {
        for (int i = start; i < end; i += Character.charCount(Character.codePointAt(s, i))) {
            if (!Character.isDigit(Character.codePointAt(s, i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * A null string is false, but an empty string is true.
     */
    public static boolean isDigitsOnly(String s) {
        if (null == s) {
            return false;
        }

        return isDigitsOnly(s, 0, s.length());
    }

    public static boolean equals(Object a, Object b) {
        if (null == a && null == b) {
            return true;
        } else if (null == a || null == b) {
            return false;
        } else {
            return a.equals(b);
        }
    }

    @SuppressWarnings("rawtypes")
    public static boolean equals(Collection a, Collection b) {
        if (null == a && null == b) {
            return true;
        } else if (null == a || null == b) {
            return false;
        } else {
            if (a.size() != b.size()) {
                return false;
            }

            Iterator aIter = a.iterator();
            Iterator bIter = b.iterator();
            while (aIter.hasNext()) {
                Object aItem = aIter.next();
                Object bItem = bIter.next();

                if (!equals(aItem, bItem)) {
                    return false;
                }
            }

            return true;
        }
    }

    public static boolean isNullOrEmpty(@Nullable Collection<?> collection) {
        return null == collection || collection.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public static <T> T uncheckedCast(Object obj) {
        return (T) obj;
    }

    /**
     * Returns the first title, matched lazily and case-sensitively. Because '.' does not match
     * line breaks, a title split across lines is not found. No match gives an empty string.
     */
    public static String titleFromHTML(String html) {
        String result = "";

        final Matcher matcher = Pattern.compile("<title>(.+?)</title>").matcher(html);
        if (matcher.find()) {
            result = matcher.group(1);
        }

        return result;
    }

    /**
     * A null note clears the text. Each URL match gets its own ClickableSpan. A URL that ApiUtil
     * recognises opens the import web view with the returned id, and anything else goes to the
     * external browser. LinkMovementMethod is needed for the spans to receive clicks.
     */
    public static void setLink(TextView view, String note) {
        if (null == view) {
            return;
        } else if (null == note) {
            view.setText(null);
            return;
        }

        final Context context = view.getContext();
        final SpannableString result = new SpannableString(note);
        final Matcher matcher = mPattern.matcher(note);
        while (matcher.find()) {
            final String url = matcher.group();
            final int start = matcher.start();
            final int end = matcher.end();
            final ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    final String id = ApiUtil.getSupportedUrl(url);
                    if (null != id) {
                        ReaderActivityDelegate.toWebViewForImport(context, id);
                    } else {
                        ReaderActivityDelegate.showInExternalBrowser(context, url);
                    }
                }
            };

            result.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        view.setText(result);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * True if any of the given bits is set. For example, getBit(0b0110, 0b0011) is true.
     */
    public static boolean getBit(int flag, int bits) {
        return (flag & bits) != 0;
    }

    /**
     * For example, setBit(0b0101, 0b0100, false) returns 0b0001 and setBit(0b0001, 0b0100, true)
     * returns 0b0101.
     */
    public static int setBit(int flag, int bits, boolean on) {
        if (on) {
            return flag | bits;
        }

        return flag & ~bits;
    }

    @NonNull
    public static <T> String selectedTitle(@Nullable T selected, @NonNull Function<T, String> toTitle, int selectCount) {
        if (null != selected) {
            return toTitle.apply(selected);
        }

        return RootModule.s(R.string.list_context_menu_multi_select_title_format, selectCount);
    }

    /**
     * True with probability threshold/max. For example, threshold 3 and max 10 pass when nextInt
     * gives 0, 1 or 2, which is 30%. max must be positive, or nextInt throws.
     */
    public static boolean randomApplication(int threshold, int max) {
        final Random rand = new Random();

        return rand.nextInt(max) < threshold;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> boolean setIfChanged(MutableLiveData data, T value) {
        if (Objects.equals(data.getValue(), value)) {
            return false;
        }

        data.setValue(value);

        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> boolean postIfChanged(MutableLiveData data, T value) {
        if (Objects.equals(data.getValue(), value)) {
            return false;
        }

        data.postValue(value);

        return true;
    }

    public static <T> void swapItems(List<T> items, int from, int to) {
        // A null list, or an index at or past the end, makes this a no-op.
        if (null == items || items.size() <= from || items.size() <= to) {
            return;
        }

        T tmp = items.get(from);
        items.set(from, items.get(to));
        items.set(to, tmp);
    }

    public static <T> T nvl(T value, T nullValue) {
        return (null == value) ? nullValue : value;
    }

    /**
     * Returns null when there is no activity. registerForActivityResult must be called before the
     * activity is started.
     */
    public static ActivityResultLauncher<String> requestPermissionLauncher(@Nullable FragmentActivity activity, ActivityResultCallback<Boolean> com) {
        if (null == activity) {
            return null;
        }

        return activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), com);
    }

    /**
     * Reads the DISPLAY_NAME column of the first row. A null cursor or no rows gives null. The
     * cursor is closed by try-with-resources.
     */
    public static String fileNameFromUri(Context context, Uri uri){
        final String[] projection = {OpenableColumns.DISPLAY_NAME};
        try(Cursor c = context.getContentResolver().query(uri, projection, null, null, null)){
            if(null == c){
                return null;
            }

            if(c.moveToFirst()){
                return c.getString(0);
            }

            return null;
        }
    }
}
