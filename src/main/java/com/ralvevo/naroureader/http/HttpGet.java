/*
 * Performs HTTP GET and POST requests through a shared OkHttp client and delivers each response
 * body as a string, to a stream, to a file, or to a caller's StreamProcessor. Every public request
 * method builds a Request from this instance's stored headers and cookie settings, then ends in
 * the three-argument call, which hands the Call to HttpManager for per-host ordering and spacing
 * before reading the body. Each request first clears and then refills the last status code,
 * protocol, final URL, lower-cased response headers and received byte count, so these describe
 * only the latest request. cancel may come from another thread.
 */
package com.ralvevo.naroureader.http;

import android.text.TextUtils;

import com.ralvevo.naroureader.interfaces.LongConsumer;
import com.ralvevo.naroureader.utils.CommonUtil;
import com.ralvevo.naroureader.utils.CookieUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp を利用して HTTP アクセスを行うクラス。
 *
 * 設定したいリクエストヘッダやキャッシュ利用の有無などの条件を設定し、
 * URL を指定して get メソッドを呼び出し、レスポンス (文字列) を取得する。
 *
 * 同じホストへのアクセスは HttpManager を通して順番と間隔を制御している。
 */
public class HttpGet {

    private static final String TAG = "HttpGet";

    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Safari/537.36";
    public static final int CONNECT_TIMEOUT = 10;
    public static final int IO_TIMEOUT = 15;
    /**
     * Used by get(String): retryCount is raised before each attempt and compared after an
     * SSLProtocolException, so attempts 1 to 3 are retried and the fourth failure is thrown,
     * giving at most four attempts.
     */
    private static final int SSL_ERROR_RETRY_COUNT = 3;

    private final OkHttpClient client;

    /**
     * Parsed lazily and at most once under the class lock in jsonMediaType; used by post(String,
     * String).
     */
    public static MediaType sJsonMediaType = null;
    private static synchronized MediaType jsonMediaType() {
        if (sJsonMediaType == null) {
            sJsonMediaType = MediaType.parse("application/json; charset=UTF-8");
        }
        return sJsonMediaType;
    }

    /**
     * Held softly so the garbage collector may reclaim the client under memory pressure; getClient
     * then builds a new one with the same timeouts. An HttpGet keeps its own strong reference in
     * client, so the client stays alive while that instance is reachable.
     */
    private static SoftReference<OkHttpClient> sOkHttpClient;
    private static synchronized OkHttpClient getClient() {
        OkHttpClient client = (sOkHttpClient == null) ? null : sOkHttpClient.get();
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(IO_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(IO_TIMEOUT, TimeUnit.SECONDS)
                    .build();
            sOkHttpClient = new SoftReference<>(client);
        }
        return client;
    }

    /**
     * Set by useBrowserCookie and never cleared by reset, so once enabled it stays on for this
     * instance.
     */
    private boolean mUseBrowserCookie;
    private String mCookieString;

    private final boolean isForUI;
    /**
     * Sent with every request; reset fills it with User-Agent and Connection, and requestBuilder
     * may add Cookie.
     */
    private final Map<String, String> mRequestHeaders = new HashMap<>(4);
    /**
     * Keys are stored lower-cased, which makes getResponseHeader case-insensitive; filled only for
     * successful responses.
     */
    private final Map<String, String> mResponseHeaders = new HashMap<>();

    /**
     * Set in requestBuilder before the request runs, so it still holds the URL when the request
     * fails.
     */
    public String lastUrl;
    public int lastStatusCode;
    public Protocol lastProtocol;

    /**
     * The final URL after redirects; stays null when the response is not successful.
     */
    private URL actUrl;
    /**
     * Byte count returned by the StreamProcessor; it stays 0 when no body was read, which
     * deleteEmptyFile relies on.
     */
    private long receivedSize;

    /**
     * True for any successful status, even when the body is missing.
     */
    private boolean isSuccessful;

    /**
     * Sticky: nothing resets it, so after cancel every later request on this instance fails in
     * checkCancelled. mCall is non-null only while a request is in progress; both are guarded by
     * this.
     */
    private boolean mIsCancelled;
    private Call mCall;

