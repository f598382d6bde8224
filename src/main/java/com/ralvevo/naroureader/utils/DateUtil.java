/*
 * Formats and parses date-time strings. The JST helpers use Tokyo time as the reference zone,
 * while getDateString uses the device zone. The parse family turns loosely written dates into
 * "yyyy-MM-dd HH:mm:ss" style text: readContinuousNumber reads runs of digits and keeps its cursor
 * in a three-int scratch array, and append writes each run zero-padded. equals walks two strings
 * the same way and compares them field by field. The static entry points allocate fresh scratch
 * buffers on each call, while DateParser keeps one set and resets it before every call.
 */
package com.ralvevo.naroureader.utils;

import android.text.format.DateFormat;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings({"SimpleDateFormat", "WeakerAccess"})
public class DateUtil {

    private static final String SDF_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final char DEFAULT_DATE_SEPARATOR = '-';
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd kk:mm:ss";

    public static Calendar jstInstance() {
        return Calendar.getInstance(jstTimeZone(), Locale.JAPAN);
    }

    // Falls back to a fixed +09:00 offset when the zone database does not know Asia/Tokyo, because
    // getTimeZone then returns GMT instead.
    public static TimeZone jstTimeZone() {
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        if (!"Asia/Tokyo".equals(tz.getID())) {
            tz = TimeZone.getTimeZone("GMT+09:00");
        }
        return tz;
    }

    public static Date getNow() {
        return Calendar.getInstance().getTime();
    }

    public static String getDateString() {
        return getDateString(getNow());
    }

    public static String getDateString(Date date) {
        return getDateString(DEFAULT_FORMAT, date);
    }

    public static String getDateString(Calendar calendar) {
        return DateFormat.format(DEFAULT_FORMAT, calendar).toString();
    }

    // Formats the calendar's instant in Tokyo time, whatever zone the calendar itself uses.
    public static String jstString(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat(SDF_FORMAT, Locale.JAPANESE);
        sdf.setTimeZone(jstTimeZone());
        return sdf.format(calendar.getTime());
    }

