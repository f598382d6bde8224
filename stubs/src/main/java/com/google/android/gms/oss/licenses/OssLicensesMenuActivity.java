// Stand-in for Play services' oss-licenses OssLicensesMenuActivity: a screen with a title only.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {
    private static final String TITLE = "Open source licenses";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TITLE);
        TextView title = new TextView(this);
        title.setText(TITLE);
        setContentView(title);
    }
}
