package com.evviro.minimalistwallpapers.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings. Nothing in the app stores them: the defaults are AMOLED off, night mode
 * off, no font, and getSubs() true (a free user: ads on, edits refused).
 */
public class SharedPref {
    public static final String PREFS = "settings";
    public static final String AMOLED = "amoled";
    public static final String NIGHT_MODE = "night_mode";
    public static final String FONT = "font";
    public static final String SUBS = "subs";

    private final SharedPreferences preferences;

    public SharedPref(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean loadAmoled() {
        return preferences.getBoolean(AMOLED, false);
    }

    public boolean loadNightModeState() {
        return preferences.getBoolean(NIGHT_MODE, false);
    }

    public String getFont() {
        return preferences.getString(FONT, "");
    }

    public boolean getSubs() {
        return preferences.getBoolean(SUBS, true);
    }
}