    /**
     * Constructor
     * @param client OkHttpClient
     * @param isForUI true if the request is made for the UI (given priority)
     */
    public HttpGet(OkHttpClient client, boolean isForUI) {
        this(USER_AGENT, isForUI, client);
    }

    /**
     * Constructor
     */
    public HttpGet(boolean isForUI) {
        this(USER_AGENT, isForUI);
    }

    /**
     * Constructor
     * @param isForUI true if the request is made for the UI (given priority)
     */
    public HttpGet(String userAgent, boolean isForUI) {
        this(userAgent, isForUI, getClient());
    }

    /**
     * Constructor
     * @param isForUI true if the request is made for the UI (given priority)
     * @param client OkHttpClient
     */
    private HttpGet(String userAgent, boolean isForUI, OkHttpClient client) {
        this.isForUI = isForUI;
        this.client = client;
        // Installs the default headers, so a new instance sends User-Agent and Connection: close.
        reset(userAgent);
    }

    /**
     * Resets the state.
     */
    public void reset(String userAgent) {
        // Also drops a Cookie header added by an earlier request; a null or empty userAgent leaves
        // no User-Agent header.
        mRequestHeaders.clear();
        addHeader("User-Agent", userAgent);
        addHeader("Connection", "close");

        mCookieString = null;
    }

    /**
     * Add a request header.
     * HTTP アクセス実行時に追加するヘッダを設定する。
     */
    public HttpGet addHeader(String name, String value) {
        // A null or empty value removes the header, so addHeader(name, null) deletes one.
        if (value != null && value.length() > 0)
            mRequestHeaders.put(name, value);
        else
            mRequestHeaders.remove(name);

        return this;
    }

    /**
     * Get a response header.
     * HTTP アクセス実行後に取得したヘッダの値を取得する。
     *
     * @param name  name of the header to retrieve
     * @return value of the resulting header
     */
    public String getResponseHeader(String name) {
        // Returns null before any successful response or when the header was absent.
        return mResponseHeaders.get(name.toLowerCase());
    }

    /**
     * Set a cookie.
     */
    public void setCookieString(String cookieString) {
        this.mCookieString = cookieString;
    }

    /**
     * Use the browser cookie.
     * これを呼び出した場合のみ、ブラウザが取得した Cookie を加える。
     * Cookie 文字列がセットされている場合にはこの設定は無視される。
     */
    public HttpGet useBrowserCookie() {
        mUseBrowserCookie = true;
        return this;
    }

    /**
     * realURL を取得します (リダイレクト時など)
     */
    public URL getActualUrl() {
        return actUrl;
    }


    /**
     * 受信バイト数を返します
     */
    public long getReceivedSize() {
        return receivedSize;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    /**
     * URL をファイルに保存(ダウンロード)します。
     *
     * @param outputFile 保存先ファイル
     * @param url get するページのURL
     */
    public void save(File outputFile, String url) throws IOException, InterruptedException {
        save(outputFile, url, null, null);
    }

    public void save(File dest, String url, CacheStrategy cacheOption) throws IOException, InterruptedException {
        // The stream is closed before deleteEmptyFile, so the file is complete when checked.
        // cacheOption must not be null. The empty-file check is reached only when the request
        // returns without throwing.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(dest), 65536)) {
            Request request = requestBuilder(url).cacheControl(cacheOption.toCacheControl()).build();
            call(request, os, null, null);
        }

        deleteEmptyFile(dest);
    }

    /**
     * URL をファイルに保存(ダウンロード)します。
     *
     * @param outputFile 保存先ファイル
     * @param url get するページのURL
     * @param progressConsumer 読み込んだ現在のバイト数が渡される
     * @param receivedLengthConsumer レスポンスに書かれた body のバイト数が渡される
     */
    public void save(File outputFile, String url, LongConsumer progressConsumer, LongConsumer receivedLengthConsumer) throws IOException, InterruptedException {
        // Unlike the other save, no cache directives are set, so OkHttp's default caching applies.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile), 65536)) {
            get(url, os, progressConsumer, receivedLengthConsumer);
        }

