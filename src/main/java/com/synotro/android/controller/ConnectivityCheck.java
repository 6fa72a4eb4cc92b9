/*
 * Runs off the UI thread to check whether the device has a usable local network. It reports the
 * result to a Handler as a Message with what 7, and obj holds TRUE if Wi-Fi is connected or the
 * device is tethering, otherwise FALSE. If neither holds and Wi-Fi is switched off, it turns Wi-Fi
 * on and sets arg1 to 1. getUsableAddress separately scans network interfaces for a local address.
 * isTethered finds a hidden ConnectivityManager method by reflection.
 */
package com.synotro.android.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** ConnectivityCheck class wraps up the functionality for checking for Network-related
 * Connectivity: Wifi and Tethering.
 */
public class ConnectivityCheck implements Runnable {
    private Handler handler;
    private Context context;

    /**
     * Package-private; the context is used only for system services, and the handler receives the
     * single result message.
     */
    ConnectivityCheck(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
    }

    /** run is a required method to implement the Runnable interface; when the thread is started, this code runs
     */
    public void run() {
        // arg1 stays 0 unless this run switched Wi-Fi on; obj is set only inside the try block.
        Message msg = Message.obtain();
        msg.what = 7;
        msg.arg1 = 0;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // check state of Wifi only
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A connected Wi-Fi network skips the tethering check.
            if (info.isConnected()) {
                msg.obj = Boolean.TRUE;
            } else {
                if (isTethered(connectivityManager)) {
                    msg.obj = Boolean.TRUE;
                } else {
                    // The result is FALSE even when Wi-Fi gets enabled here, because enabling the
                    // radio does not connect it yet; arg1 = 1 tells the handler that Wi-Fi was
                    // just switched on.
                    msg.obj = Boolean.FALSE;
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                        msg.arg1 = 1;
                    }
                }
            }
        } catch (Exception ex) {
            // If anything throws before obj is assigned, the message still goes out with obj null
            // and arg1 0.
            Log.v("SynoTro.ConnectivityCheck", "Exception verifying network connection:" + ex.getMessage(), ex);
        }
        // The message is always sent, even after an exception, and is handled on the handler's
        // thread.
        handler.sendMessageDelayed(msg, 1);
    }

    /** getUsableAddress is a static helper that returns the first non-loopback address of the wl0.1 or eth0 interface, or null if there is none
     */
    public static InetAddress getUsableAddress() throws SocketException {
        InetAddress address = null;
        // Interfaces and addresses are checked in enumeration order. The first non-loopback
        // address of either named interface wins, whether IPv4 or IPv6. If none is found, null is
        // returned.
        for (Enumeration<NetworkInterface> ife = NetworkInterface.getNetworkInterfaces(); ife.hasMoreElements();) {
            NetworkInterface nif = ife.nextElement();
            if ("wl0.1".equals(nif.getName()) || "eth0".equals(nif.getName())) {
                for (Enumeration<InetAddress> ipe = nif.getInetAddresses(); ipe.hasMoreElements();) {
                    InetAddress ip = ipe.nextElement();
                    if (!ip.isLoopbackAddress()) {
                        return ip;
                    }
                }
            }
        }
        return address;
    }

    /** a helper method to discover if the device is tethering, using the hidden getTetheredIfaces method
     */
    boolean isTethered(ConnectivityManager connectivityManager) {
        boolean tethered = false;
        // getDeclaredMethods looks only at methods declared on the manager's runtime class, not on
        // its superclasses.
        for (Method method : connectivityManager.getClass().getDeclaredMethods()) {
            if (method.getName().equals("getTetheredIfaces")) {
                try {
                    String[] res = (String[]) method.invoke(connectivityManager);
                    // A null or empty array of tethered interface names means no tethering.
                    if (null != res && res.length > 0) {
                        return true;
                    }
                    return tethered;
                } catch (IllegalArgumentException e) {
                    return tethered;
                } catch (IllegalAccessException e) {
                    return tethered;
                } catch (InvocationTargetException e) {
                }
            }
        }
        return tethered;
    }
}
