/*
 * Builds a one-line screen holding a single TextView with the app name followed by the package's
 * version name. If the package lookup fails, only a warning is logged.
 */
package com.fenridex.audioBookPlayer2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Plain screen naming the program and its version.
 */
public class AboutActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        T.d("AA onCreate");
        super.onCreate(savedInstanceState);
        // Starts empty so that a failed lookup still shows the app name, followed by a trailing
        // space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            T.w("AA no package info: " + e.getMessage());
        }
        TextView text = new TextView(this);
        text.setText(getString(R.string.app_name) + " " + version);
        setContentView(text);
    }
}
