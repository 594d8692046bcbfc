package com.fenridex.audioBookPlayer2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen opened from both menus. It edits the default shared preferences that Conf reads;
 * the caller reloads Conf when this activity returns.
 */
public class EditSettings extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        T.d("ES onCreate");
        super.onCreate(savedInstanceState);
        // Each change is saved to the default shared preferences as soon as it is made.
        addPreferencesFromResource(R.xml.settings);
    }
}
