/*
 * Wraps the app-private SharedPreferences store of one name and forwards every interface call
 * unchanged to the single delegate obtained in the constructor. Reads, edits and listener
 * registration all reach that same store, so a caller can pass around a SharedPreferences already
 * bound to a fixed file.
 */
package com.obdarel.wearable.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/** The app's SharedPreferences file of the given name. */
public class NamedPreferences implements SharedPreferences {

    private final SharedPreferences prefs;

    public NamedPreferences(Context context, String name) {
        // MODE_PRIVATE limits the file to this app. The Context hands back the same instance for
        // the same name in a process, so two wrappers of one name see the same data.
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override public Map<String, ?> getAll() { return prefs.getAll(); }
    @Override public String getString(String key, String defValue) { return prefs.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return prefs.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return prefs.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return prefs.contains(key); }
    /**
     * The Editor belongs to the delegate, so its commit or apply writes the named file and
     * notifies listeners registered through this wrapper.
     */
    @Override public Editor edit() { return prefs.edit(); }
    /**
     * SharedPreferences keeps listeners only weakly, so the caller must hold its own reference or
     * callbacks may silently stop.
     */
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { prefs.registerOnSharedPreferenceChangeListener(l); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { prefs.unregisterOnSharedPreferenceChangeListener(l); }
}
