/*
 * Answers connectivity questions through ConnectivityManager, measures ping latency by running the
 * system ping binary, and looks up a MAC address for the device. getMacAddress drives the MAC
 * search through getDeviceMacAddress, which chooses a strategy by API level: WifiInfo below 23,
 * sysfs files at 23, and from 24 up the interface bound to the local IPv4 address, then any
 * interface, then busybox ifconfig output. If that search yields null, getMacAddress may switch
 * Wi-Fi on and retry. Most failures are logged and turned into null, an empty string or -1 instead
 * of being thrown.
 */
package com.obdarel.wearable.smartband2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {

    /**
     * to determine if the current Internet connection is available
     */
    public static boolean isNetworkConnected(Context context) {
        // Get connectivity management object and Information Network
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Wi-Fi counts when it is connected; mobile counts only when it is both available and
        // connected. No other transport type is queried.
        NetworkInfo netWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Determine whether the network is connected
        return (netWorkInfo != null && netWorkInfo.isConnected())
                || (mobile != null && mobile.isAvailable() && mobile.isConnected());
    }

    /**
     * check if wifi is connected
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (info != null && info.isConnected());
    }

    public static String getMacAddress(Context context) {
        String mac = null;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The first attempt leaves the Wi-Fi state alone; the retry path below runs only when this
        // returns null.
        mac = getDeviceMacAddress(context);
        // 如果返回的MAC地址为null
        if (mac == null) {
            // 尝试打开Wifi
            boolean hasOpen = tryOpenWifi(wifi);
            // 获取新的MAC
            int i = 0;

            // Makes up to 30 attempts with a 100 ms sleep before each attempt after the first, so
            // it waits at most about 2.9 s for the adapter to report an address. An interrupt
            // skips only that one sleep.
            do {
                Log.i("maclog", "index = " + i);
                try {
                    if (i != 0) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mac = getDeviceMacAddress(context);
                if (mac != null) {
                    break;
                }
                i++;
            } while (i < 30);

            //如果是打开那么关闭wifi
            if (hasOpen) {
                // Wi-Fi is turned back off only when tryOpenWifi reported turning it on, so a
                // radio that was already on or enabling stays on.
                closeWifi(wifi);
            }
        }
        return mac;
    }

    /**
     * 尝试打开wifi
     */
    private static boolean tryOpenWifi(WifiManager wifi) {
        boolean hasOpen = true;
        Log.i("maclog", "---tryOpenMAC---");
        int state = wifi.getWifiState();
        // Both ENABLED and ENABLING count as already on and give false, so the caller will not
        // switch off Wi-Fi it did not turn on.
        if (state != WifiManager.WIFI_STATE_ENABLED && state != WifiManager.WIFI_STATE_ENABLING) {
            wifi.setWifiEnabled(true);
            hasOpen = true;
        } else {
            hasOpen = false;
        }
        Log.i("maclog", "---tryOpenMAC = ---" + hasOpen);
        return hasOpen;
    }

    /**
     * 关闭wifi
     */
    private static void closeWifi(WifiManager wifi) {
        wifi.setWifiEnabled(false);
    }

    public static float pingHost(int count, String host) {
        int exitValue;
        float ms = -1;
        Process process = null;
        try {
            // Because the arguments are passed as an array, host reaches ping as a single argument
            // with no shell parsing; count sets -c, the number of echo requests.
            process = Runtime.getRuntime().exec(new String[] {
                    "/system/bin/ping", "-c", String.valueOf(count), String.valueOf(host)});
        } catch (IOException e1) {
            Logger.debug("Contoso/NetworkUtil", e1.toString(), e1);
            return ms;
        }

        try {
            // Blocks until ping exits. Any non-zero exit, or an interrupt that sets exitValue to
            // -1, leads to a result of -1.
            exitValue = process.waitFor();
        } catch (InterruptedException e1) {
            exitValue = -1;
            Logger.debug("Contoso/NetworkUtil", e1.toString(), e1);
        }
        if (exitValue == 0) {
            BufferedReader buf =
                new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer strBuffer = new StringBuffer();
            String line = null;
            try {
                while ((line = buf.readLine()) != null) {
                    strBuffer.append(line + "\r\n");
                }
            } catch (IOException e) {
                Logger.debug("Contoso/NetworkUtil", e.toString(), e);
            }
            String result = strBuffer.toString();
            String time_pattern = "time=";
            String ms_pattern = "ms";
            // Only the first "time=" in the output is parsed, so the result is the first reply's
            // time, not an average. Example: "...ttl=55 time=12.3 ms" gives the substring "12.3 ",
            // which Float.parseFloat trims to 12.3. A missing "time=" makes start -1, which fails
            // the check below.
            int start = result.indexOf(time_pattern);
            int end = result.indexOf(ms_pattern, start);
            if (start > 0 && end > start) {
                String time = result.substring(start + time_pattern.length(), end);
                ms = Float.parseFloat(time);
            } else {
                ms = -1;
            }
            Logger.info("Contoso/NetworkUtil", host + ":\n" + result + " \ntime = " + ms);
        } else {
            ms = -1;
        }
        // Reached on every path after the process has started.
        process.destroy();
        return ms;
    }


    public static String getDeviceMacAddress(Context context) {
        String str = null;
        if (android.os.Build.VERSION.SDK_INT < 23) {
            str = getMacFromWifiInfo(context);
        } else if ((android.os.Build.VERSION.SDK_INT < 24)
            && (android.os.Build.VERSION.SDK_INT >= 23)) {
            str = getMacFromSystemFiles(context);
        } else if (android.os.Build.VERSION.SDK_INT >= 24) {
            Log.e("=====", "7.0以上");
            // Each probe is called once to test for emptiness and once more to take its value.
            if (!TextUtils.isEmpty(getInetMacAddress())) {
                str = getInetMacAddress();
            } else if (!TextUtils.isEmpty(getMacFromInterfaces())) {
                str = getMacFromInterfaces();
            } else {
                str = getMacFromIfconfig();
            }
        }
        return str;
    }

    public static String getMacFromWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        // This path has no permission check and no catch, unlike getMacFromWifiManager, so a
        // failure from WifiManager reaches the caller.
        return wifiInfo.getMacAddress();
    }

    public static String getMacFromSystemFiles(Context context) {
        String macAddress = "";
        // Below API 23, a non-empty answer from WifiManager is returned directly and the sysfs
        // files are not read.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            macAddress = getMacFromWifiManager(context);
            if (!TextUtils.isEmpty(macAddress)) {
                return macAddress;
            }
        }

        String macSerial = "";
        try {
            // Only the first line of the wlan0 address file is kept, trimmed. Any exception leaves
            // macSerial empty.
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String line = "";
            for (; null != line; ) {
                line = input.readLine();
                if (line != null) {
                    macSerial = line.trim();
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (Exception ex) {
            Log.e("----->NetInfoManager", "getMacAddress:" + ex.toString());
        }
        // Falls back to the eth0 address, uppercased and cut to 17 characters, the length of six
        // hex pairs joined by five colons, which drops any trailing newline. A missing or shorter
        // file throws, and the empty macSerial is returned.
        if (macSerial == null || "".equals(macSerial)) {
            try {
                return readFileToString("/sys/class/net/eth0/address").toUpperCase().substring(0,
                    17);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("----->NetInfoManager", "getMacAddress:" + e.toString());
            }
        }
        return macSerial;
    }

    private static String getMacFromWifiManager(Context context) {
        String str = null;

        if (hasWifiStatePermission(context)) {
            WifiManager wifiMan = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
            try {
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                str = wifiInfo.getMacAddress();
            } catch (Exception e) {
                Log.e("----->NetInfoManager", "getMacAddress0:" + e.toString());
            }
        }

        return str;
    }

    private static boolean hasWifiStatePermission(Context context) {
        // Granted when either the calling process or this app holds ACCESS_WIFI_STATE.
        return context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE")
            == PackageManager.PERMISSION_GRANTED;
    }

    private static String readFileToString(String sFileName) throws IOException {
        FileReader reader = new FileReader(sFileName);
        String sResult = readAll(reader);
        reader.close();
        return sResult;
    }

    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int len = 0;
        // Appends chunks of up to 4096 chars until read returns -1 at end of stream.
        while ((len = rd.read(buf)) >= 0) {
            sb.append(buf, 0, len);
        }
        return sb.toString();
    }





    public static String getInetMacAddress() {
        String macAddress = null;
        StringBuffer buf = new StringBuffer();
        NetworkInterface networkInterface = null;
        try {
            // Uses the interface that owns the first non-loopback IPv4 address. Any exception is
            // swallowed; a null hardware address also throws in the loop below, and both cases
            // return null.
            networkInterface = NetworkInterface.getByInetAddress(getLocalInetAddress());
            byte[] addr = networkInterface.getHardwareAddress();
            for (byte b : addr) {
                // %02X prints two uppercase hex digits per byte and treats a negative byte as
                // unsigned, so {0x00, (byte)0xAB} becomes "00:AB:" before the trailing colon is
                // removed.
                buf.append(String.format("%02X:", b));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            macAddress = buf.toString().toUpperCase();
        } catch (Exception e) {
        }
        return macAddress;
    }

    /**
     * 获取移动设备本地IP
     */
    private static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> en_netInterface =
                NetworkInterface.getNetworkInterfaces();
            while (en_netInterface.hasMoreElements()) {
                NetworkInterface ni = en_netInterface.nextElement();
                // 得到一个ip地址的列举
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();
                // 取第一个非回环的IPv4地址
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    // IPv4 is recognized only by the absence of ":" in the host address. Rejected
                    // candidates are reset to null, so a loopback or IPv6 address that comes last
                    // in the enumeration is not returned.
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) {
                        break;
                    } else {
                        ip = null;
                    }
                }
                // Stops at the first interface with a match. The result is null when no interface
                // has one or when enumeration throws SocketException.
                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    public static String getMacFromInterfaces() {
        Enumeration<NetworkInterface> interfaces = null;
        String mac = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (interfaces != null) {
            while (interfaces.hasMoreElements()) {
                // Interfaces are tried in enumeration order, and the first with a non-empty
                // hardware address wins, whatever kind of interface it is. A SocketException on
                // one interface skips only that interface.
                NetworkInterface nif = interfaces.nextElement();
                try {
                    byte[] macBytes = nif.getHardwareAddress();
                    mac = formatMacBytes(macBytes);
                    if (mac != null) {
                        return mac;
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }
        return mac;

    }


    private static String formatMacBytes(byte[] macBytes) {
        String mac = null;
        // A null or empty array gives null, which getMacFromInterfaces takes as a signal to try
        // the next interface.
        if (macBytes != null && macBytes.length != 0) {
            StringBuilder buf = new StringBuilder();
            for (byte b : macBytes) {
                buf.append(String.format("%02X:", b));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            mac = buf.toString();
        }
        return mac;
    }

    public static String getMacFromIfconfig() {
        // Gets the first output line containing "HWaddr", or null if none appears. For example,
        // "eth0 Link encap:Ethernet HWaddr 00:11:22:33:44:55 " becomes "00:11:22:33:44:55".
        String mac = execCommandUntil("busybox ifconfig", "HWaddr");
        //根据返回结果判断是否有值
        if (TextUtils.isEmpty(mac)) {
            mac = null;
        } else if (mac.length() > 0 && mac.contains("HWaddr")) {
            // Keeps everything after "HWaddr" except the line's last character, trimmed.
            mac = mac.substring(mac.indexOf("HWaddr") + 6, mac.length() - 1).trim();
        }
        return mac;
    }

    private static String execCommandUntil(String cmd, String untilStr) {
        String line = "";
        String result = "";
        Process pp = null;
        try {
            pp = Runtime.getRuntime().exec(cmd);
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            // Lines before the match are collected in result, but result is returned only when an
            // exception occurs. The normal outcomes are the matching line or null at end of
            // output.
            for (; null != line; ) {
                line = input.readLine();
                if (line == null || line.contains(untilStr)) {
                    return line;
                } else {
                    result += line;
                }
            }
        } catch (Exception ex) {
            line = result;
            ex.printStackTrace();
        } finally {
            if (pp != null) {
                pp.destroy();
            }
        }
        return line;
    }

}
