package com.dc.angry.utils.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.dc.angry.utils.common.Utils;

import java.util.Set;

/**
 * The SDK's key-value stores on SharedPreferences: a default store (also reached through the
 * static get/set/remove), a device store and an events store. Keys are listed in PreferKey.
 */
public final class PreferManager {
    private static final Store DEFAULT = new Store("dc_angry_prefer");
    private static final Store DEVICE = new Store("dc_angry_prefer_device");
    private static final Store EVENTS = new Store("dc_angry_prefer_events");

    private PreferManager() {
    }

    public static Store useDefault() {
        return DEFAULT;
    }

    public static Store useDevice() {
        return DEVICE;
    }

    public static Store useEvents() {
        return EVENTS;
    }

    public static <T> T get(String key, T defValue) {
        return DEFAULT.get(key, defValue);
    }

    public static void set(String key, Object value) {
        DEFAULT.set(key, value);
    }

    public static void remove(String... keys) {
        DEFAULT.remove(keys);
    }

    /**
     * One SharedPreferences file of the app, opened through Utils.getApp() on each use.
     */
    public static final class Store {
        private final String name;

        Store(String name) {
            this.name = name;
        }

        private SharedPreferences sp() {
            return Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        /**
         * The stored value, read with the getter of defValue's type (String, Integer, Long,
         * Float, Boolean or Set of String); defValue when the key is absent. A null defValue
         * reads a String.
         */
        @SuppressWarnings("unchecked")
        public <T> T get(String key, T defValue) {
            SharedPreferences sp = sp();
            Object value;
            if (defValue == null || defValue instanceof String) {
                value = sp.getString(key, (String) defValue);
            } else if (defValue instanceof Integer) {
                value = sp.getInt(key, (Integer) defValue);
            } else if (defValue instanceof Long) {
                value = sp.getLong(key, (Long) defValue);
            } else if (defValue instanceof Float) {
                value = sp.getFloat(key, (Float) defValue);
            } else if (defValue instanceof Boolean) {
                value = sp.getBoolean(key, (Boolean) defValue);
            } else if (defValue instanceof Set) {
                value = sp.getStringSet(key, (Set<String>) defValue);
            } else {
                throw new IllegalArgumentException("unsupported preference type: " + defValue.getClass());
            }
            return (T) value;
        }

        /**
         * Stores value with the putter of its type (String, Integer, Long, Float, Double as
         * Float, Boolean or Set of String); null removes the key. Written asynchronously.
         */
        @SuppressWarnings("unchecked")
        public void set(String key, Object value) {
            SharedPreferences.Editor editor = sp().edit();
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
            } else if (value instanceof Double) {
                editor.putFloat(key, ((Double) value).floatValue());
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            } else {
                throw new IllegalArgumentException("unsupported preference type: " + value.getClass());
            }
            editor.apply();
        }

        public void remove(String... keys) {
            SharedPreferences.Editor editor = sp().edit();
            for (String key : keys) {
                editor.remove(key);
            }
            editor.apply();
        }
    }
}