    public static String jstString(String format, Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPANESE);
        sdf.setTimeZone(jstTimeZone());
        return sdf.format(calendar.getTime());
    }

    public static String getDateString(String format, Date date) {
        return DateFormat.format(format, date).toString();
    }

    // Reads strict SDF_FORMAT text as Tokyo time into a Tokyo calendar. Text that does not parse
    // yields null rather than an exception.
    public static Calendar calendarFrom(String date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(SDF_FORMAT, Locale.JAPANESE);
            sdf.setTimeZone(jstTimeZone());
            Date date1 = sdf.parse(date);
            if (date1 == null) return null;
            Calendar calendar = jstInstance();
            calendar.setTimeInMillis(date1.getTime());
            return calendar;
        } catch (ParseException ignore) {
            return null;
        }
    }

    public static String parse(String date) throws ParseException {
        return parse(date, '-', true);
    }

    public static String parse(String date, char splitter, boolean result_has_seconds) throws ParseException {
        return parse(date, splitter, result_has_seconds, new int[3], new StringBuilder(20));
    }

    // Builds the result in sb, while temp holds the last number read (value, significant digits,
    // next read index). The year must read as four significant digits, the month as 1–12 and the
    // day as 1–31. Once the day is read the text is valid, and a missing time becomes zeros. Hour
    // 0–24, minute 0–60 and second 0–60 are accepted. For example, "2024/1/5 7:03" with '-' and
    // seconds gives "2024-01-05 07:03:00", and "2024-01-05" gives "2024-01-05 00:00:00".
    private static String parse(String date, char splitter, boolean result_has_seconds, final int[] temp, final StringBuilder sb) throws ParseException {
        boolean isWrongFormat = true;
        if (date != null && date.length() != 0) {
            // The do/while(false) lets each failed check break straight to the error handling
            // below.
            do {
                readContinuousNumber(date, 4, temp);
                if (4 == temp[1]) {
                    append(sb, temp, 4);
                } else {
                    break;
                }

                readContinuousNumber(date, 2, temp);
                if (temp[1] != 0) {
                    int month = temp[0];
                    if (month < 1 || 12 < month) break;
                } else {
                    break;
                }

                sb.append(splitter);
                append(sb, temp, 2);
                readContinuousNumber(date, 2, temp);
                if (temp[1] != 0) {
                    int day = temp[0];
                    if (day < 1 || 31 < day) break;
                } else {
                    break;
                }

                sb.append(splitter);
                append(sb, temp, 2);
                // The date part is complete at this point; everything after it is optional, except
                // that an hour must be followed by minutes.
                isWrongFormat = false;
                readContinuousNumber(date, 2, temp);
                boolean hasHour = temp[1] != 0;
                if (hasHour) {
                    int hour = temp[0];
                    if (hour < 0 || 24 < hour) {
                        isWrongFormat = true;
                        break;
                    }
                }
                // Without an hour, temp still holds the empty read with zero digits, so append
                // writes "00". The same zeros then fill the minutes and seconds.
                sb.append(" ");
                append(sb, temp, 2);
                if (hasHour) {
                    readContinuousNumber(date, 2, temp);
                    if (temp[1] != 0) {
                        int min = temp[0];
                        if (min < 0 || 60 < min) {
                            isWrongFormat = true;
                            break;
                        }
                    } else {
                        // An hour with no minutes after it is rejected.
                        isWrongFormat = true;
                        break;
                    }
                }
                sb.append(":");
                append(sb, temp, 2);

                if (result_has_seconds) {
                    if (hasHour) {
                        readContinuousNumber(date, 2, temp);
                        // Seconds are optional even after a time. When they are absent, temp[1] is
                        // 0 and "00" is appended.
                        if (temp[1] > 0) {
                            int sec = temp[0];
                            if (sec < 0 || 60 < sec) {
                                isWrongFormat = true;
                                break;
                            }
                        }
                    }
                    sb.append(":");
                    append(sb, temp, 2);
                }
            } while (false);
        } else {
            isWrongFormat = true;
        }
        if (isWrongFormat) {
            String msg;
            int errOffset;
            if (date == null) {
                msg = "date is null";
                errOffset = -1;
            } else {
                // The offset is the read position after the last number minus that number's
                // significant-digit count. For empty text it is 0.
                errOffset = temp[2] - temp[1];
                msg = "wrong date format: next to [" + sb + "]; full text [" + date + "] offset=" + errOffset;
            }
            throw new ParseException(msg, errOffset);
        }
        return sb.toString();
    }

    public static boolean equals(String source, String another) {
        return equals(source, another, new int[3], new int[3]);
    }

    // Year, month and day must match in both value and significant-digit count. If either string
    // has no hour, the dates alone decide, so "2024-01-05" equals "2024-01-05 10:00:00". Hours are
    // compared by value, minutes by value and count, and seconds differ only when both strings
    // have them with different values.
    private static boolean equals(String source, String another, final int[] temp1, final int[] temp2) {

        if (source == null) return another == null;
        if (another == null) return false;

        readContinuousNumber(source, 4, temp1);
        readContinuousNumber(another, 4, temp2);
        if (!(temp1[0] == temp2[0] && temp1[1] == temp2[1])) return false;
        readContinuousNumber(source, 2, temp1);
        readContinuousNumber(another, 2, temp2);
        if (!(temp1[0] == temp2[0] && temp1[1] == temp2[1])) return false;
        readContinuousNumber(source, 2, temp1);
        readContinuousNumber(another, 2, temp2);
        if (!(temp1[0] == temp2[0] && temp1[1] == temp2[1])) return false;

        readContinuousNumber(source, 2, temp1);
        readContinuousNumber(another, 2, temp2);
        boolean temp1_has_hours = temp1[1] != 0;
        boolean temp2_has_hours = temp2[1] != 0;
        if (!temp1_has_hours || !temp2_has_hours) {
            return true;
        } else if (temp1[0] != temp2[0]) {
            return false;
        }

        readContinuousNumber(source, 2, temp1);
        readContinuousNumber(another, 2, temp2);
        if (!(temp1[0] == temp2[0] && temp1[1] == temp2[1])) return false;

        readContinuousNumber(source, 2, temp1);
        readContinuousNumber(another, 2, temp2);
        if (temp1[0] != temp2[0] && temp1[1] != 0 && temp2[1] != 0) {
            return false;
        }

        return true;
    }

    // 从 result[2] 起读取最多 max_digits 位连续数字：result[0] 为数值，result[1] 为有效位数，result[2] 为下一读取位置
    private static void readContinuousNumber(String text, int max_digits, final int[] result) {
        // Non-digits before the first digit are skipped. Reading stops at the first non-digit
        // after a digit, or after max_digits digits. radix counts digits from the first non-zero
        // one, and an all-zero run counts as 1. So "0005" gives 5 and 1, "2024" gives 2024 and 4,
        // and no digits gives 0 and 0.
        int len = 0, radix = 0, value = 0;
        int i = result[2];
        int length = text.length();
        while (i < length && len < max_digits) {
            int digit = text.charAt(i++);
            if (Character.isDigit(digit)) {
                len++;
                value = value * 10 + Character.digit(digit, 10);
                if (value < 10) radix = 1;
                else radix++;
            } else if (len > 0) {
                break;
            }
        }
        result[0] = value;
        result[1] = radix;
        result[2] = i;
    }

    // Left-pads with zeros up to max_digits based on the significant digits, so 5 with one digit
    // becomes "05". With zero digits it writes only zeros, such as "00".
    private static void append(StringBuilder sb, int[] number, int max_digits) {
        for (int i = 0, n = max_digits - number[1]; i < n; ++i) sb.append(0);
        if (number[1] > 0) sb.append(number[0]);
    }

    // Reusable parser that holds its own scratch buffers. All calls on one instance share them, so
    // one instance serves one caller at a time.
    public static class DateParser {
        private final int[] temp = new int[3];
        private final int[] temp1 = new int[3];
        private final StringBuilder sb = new StringBuilder(20);

        /**
         * Clears the builder and the read cursors, so each call starts at index 0 with an empty
         * result.
         */
        private void init() {
            sb.setLength(0);
            for (int i = 0; i < temp.length; i++) {
                temp[i] = 0;
                temp1[i] = 0;
            }
        }

        public String parse(@Nullable String date) throws ParseException {
            return parse(date, DEFAULT_DATE_SEPARATOR, true);
        }

        public String parse(@Nullable String date, char splitter, boolean result_has_seconds) throws ParseException {
            init();
            return DateUtil.parse(date, splitter, result_has_seconds, temp, sb);
        }

        public boolean equals(@Nullable String source, @Nullable String another) {
            init();
            return DateUtil.equals(source, another, temp, temp1);
        }
    }
}
