package com.ralvevo.naroureader.services;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The type Service item.
 */
public class ServiceItem implements Serializable, Cloneable {
    /**
     * Service item mode
     */
    public enum WorkMode {
        /**
         * Declaration order sets priority: getPriority adds the ordinal to PRIORITY_NORMAL, so a
         * smaller ordinal runs first. Reordering constants changes both the run order and which
         * modes count as cache work.
         */
        FullCheck,
        /**
         * Import
         */
        Import,
        ForceUpdate,
        /**
         * Check if the api is not found.
         */
        NotFoundApi,
        /**
         * Update ranking list
         */
        UpdateRanking,
        /**
         * Delete cache
         */
        DeleteCache,
        /**
         * Download cache
         */
        DownloadCache,
        /**
         * This mode and every mode after DeleteCache has a priority of at least
         * PRIORITY_PROCESS_CACHE, so it is treated as cache work.
         */
        MakeCacheDownload,
        MakeCacheDelete
    }

    /**
     * The constant serialVersionUID.
     */
    public static final long serialVersionUID = 4L;
    /**
     * Larger than any priority getPriority can return (at most 100 plus the last ordinal, 8), so
     * it serves as the "nothing running" value.
     */
    public static final int PRIORITY_MAX_LOW = 1000;
    /**
     * Zero beats every normal priority, whatever the mode.
     */
    private static final int PRIORITY_HIGH = 0;
    private static final int PRIORITY_NORMAL = 100;
    /**
     * 100 + 5 = 105. Every priority from 105 up is a cache operation.
     */
    public static final int PRIORITY_PROCESS_CACHE = 100 + WorkMode.DeleteCache.ordinal();
    public static final long COST_UPDATE_EPISODE = 1;
    public static final long COST_UPDATE = 2;
    public static final long COST_UPDATE_NOVEL = 1;
    public static final long COST_UPDATE_RANKING = 1;
    public static final long COST_DELETE_CACHE = 1;
    public static final long COST_DOWNLOAD_CACHE = 1;
    private List<String> nCodes;
    private List<Integer> numbers;
    private WorkMode mode;
    private String uriString;
    private String apiType;
    private long cost;
    private boolean isHighPriority = false;
    private boolean isWholeCheck;
    private long id;
    private int numberFrom;
    private int numberTo;

    /**
     * Instantiates a new Service item.
     */
    public ServiceItem() {
    }

    public ServiceItem(String apiType, WorkMode mode) {
        init(apiType, mode);
    }

    public ServiceItem(String apiType, String nCode, WorkMode mode) {
        init(apiType, nCode, mode);
    }

    public ServiceItem(String apiType, String nCode, List<Integer> numbers, WorkMode mode) {
        init(apiType, nCode, numbers, mode);
    }

    public ServiceItem(String apiType, String nCode, int from, int to, WorkMode mode) {
        init(apiType, nCode, from, to, mode);
    }

    /**
     * Initialize.
     *
     * @param apiType  the api type
     * @param mode     the mode
     */
    public void init(String apiType, WorkMode mode) {
        // Leaves an empty, mutable code list and null numbers.
        init(apiType, new ArrayList<>(), null, mode);
    }

    /**
     * Initialize.
     *
     * @param apiType  the api type
     * @param nCode    the n code
     * @param mode     the mode
     */
    public void init(String apiType, String nCode, WorkMode mode) {
        init(apiType, nCode, null, mode);
    }

    /**
     * The range is set after the delegated init, because init calls clear(), which zeroes
     * numberFrom and numberTo.
     */
    public void init(String apiType, String nCode, int from, int to, WorkMode mode) {
        init(apiType, nCode, null, mode);
        numberFrom = from;
        numberTo = to;
    }


    /**
     * Initialize.
     *
     * @param apiType the api type
     * @param nCode   the n code
     * @param mode    the mode
     */
    public void init(String apiType, String nCode, List<Integer> numbers, WorkMode mode) {
        // The single-element list cannot be modified. A null nCode gives a list holding one null.
        init(apiType, Collections.singletonList(nCode), numbers, mode);
    }

