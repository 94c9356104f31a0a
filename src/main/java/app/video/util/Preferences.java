/*
 * Wraps one private SharedPreferences file as a lazy singleton with typed get and put. init must
 * run first to store the application context; until then getInstance throws. get checks contains
 * before reading, so the 0, false or null fallbacks handed to SharedPreferences never come back
 * for an absent key.
 */
package app.video.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings over SharedPreferences. app.video.App calls init(Context) at start-up.
 * Key "local_save_file": save folder with a trailing separator ("" = the default folder).
 */
public class Preferences {

    private static final String FILE_NAME = "video_editor_prefs";
    /**
     * Holds the application context, so the static field keeps no Activity alive.
     */
    private static Context appContext;
    private static Preferences instance;
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Calling init again after getInstance has built the instance does not change the context
        // that instance uses.
        appContext = context.getApplicationContext();
    }

    public static synchronized Preferences getInstance() {
        if (instance == null) {
            if (appContext == null) {
                throw new IllegalStateException("Preferences.init was not called");
            }
            instance = new Preferences(appContext);
        }
        return instance;
    }

    /**
     * The stored value, or def when the key is absent. type is String, Integer, Long, Float or
     * Boolean.
     */
    public <T> T get(String key, Class<T> type, T def) {
        if (!prefs.contains(key)) {
            return def;
        }
        Object value;
        if (type == String.class) {
            // A key stored under another type makes these getters throw ClassCastException.
            value = prefs.getString(key, null);
        } else if (type == Integer.class) {
            value = prefs.getInt(key, 0);
        } else if (type == Long.class) {
            value = prefs.getLong(key, 0L);
        } else if (type == Float.class) {
            value = prefs.getFloat(key, 0f);
        } else if (type == Boolean.class) {
            value = prefs.getBoolean(key, false);
        } else {
            throw new IllegalArgumentException("Unsupported type " + type);
        }
        // type must be a boxed class such as Integer.class. int.class matches no branch above and
        // is rejected as unsupported.
        return type.cast(value);
    }

    /**
     * Stores a String, Integer, Long, Float or Boolean; null removes the key.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            throw new IllegalArgumentException("Unsupported type " + value.getClass());
        }
        // apply returns before the write reaches disk, yet a get right after still sees the new
        // value from memory.
        editor.apply();
    }
}