        deleteEmptyFile(outputFile);
    }

    /**
     * GET HTTP request with URL.
     * SSLProtocolException の場合は一定回数まで再試行する。
     */
    public String get(String url) throws IOException, InterruptedException {
        boolean lastRetry = false;
        int retryCount = 0;
        while (true) {
            retryCount++;
            // A fresh buffer per attempt discards partial output from a failed attempt. A
            // non-successful status writes nothing, so the result is an empty string; toString
            // decodes with the platform default charset.
            try (OutputStream os = new ByteArrayOutputStream(65536)) {
                get(url, os);
                return os.toString();
            } catch (SSLProtocolException e) {
                if (lastRetry || SSL_ERROR_RETRY_COUNT < retryCount) {
                    throw e;
                }
            }
        }
    }

    /**
     * GET HTTP request with URL and output stream.
     *
     * @param url retrieval target URL
     * @param os  output stream
     */
    public void get(String url, OutputStream os) throws IOException, InterruptedException {
        get(url, os, null, null);
    }

    /**
     * GET HTTP request with URL and stream processor.
     *
     * @param url retrieval target URL
     * @param streamProcessor processes response stream
     */
    public void get(String url, StreamProcessor streamProcessor, CacheStrategy cacheOption) throws IOException, InterruptedException {
        // The processor receives the raw body stream; cacheOption must not be null.
        Request request = requestBuilder(url).cacheControl(cacheOption.toCacheControl()).build();
        call(request, streamProcessor, null);
    }

    /**
     * GET HTTP request with URL and output stream.
     *
     * @param url retrieval target URL
     * @param os  output stream
     * @param progressConsumer 読み込んだ現在のバイト数が渡される
     * @param receivedLengthConsumer レスポンスに書かれた body のバイト数が渡される
     */
    public void get(String url, OutputStream os, LongConsumer progressConsumer, LongConsumer receivedLengthConsumer) throws IOException, InterruptedException {
        Request request = requestBuilder(url).build();
        call(request, os, progressConsumer, receivedLengthConsumer);
    }

    /**
     * POST HTTP request.
     *
     * @param url retrieval target URL
     * @param data request data string (UTF-8, json format)
     */
    public String post(String url, String data) throws IOException, InterruptedException {
        // The string is encoded according to the media type's UTF-8 charset.
        return post(url, RequestBody.create(data, jsonMediaType()));
    }

    /**
     * POST HTTP request.
     *
     * @param url retrieval target URL
     * @param body request body
     */
    public String post(String url, RequestBody body) throws IOException, InterruptedException {
        // As with get(String), a non-successful status leaves the buffer empty and returns an
        // empty string.
        try (OutputStream os = new ByteArrayOutputStream(65536)) {
            Request request = requestBuilder(url).post(body).build();
            call(request, os);
            return os.toString();
        }
    }

    /**
     * The Cookie header is written into mRequestHeaders, so it carries over to later requests
     * until replaced or cleared by reset. An explicit cookie string wins over the browser cookie,
     * which is looked up for each URL; an empty lookup removes the header.
     */
    private Request.Builder requestBuilder(String url) {
        lastUrl = url;

        if (!TextUtils.isEmpty(mCookieString))
            addHeader("Cookie", mCookieString);
        else if (mUseBrowserCookie)
            addHeader("Cookie", CookieUtil.getCookie(url));

        return new Request.Builder()
                .url(url)
                .headers(Headers.of(mRequestHeaders));
    }

    private void call(Request request, OutputStream os) throws IOException, InterruptedException {
        call(request, os, null, null);
    }

    private void call(Request request, OutputStream os, LongConsumer progressConsumer, LongConsumer receivedLengthConsumer) throws IOException, InterruptedException {
        // CommonUtil.copy checks cancellation through checkCancelled and reports progress; its
        // result becomes receivedSize.
        StreamProcessor processor = (InputStream is) -> CommonUtil.copy(is, os, this::checkCancelled, progressConsumer);
        call(request, processor, receivedLengthConsumer);
    }

    private void call(Request request, StreamProcessor processor, LongConsumer receivedLengthConsumer) throws IOException, InterruptedException {
        // All per-request results are cleared before anything can fail, so a failed request never
        // leaves values from the previous one.
        receivedSize = 0;
        actUrl = null;
        mResponseHeaders.clear();
        lastStatusCode = 0;

        // Holds only the host, which HttpManager uses as the key for ordering and spacing
        // requests.
        String url = request.url().host();
        isSuccessful = false;
        lastProtocol = null;

        String absoluteUrl = request.url().toString();

        Call call;
        // Shares the lock with cancel: a cancel before this block sets the flag that
        // checkCancelled throws on, and a cancel after it finds mCall and cancels it, so no cancel
        // falls between the two.
        synchronized (this) {
            checkCancelled();
            call = mCall = client.newCall(request);
        }

        try {
            // May block until this host's turn comes and its interval has passed.
            Response response = HttpManager.execute(call, url, isForUI);

            try {
                lastStatusCode = response.code();
                lastProtocol = response.protocol();

                // Non-successful responses keep status and protocol but return normally without
                // reading the body or recording headers.
                if (!response.isSuccessful())
                    return;

                isSuccessful = true;

                ResponseBody responseBody = response.body();
                if (responseBody == null)
                    return;

                actUrl = response.request().url().url();

                final Headers headers = response.headers();
                for (String internalName : headers.names()) {
                    final String value = headers.get(internalName);
                    if (value != null)
                        mResponseHeaders.put(internalName.toLowerCase(), value);
                }

                // Reports the declared body length only when Content-Length is present and
                // numeric; without that header the consumer is not called.
                if (receivedLengthConsumer != null) {
                    final String contentLengthText = mResponseHeaders.get("content-length");
                    if (contentLengthText != null) {
                        try {
                            receivedLengthConsumer.accept(Long.parseLong(contentLengthText));
                        } catch (NumberFormatException nfe) {
                            // ignore an invalid Content-Length
                        }
                    }
                }

                InputStream is = responseBody.byteStream();
                receivedSize = processor.process(is);
            } finally {
                // Closing the response releases the connection even when the processor throws.
                response.close();
            }
        } catch (UnknownHostException | SocketException | SocketTimeoutException | SSLException e) {
            throw e;
        } catch (IOException e) {
            final String message = e.getMessage();
            // OkHttp reports a cancelled call as an IOException with this message; it becomes
            // InterruptedException to match the other cancellation paths.
            if ("Canceled".equals(message)) {
                throw new InterruptedException(message);
            }
            throw new IOException("request url: " + absoluteUrl, e);
        } finally {
            // Cleared so a cancel after completion only sets the flag.
            synchronized (this) {
                mCall = null;
            }
        }
    }

    public boolean isForUI() {
        return isForUI;
    }

    /**
     * Cancels an in-flight call, including one still waiting in HttpManager, which checks
     * isCanceled while polling and sleeping.
     */
    public synchronized void cancel() {
        if (mCall != null) {
            if (!mCall.isCanceled())
                mCall.cancel();
        }

        mIsCancelled = true;
    }

    public synchronized boolean isCancelled() {
        return mIsCancelled;
    }

    public synchronized void checkCancelled() throws InterruptedException {
        if (isCancelled()) {
            throw new InterruptedException("is cancelled");
        }
    }

    private void deleteEmptyFile(File file) {
        // A non-successful response also leaves receivedSize at 0, so its empty file is removed
        // too.
        if ((0 == receivedSize) && file.exists()) {
            file.delete();
        }
    }

    public interface StreamProcessor {
        /**
         * The returned count becomes receivedSize.
         */
        long process(InputStream is) throws IOException, InterruptedException;
    }

    /**
     * Lets a processor keep its parsed result in content for the caller to read after get returns.
     */
    public static abstract class ContentStreamProcessor<T> implements StreamProcessor {
        public T content;
    }

    public enum CacheStrategy {
        None, OnlyIfCached, NoCache;

        /**
         * None gives a CacheControl with no directives. With OnlyIfCached, HttpManager treats the
         * request as cached and applies no interval after it.
         */
        private CacheControl toCacheControl() {
            switch (this) {
                case OnlyIfCached:
                    return new CacheControl.Builder().onlyIfCached().build();
                case NoCache:
                    return new CacheControl.Builder().noCache().build();
                default:
                    return new CacheControl.Builder().build();
            }
        }
    }
}