    /**
     * Initialize.
     *
     * @param nCodes  the n code
     * @param numbers the novel bean
     * @param mode    the mode
     */
    public void init(String apiType, List<String> nCodes, List<Integer> numbers, WorkMode mode) {
        // Resets id, uri, priority flag, range and cost, so a reused item keeps nothing from its
        // earlier use.
        clear();
        this.apiType = apiType;
        // Lists are stored as given, so later changes by the caller show through.
        this.nCodes = nCodes;
        this.numbers = numbers;
        this.mode = mode;
    }

    /**
     * Sets list beans.
     *
     * @param nCodes the n code
     */
    public void setListBeans(List<String> nCodes) {
        this.nCodes = nCodes;
    }

    /**
     * Gets list beans.
     *
     * @return the list beans
     */
    public List<String> getListBeans() {
        return nCodes;
    }

    /**
     * Gets novel.
     *
     * @return the novel
     */
    public List<Integer> getNovelBeans() {
        return numbers;
    }

    /**
     * Gets mode.
     *
     * @return the mode
     */
    public WorkMode getWorkMode() {
        return mode;
    }

    /**
     * Is high priority boolean.
     *
     * @return the boolean
     */
    public boolean isHighPriority() {
        return isHighPriority;
    }

    /**
     * Set high priority.
     *
     * @param isHighPriority is high priority
     * @param uri    notification uri
     */
    public void setHighPriority(boolean isHighPriority, Uri uri) {
        // A null uri keeps any previously stored notification uri.
        this.isHighPriority = isHighPriority;
        setNotificationUri(uri);
    }

    /**
     * <pre>
     * priority(high): small
     * High priority items always come first.
     * Otherwise jobs are requested in work mode order:
     * a mode with a small ordinal number has a high priority.
     * Cache operations have a priority of ServiceItem.PRIORITY_PROCESS_CACHE or lower.
     * </pre>
     *
     * @return the priority
     */
    public int getPriority() {
        // For example, a normal Import gives 101, DeleteCache gives 105 and any high-priority item
        // gives 0. Without high priority, mode must be non-null.
        return isHighPriority() ? PRIORITY_HIGH : PRIORITY_NORMAL + mode.ordinal();
    }

    /**
     * Sets whole check.
     *
     * @param isWholeCheck the is whole check
     */
    public void setWholeCheck(boolean isWholeCheck) {
        this.isWholeCheck = isWholeCheck;
    }

    /**
     * Is whole check boolean.
     *
     * @return the boolean
     */
    public boolean isWholeCheck() {
        return isWholeCheck;
    }

    /**
     * Clears properties
     */
    private void clear() {
        nCodes = null;
        numbers = null;
        mode = null;
        isHighPriority = false;
        id = 0;
        uriString = null;
        isWholeCheck = false;
        apiType = null;
        numberFrom = 0;
        numberTo = 0;
        cost = 0;
    }

    /**
     * Sets the id.
     *
     * @param id id
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("id[").append(id).append("] ");
        sb.append("mode[").append(mode).append("] ");
        sb.append("isHighPriority[").append(isHighPriority).append("] ");
        sb.append("list[");
        if (nCodes == null) {
            sb.append("null");
        } else {
            sb.append("size[").append(nCodes.size()).append("] ");
            // Only the first code is shown, to keep the log line short.
            if (nCodes.size() > 0) sb.append("ncode[").append(nCodes.get(0)).append("] ");
        }
        sb.append("] ");
        sb.append("novel[");
        if (numbers == null) {
            sb.append("null");
        } else {
            sb.append("size[").append(numbers.size()).append("] ");
            if (numbers.size() > 0) sb.append("number[").append(numbers.get(0)).append("] ");
        }
        sb.append("]");
        return sb.toString();
    }

    public Uri getNotificationUri() {
        // Both null and empty give null.
        if (TextUtils.isEmpty(uriString)) return null;
        return Uri.parse(uriString);
    }

    private void setNotificationUri(Uri notificationUri) {
        // Null is ignored, so an earlier uri is not erased.
        if (notificationUri != null) {
            uriString = notificationUri.toString();
        }
    }

    public String getApiType() {
        return apiType;
    }

    public int getNumberFrom() {
        return numberFrom;
    }

    public int getNumberTo() {
        return numberTo;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }
}
