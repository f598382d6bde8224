/*
 * Pushes the current item count, theme, ad type and view mode to analytics in one pass.
 */
package com.ralvevo.naroureader.ads;

public class BatchModule {

    public static void runWeekly() {
        AnalyticsModule instance = AnalyticsModule.getInstance();
        instance.setItemCount();
        instance.setTheme();
        instance.setAdType();
        instance.setViewMode();
    }
}
