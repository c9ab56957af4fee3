package com.dc.angry.utils.common;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.utils.sp.PreferKey;
import com.dc.angry.utils.sp.PreferManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Identity and facts of the device. The SDK's device id lives in the device store of
 * PreferManager.
 */
public final class DeviceUtil {
    public static final String ID_TYPE_ANDROID_ID = "android_id";
    public static final String ID_TYPE_UUID = "uuid";
    /** The ANDROID_ID shared by many devices of one old Android release; never taken as an id. */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private DeviceUtil() {
    }

    /**
     * The stored device id. On first use it is made from ANDROID_ID, or a random UUID when the
     * system has none, and stored with its type.
     */
    public static synchronized String getDeviceId() {
        String id = PreferManager.useDevice().get(PreferKey.Device.DEVICE_ID, "");
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        String androidId = Settings.Secure.getString(Utils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId) && !BROKEN_ANDROID_ID.equals(androidId)) {
            cacheDeviceId(androidId, ID_TYPE_ANDROID_ID);
            return androidId;
        }
        String uuid = UUID.randomUUID().toString();
        cacheDeviceId(uuid, ID_TYPE_UUID);
        return uuid;
    }

    /**
     * Stores a device id and its type, replacing any earlier one (used when migrating old data).
     */
    public static synchronized void cacheDeviceId(String deviceId, String type) {
        PreferManager.useDevice().set(PreferKey.Device.DEVICE_ID, deviceId);
        PreferManager.useDevice().set(PreferKey.Device.DEVICE_ID_TYPE, type);
    }

    /**
     * The hardware address of wlan0, else of the first other non-loopback interface that has
     * one, as "aa:bb:cc:dd:ee:ff"; "" when the system exposes none.
     */
    public static String getMacAddress() {
        String fallback = "";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback()) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                String text = formatMac(mac);
                if ("wlan0".equals(ni.getName())) {
                    return text;
                }
                if (fallback.isEmpty()) {
                    fallback = text;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return fallback;
    }

    private static String formatMac(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The device facts sent along with orders.
     */
    public static JSONObject packetDeviceInfo() {
        JSONObject info = new JSONObject();
        info.put("device_id", getDeviceId());
        info.put("brand", Build.BRAND);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("os", "Android");
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("sdk_int", Build.VERSION.SDK_INT);
        info.put("language", Locale.getDefault().toLanguageTag());
        return info;
    }
}
