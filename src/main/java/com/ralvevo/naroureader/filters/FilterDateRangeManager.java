/*
 * Parses a date-range filter condition stored in a FilterSubBean as column:amount unit:direction,
 * exposes the parts as public fields, and rebuilds the stored string from them.
 */
package com.ralvevo.naroureader.filters;

import android.text.TextUtils;

import com.ralvevo.naroureader.beans.FilterSubBean;

public class FilterDateRangeManager {
    private static final String SEPARATOR = ":";
    private static final String SEPARATOR_CONDITION = " ";

    private static final String DIRECTION_BEFORE = "b";
    private static final String DIRECTION_AFTER = "a";

    public String columnName;
    public int conditionValue;
    public String conditionUnit;
    public String condition;// = $conditionValue $conditionUnit
    public boolean isDirectionBefore;

    /**
     * FilterSubBeanから新しいFilterDateRangeManagerを生成します
     */
    public static FilterDateRangeManager newInstance(FilterSubBean filterSubBean) {
        // Returns null when the condition is empty or does not split into exactly three parts, as
        // with "x:3 d".
        if (TextUtils.isEmpty(filterSubBean.getCondition())) {
            return null;
        }

        String[] split = filterSubBean.getCondition().split(SEPARATOR);
        if (3 != split.length) {
            return null;
        }

        FilterDateRangeManager filterDateRangeManager = new FilterDateRangeManager();
        filterDateRangeManager.columnName = split[0];
        filterDateRangeManager.condition = split[1];
        // Only "b" means before; any other direction text counts as after.
        filterDateRangeManager.isDirectionBefore = DIRECTION_BEFORE.equals(split[2]);

        // splitCondition:
        // index:0 = value (int)
        // index:1 = unit (string)
        String[] splitCondition = filterDateRangeManager.condition.split(SEPARATOR_CONDITION);
        // Trace for "x:-3 d:b": condition stays "-3 d", conditionValue becomes 3 and conditionUnit
        // becomes "d". A non-integer amount throws NumberFormatException, and a missing unit
        // throws ArrayIndexOutOfBoundsException.
        filterDateRangeManager.conditionValue = Math.abs(Integer.parseInt(splitCondition[0]));
        filterDateRangeManager.conditionUnit = splitCondition[1];
        return filterDateRangeManager;
    }

    /**
     * FilterSubBeanのconditionに保存する文字列を作成します
     */
    public String toConditionString() {
        // Built from columnName, condition and direction only, so changes to conditionValue or
        // conditionUnit show up only after condition is reassigned.
        return columnName + SEPARATOR + condition + SEPARATOR + (isDirectionBefore
                ? DIRECTION_BEFORE : DIRECTION_AFTER);
    }
}
