/*
 * Reads connectivity from the system ConnectivityManager and addresses from the Java network
 * interfaces, returning false or "" instead of throwing.
 */
package com.dc.angry.utils.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state of the device.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when ConnectivityManager reports an active, connected network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        // getSystemService may return null, which is treated as no connection.
        ConnectivityManager cm = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // getActiveNetworkInfo is deprecated, hence the suppression above; null means no active
        // network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The first address of an up, non-loopback interface: IPv4 when useIPv4, else IPv6 (without
     * its zone). "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces are scanned in the order the system lists them, so "first" follows that
            // order.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                // Inside an interface, addresses of the unwanted family are skipped until one of
                // the wanted family appears.
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (useIPv4 && isIPv4) {
                        return address.getHostAddress();
                    }
                    if (!useIPv4 && !isIPv4) {
                        String host = address.getHostAddress();
                        // An IPv6 link-local address such as "fe80::1%wlan0" gives "fe80::1";
                        // without a '%' the whole host text is kept.
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (SocketException e) {
            // A failure while listing interfaces is only printed, and the method returns "".
            e.printStackTrace();
        }
        return "";
    }
}
