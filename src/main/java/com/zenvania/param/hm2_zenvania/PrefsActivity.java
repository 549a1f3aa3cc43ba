package com.zenvania.param.hm2_zenvania;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen opened by the options button; its music switch (prefs_music_enabled) is read
 * by MainThread.playAudio.
 */
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
    }
}
