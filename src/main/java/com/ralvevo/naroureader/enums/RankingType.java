/*
 * Ranking periods, each with an id, a one-letter postfix, a title resource and its own
 * cache-timestamp key strings. latest maps a moment to the start of the period that contains it,
 * with BASE_HOUR as the daily cutover.
 */
package com.ralvevo.naroureader.enums;

import com.ralvevo.naroureader.R;

import java.util.Calendar;

public enum RankingType {
    Daily(0, 'd', R.string.ranking_title_daily),
    Weekly(1, 'w', R.string.ranking_title_weekly),
    Monthly(2, 'm', R.string.ranking_title_monthly),
    Quarter(3, 'q', R.string.ranking_title_quarter);

    /**
     * Hour at which a new ranking day begins; earlier times belong to the previous day.
     */
    public static final int BASE_HOUR = 7;

    public final int id;
    public final char postfix;
    public final int label;

    RankingType(int id, char postfix, int label) {
        this.id = id;
        this.postfix = postfix;
        this.label = label;
    }

    /**
     * Clones the input so the caller's Calendar is left untouched, then sets the time to
     * BASE_HOUR:00:00.000 on the same date.
     */
    private Calendar copy(Calendar calendar) {
        Calendar calendarCopied = (Calendar) calendar.clone();
        calendarCopied.set(Calendar.HOUR_OF_DAY, BASE_HOUR);
        calendarCopied.set(Calendar.MINUTE, 0);
        calendarCopied.set(Calendar.SECOND, 0);
        calendarCopied.set(Calendar.MILLISECOND, 0);
        return calendarCopied;
    }

    public Calendar latest(Calendar calendar) {
        Calendar calendarLatest = copy(calendar);

        // Times before 07:00 count as the previous day, so 06:30 becomes 07:00 of the day before.
        // This runs before the switch, so the weekly and monthly steps start from the adjusted
        // day.
        if (calendar.get(Calendar.HOUR_OF_DAY) < BASE_HOUR) {
            calendarLatest.add(Calendar.DAY_OF_MONTH, -1);
        }

        switch (this) {
            case Weekly: {
                int weekOfDay = calendarLatest.get(Calendar.DAY_OF_WEEK);
                int diff = Calendar.TUESDAY - weekOfDay;
                // Moves back to the latest Tuesday, counting today. Sunday (1) gives diff 2, and 2
                // minus 7 is -5. Friday (6) gives -3. Tuesday gives 0.
                calendarLatest.add(Calendar.DAY_OF_MONTH, weekOfDay < Calendar.TUESDAY/*火曜日*/ ? diff - 7 : diff);
            }
            break;
            case Monthly:
            case Quarter:
                // Monthly and Quarter both move only to the first day of the adjusted month.
                calendarLatest.set(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        return calendarLatest;
    }

    public String keyRankCachedAt() {
        switch (this) {
            case Weekly:
                return "ranking_w_rank_cached_at";
            case Monthly:
                return "ranking_m_rank_cached_at";
            case Quarter:
                return "ranking_q_rank_cached_at";
            case Daily:
            default:
                return "ranking_d_rank_cached_at";
        }
    }

    public String keyNovelCachedAt() {
        switch (this) {
            case Weekly:
                return "ranking_w_novel_cached_at";
            case Monthly:
                return "ranking_m_novel_cached_at";
            case Quarter:
                return "ranking_q_novel_cached_at";
            case Daily:
            default:
                return "ranking_d_novel_cached_at";
        }
    }

}
