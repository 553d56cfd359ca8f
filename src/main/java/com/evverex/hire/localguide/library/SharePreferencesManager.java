/*
 * Wraps one private SharedPreferences file, named after the app's package, behind a single lazily
 * created instance. Each getter returns a fixed default when the key is absent. Each setter except
 * the boolean one treats a sentinel value as a request to delete the key. Every setter saves with
 * apply(), which updates memory at once and writes to disk in the background.
 */
package com.evverex.hire.localguide.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.evverex.hire.localguide.MyApplication;

public class SharePreferencesManager {

    private SharedPreferences preferences;
    private static SharePreferencesManager programSettings;
    /**
     * Set when the class loads, so the context from MyApplication must already exist the first
     * time this class is touched.
     */
    public static SharePreferencesManager me = getMe();

    private SharePreferencesManager() {
        preferences = MyApplication.getAppContext().getSharedPreferences(MyApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
    }

    public static SharePreferencesManager getMe() {
        if (programSettings == null) {
            programSettings = new SharePreferencesManager();
        }
        return programSettings;
    }

    public String getGenericString(String variable) {
        return preferences.getString(variable, null);
    }

    public void setGenericString(String variable, String value) {
        SharedPreferences.Editor preferences_editor = preferences.edit();
        if (value == null) {
            preferences_editor.remove(variable);
        } else {
            preferences_editor.putString(variable, value);
        }
        preferences_editor.apply();
    }

    public int getGenericInt(String variable) {
        return preferences.getInt(variable, -1);
    }

    public void setGenericInt(String variable, int value) {
        SharedPreferences.Editor preferences_editor = preferences.edit();
        // -1 deletes the key, and the getter's default is also -1, so storing -1 and reading it
        // back gives -1.
        if (value == -1) {
            preferences_editor.remove(variable);
        } else {
            preferences_editor.putInt(variable, value);
        }
        preferences_editor.apply();
    }

    public float getGenericFloat(String variable) {
        return preferences.getFloat(variable, 1000f);
    }

    public void setGenericFloat(String variable, float value) {
        SharedPreferences.Editor preferences_editor = preferences.edit();
        // -1 deletes the key, but the getter's default is 1000, so after storing -1 a read returns
        // 1000.
        if (value == -1) {
            preferences_editor.remove(variable);
        } else {
            preferences_editor.putFloat(variable, value);
        }
        preferences_editor.apply();
    }

    public boolean getGenericBoolean(String variable) {
        return preferences.getBoolean(variable, false);
    }

    public void setGenericBoolean(String variable, boolean value) {
        SharedPreferences.Editor preferences_editor = preferences.edit();
        preferences_editor.putBoolean(variable, value);
        preferences_editor.apply();
    }
}
