/*
 * Derives a device identifier and keeps it in a text file on external storage. getDeviceUID
 * returns the id stored in that file when the file checks out for this device. Otherwise it hashes
 * the Wi-Fi MAC address plus a fixed suffix with MD5 and writes the result back. A hash of
 * ANDROID_ID is saved with it, and later reads are checked against that hash.
 */
package ru.calrania.delfinmobile.utils;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public class DeviceUID {
    /**
     * Formats the wlan0 hardware address as colon-separated uppercase hex, e.g. bytes 1A 2B 3C...
     * give "1A:2B:3C:...". A null address gives "", and a missing interface or any exception gives
     * the fixed fallback address.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:",b));
                    }

                    // Removes the colon left after the last byte.
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }

        } catch (Exception ex) {
            // ignore
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Overwrites the file on external storage. A null array writes nothing, and I/O errors are
     * dropped, in which case getDeviceUID regenerates the id on its next call.
     */
    public static void writeByteArrayToStorage(byte[] data, String fileName) {
        if (data == null) return;

        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            // ignore
        }
    }

    public static String getDeviceUID(Context context) {
        String tmp = readLicenseFile(context);
        if (tmp.length() == 0) {
            tmp = getMacAddr() + "delfinmobile";
            tmp = md5(tmp);
            writeLicenseFile(context, tmp);
        }
        return tmp;
    }

    /**
     * The file holds one line, "<id>:<check>", where check is the MD5 of this device's ANDROID_ID
     * plus a fixed suffix.
     */
    private static void writeLicenseFile(Context context, String s) {
        s += ":";
        s += md5(Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "salt");
        writeByteArrayToStorage(s.getBytes(), "dfmlicense.txt");
    }

    /**
     * Returns "" when the file is absent, unreadable or has no ':', or when its check was made on
     * another device, so the id gets regenerated. Otherwise the part before the first ':' is the
     * id.
     */
    private static String readLicenseFile(Context context) {
        File file = new File(Environment.getExternalStorageDirectory(), "dfmlicense.txt");
        if (!file.exists()) return "";
        BufferedReader reader = null;
        String s = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            s = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (s == null) return "";

        int i = s.indexOf(":");
        if (i < 0) return "";

        int j = i + 1;
        String g = md5(Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "salt");
        if (!s.substring(j).equals(g)) return "";

        return  s.substring(0, i);
    }

    private static String md5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // With US-ASCII each character becomes one byte, so md5.length() covers the whole
            // array.
            md.update(md5.getBytes(Charset.forName("US-ASCII")), 0, md5.length());

            byte[] magnitude = md.digest();
            BigInteger bi = new BigInteger(1, magnitude);
            // Formats the digest as lowercase hex zero-padded to two characters per byte, so the
            // 16-byte MD5 always gives 32 characters, even when it starts with zero bytes.
            String hash = String.format("%0" + (magnitude.length << 1) + "x", bi);

            return hash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
