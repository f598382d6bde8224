/*
 * Records the progress and result of one attempt to find, load, download or save a chapter. Each
 * step calls set() to append a three-character code of method, status and cause to log, which
 * writeLogString later turns into localized lines. The error fields decide whether the attempt is
 * fatal or should be reported. init clears the state for reuse, toString(Context) builds the
 * message shown to the user, and log(Context) builds a debug dump.
 */
package com.ralvevo.naroureader.utils.cache;

import android.content.Context;

import com.ralvevo.naroureader.R;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class CacheState implements Serializable {
    /**
     * Source-only marker annotations naming which constant group a char parameter takes; they
     * declare no allowed values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface StatusCode {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface MethodCode {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface CauseCode {
    }

    /**
     * Method and status codes share letters ('S' for save and started, 'F' for find and failed);
     * they are told apart only by position within each three-character log entry.
     */
    public static final char METHOD_LOAD = 'L';
    public static final char METHOD_FIND = 'F';
    public static final char METHOD_DOWNLOAD = 'D';
    public static final char METHOD_SAVE = 'S';
    public static final char STATUS_STARTED = 'S';
    public static final char STATUS_FAILED = 'F';
    public static final char STATUS_SUCCEEDED = 'T';

    public static final char CAUSE_NONE = '0';
    public static final char CAUSE_FILE_NOT_FOUND = '1';
    public static final char CAUSE_FILE_EMPTY = '2';
    public static final char CAUSE_FILE_CANT_READ = '3';
    public static final char CAUSE_FILE_WRONG_FORMAT = '4';
    public static final char CAUSE_DATA_SIZE_TOO_SHORT = '5';
    public static final char CAUSE_DATA_FORMAT_NOT_SUPPORTED = '6';

    public static final char CAUSE_DB_NO_RECORD = '7';

    /**
     * Each cause is one character, which writeLogString relies on when it reads log entries three
     * at a time.
     */
    public static final char CAUSE_CONNECTION_FAILED = 'A';
    public static final char CAUSE_IO_ERROR = 'B';
    public static final char CAUSE_404 = 'C';
    public static final char CAUSE_INTERRUPTED = 'D';
    public static final char CAUSE_CANCEL = 'E';


    /**
     * Error status codes reuse some cause characters but form a separate set held in errorStatus,
     * not in log.
     */
    public static final char ERR_STATUS_CANCELLED = '1';
    public static final char ERR_STATUS_INTERRUPTED = '2';
    public static final char ERR_STATUS_404 = '3';
    public static final char ERR_STATUS_NO_NETWORK = '9';

    public static final char ERR_STATUS_NONE = '0';

    public final List<String> images = new ArrayList<>();
    public boolean getTextState;
    public boolean saveTextState;
    public boolean loadTextState;
    public boolean exists;
    public String ncode;
    public int number;
    /**
     * Stays ERR_STATUS_NONE until an error is recorded; hasFatalError, shouldReport and
     * toString(Context) all branch on it.
     */
    public char errorStatus = ERR_STATUS_NONE;
    public Throwable error;
    public final StringBuilder log = new StringBuilder();
    /**
     * Excluded from Java serialization, so a deserialized state has a null cache.
     */
    public transient Cache cache;
    public File lastAccessFile;
    public String lastAccessUrl;

    public void set(@MethodCode char method, @StatusCode char status) {
        set(method, status, CAUSE_NONE);
    }

    /**
     * Appends one entry; for example, set(METHOD_DOWNLOAD, STATUS_FAILED, CAUSE_404) adds "DFC".
     */
    public void set(@MethodCode char method, @StatusCode char status, @CauseCode char cause) {
        log.append(method)
                .append(status)
                .append(cause);
    }

    /**
     * Resets everything for a new ncode and number except exists, which keeps its previous value.
     */
    public void init(String ncode, int number) {
        getTextState = false;
        saveTextState = false;
        loadTextState = false;
        log.setLength(0);
        images.clear();
        cache = null;
        errorStatus = ERR_STATUS_NONE;
        error = null;
        this.ncode = ncode;
        this.number = number;
        this.lastAccessFile = null;
        this.lastAccessUrl = null;
    }

    /**
     * 是否有阻止后续访问文件的错误
     *
     * @return
     */
    public boolean hasFatalError() {
        // Cancellation is not fatal here; interruption, 404 and no network are.
        return errorStatus == ERR_STATUS_INTERRUPTED ||
                errorStatus == ERR_STATUS_404 ||
                errorStatus == ERR_STATUS_NO_NETWORK;
    }

    /**
     * 下载或读取文件遇到的zip异常，在文件已经存在的情况下不报。
     *
     * @return
     */
    public boolean shouldReport() {
        // A ZipException is not reported when the file already existed. Otherwise reporting
        // happens only while errorStatus is still ERR_STATUS_NONE, so any error status suppresses
        // it.
        if (exists && error instanceof ZipException) {
            return false;
        }
        return ERR_STATUS_NONE == errorStatus;
    }

    /**
     * 生成本地语言的字符串，用于显示给用户
     *
     * @param context
     * @return
     */
    public String toString(Context context) {
        StringBuilder bld = new StringBuilder();
        // Each error status adds a localized headline and a blank line. With no status, an
        // existing file that failed with a ZipException gets the I/O message instead.
        switch (errorStatus) {
            case ERR_STATUS_CANCELLED:
                bld.append(context.getString(R.string.viewer_download_cache_failed_canceled))
                        .append("\n")
                        .append("\n");
                break;
            case ERR_STATUS_INTERRUPTED:
                bld.append(context.getString(R.string.viewer_download_cache_failed_interrupted))
                        .append("\n")
                        .append("\n");
                break;
            case ERR_STATUS_404:
                bld.append(context.getString(R.string.viewer_download_cache_failed_404))
                        .append("\n")
                        .append("\n");
                break;
            case ERR_STATUS_NO_NETWORK:
                bld.append(context.getString(R.string.disabled_connect_network))
                        .append("\n")
                        .append("\n");
                break;
            default:
                if (exists && error instanceof ZipException) {
                    bld.append(context.getString(R.string.viewer_load_cache_failed_io_exception))
                            .append("\n")
                            .append("\n");
                }
                break;
        }
        writeLogString(context, bld);
        // The error's own toString goes last, on its own line when text precedes it.
        if (error != null) {
            if (bld.length() > 0) {
                bld.append("\n");
            }
            bld.append(error);
        }
        return bld.length() > 0 ? bld.toString() : "";
    }

    private void writeLogString(Context context, StringBuilder bld) {
        // Any exception, such as reading past the end of a log whose length is not a multiple of
        // three, stops output but keeps the lines already written.
        try {
            String messageSucceeded = context.getString(R.string.cache_state_log_succeeded);
            String messageFailed = context.getString(R.string.cache_state_log_failed);
            int i = 0;
            // Entries are read three characters at a time. For the log "DS0DFC", the first entry
            // writes the download label. The second writes "-->" plus the failed message and the
            // bracketed 404 cause text. Each entry is followed by a newline, and success or
            // failure lines carry no method name of their own.
            while (i < this.log.length()) {
                char method = this.log.charAt(i++);
                char status = this.log.charAt(i++);
                char cause = this.log.charAt(i++);
                if (STATUS_STARTED == status) {
                    bld.append(methodString(context, method));
                } else if (STATUS_SUCCEEDED == status) {
                    bld.append("-->")
                            .append(messageSucceeded);
                } else if (STATUS_FAILED == status) {
                    bld.append("-->")
                            .append(messageFailed);
                }
                bld.append(causeString(context, cause))
                        .append("\n");
            }
        } catch (Exception ignored) {
        }
    }

    private String methodString(Context context, @MethodCode char method) {
        if (METHOD_FIND == method) {
            return context.getString(R.string.cache_state_log_find);
        } else if (METHOD_DOWNLOAD == method) {
            return context.getString(R.string.cache_state_log_download);
        } else if (METHOD_SAVE == method) {
            return context.getString(R.string.cache_state_log_save);
        } else if (METHOD_LOAD == method) {
            return context.getString(R.string.cache_state_log_load);
        }
        // Unknown method codes give an empty string.
        return "";
    }

    private String causeString(Context context, @CauseCode char cause) {
        // Causes are wrapped in brackets; CAUSE_NONE and unknown codes give nothing.
        if (CAUSE_NONE == cause) {
            return "";
        }
        String str = null;
        if (CAUSE_FILE_NOT_FOUND == cause) {
            str = context.getString(R.string.cache_state_log_cause_file_not_found);
        } else if (CAUSE_FILE_EMPTY == cause) {
            str = context.getString(R.string.cache_state_log_cause_file_empty);
        } else if (CAUSE_FILE_CANT_READ == cause) {
            str = context.getString(R.string.cache_state_log_cause_file_cant_read);
        } else if (CAUSE_FILE_WRONG_FORMAT == cause) {
            str = context.getString(R.string.cache_state_log_cause_file_wrong_format);
        } else if (CAUSE_DATA_SIZE_TOO_SHORT == cause) {
            str = context.getString(R.string.cache_state_log_cause_data_size_too_short);
        } else if (CAUSE_DATA_FORMAT_NOT_SUPPORTED == cause) {
            str = context.getString(R.string.cache_state_log_cause_format_not_supported);
        } else if (CAUSE_DB_NO_RECORD == cause) {
            str = context.getString(R.string.cache_state_log_cause_db_no_record);
        } else if (CAUSE_CONNECTION_FAILED == cause) {
            str = context.getString(R.string.cache_state_log_cause_connection_failed);
        } else if (CAUSE_IO_ERROR == cause) {
            str = context.getString(R.string.cache_state_log_cause_io_error);
        } else if (CAUSE_404 == cause) {
            str = context.getString(R.string.cache_state_log_cause_404);
        } else if (CAUSE_INTERRUPTED == cause) {
            str = context.getString(R.string.cache_state_log_cause_interrupted);
        } else if (CAUSE_CANCEL == cause) {
            str = context.getString(R.string.cache_state_log_cause_cancel);
        }
        if (str != null) {
            return "[" + str + "]";
        }
        return "";
    }

    /**
     * 获取用于调试的状态日志。
     *
     * @return
     */
    public String log(Context context) {
        StringBuilder bld = new StringBuilder();
        // The debug output shows only whether error is set, not its text, and appends the decoded
        // log as the last field.
        bld.append("CacheState{");
        bld.append("ncode='").append(ncode).append('\'')
                .append(", number=").append(number)
                .append(", getTextState=").append(getTextState)
                .append(", saveTextState=").append(saveTextState)
                .append(", loadTextState=").append(loadTextState)
                .append(", exists=").append(exists)
                .append(", images=").append(images)
                .append(", errorStatus=").append(errorStatus)
                .append(", error=").append(error == null ? "no" : "yes")
                .append(", lastAccessFile=").append(lastAccessFile)
                .append(", lastAccessUrl=").append(lastAccessUrl)
                .append(", log=");
        writeLogString(context, bld);
        bld.append('}');
        return bld.toString();
    }

}
