package com.pelrorel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own preferences. */
public class DxPreferenceHelper {
    /**
     * A file apart from the package-named preferences that SubmitLoginInfo reads.
     */
    private static final String PREF_NAME = "dx_preferences";

    private SharedPreferences pref;

    public DxPreferenceHelper(Context context) {
	pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void putInt(String key, int value) {
	// commit writes synchronously and blocks until stored; each put opens its own editor.
	pref.edit().putInt(key, value).commit();
    }

    public void putString(String key, String value) {
	pref.edit().putString(key, value).commit();
    }

    public String getString(String key, String defValue) {
	return pref.getString(key, defValue);
    }
}
