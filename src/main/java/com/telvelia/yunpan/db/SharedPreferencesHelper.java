/*
 * Provides typed read/write access to a single app-private preferences file named "OneSpace",
 * which each call fetches again from the application context. The typed put overloads write
 * synchronously with commit() and return whether the write succeeded. The Object-based put writes
 * with apply() and returns nothing. Each get returns the stored value, or the supplied default
 * when the key is absent.
 */
package com.telvelia.yunpan.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvelia.yunpan.MyApplication;

public class SharedPreferencesHelper {
    /**
     * Every method uses this file name, so values written here are visible only to reads made
     * through this same name.
     */
    private static final String SHARED_PREFERENCES_NAME = "OneSpace";

    public static boolean put(String _key, String _value) {
        SharedPreferences preferences = MyApplication.getAppContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(_key, _value);
        // commit() blocks until the write reaches disk and returns false if it fails.
        return editor.commit();
    }

    public static String get(String _key, String _defValue) {
        SharedPreferences preferences = MyApplication.getAppContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // SharedPreferences throws ClassCastException if the key holds a value of another type,
        // such as a boolean written by put(key, true).
        return preferences.getString(_key, _defValue);
    }

    public static boolean put(String _key, boolean _value) {
        SharedPreferences preferences = MyApplication.getAppContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(_key, _value);
        return editor.commit();
    }

    public static boolean get(String _key, boolean _defValue) {
        SharedPreferences preferences = MyApplication.getAppContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(_key, _defValue);
    }

    public static boolean put(String _key, long _value) {
        SharedPreferences preferences = MyApplication.getAppContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(_key, _value);
        return editor.commit();
    }

    public static long get(String _key, long _defValue) {
        SharedPreferences preferences = MyApplication.getAppContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(_key, _defValue);
    }
    public static boolean put(String _key, int _value) {
        SharedPreferences preferences = MyApplication.getAppContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(_key, _value);
        return editor.commit();
    }

    public static int get(String _key, int _defValue) {
        SharedPreferences preferences = MyApplication.getAppContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(_key, _defValue);
    }

    /**
     * 保存数据，根据值的类型选择对应的写入方法
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences sp = MyApplication.getAppContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The branch is chosen by the value's runtime class. For example, 5L is boxed to Long,
        // fails the String, Integer and Float tests, and is stored with putLong.
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else editor.putString(key, object.toString());
        // apply() updates memory at once and writes to disk in the background, so a failed write
        // goes unreported.
        editor.apply();
    }

    /**
     * 得到保存数据的方法，我们根据默认值得到保存的数据的具体类型，然后调用相对于的方法获取值
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = MyApplication.getAppContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // The getter is picked from the default's runtime class. get(ctx, "k", 0) autoboxes 0 to
        // Integer and calls getInt. A null or Double default skips the lookup and returns null.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else return null;

    }
}
