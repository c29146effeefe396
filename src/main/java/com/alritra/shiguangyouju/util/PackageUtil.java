/*
 * Reads this app's package info and any installed package's signing certificates through
 * PackageManager, and turns a certificate into a lowercase hex fingerprint with a chosen
 * MessageDigest algorithm. getSingInfo ties these together: getSignatures fetches the
 * certificates, then getSignatureString hashes one of them. Failures are printed and turned into
 * null, or into a fixed text for an unavailable algorithm, rather than thrown.
 */
package com.alritra.shiguangyouju.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @Description : android包名类
 */
public class PackageUtil {

    /**
     * Serve both as the code keys getSingInfo accepts and as the algorithm names passed to
     * MessageDigest.getInstance.
     */
    public final static String SHA1 = "SHA1";
    public final static String SHA256 = "SHA256";
    public final static String MD5 = "MD5";

    /**
     * 获取Apk的版本号，是versionCode(是整数型的，方便比较大小)，而不是versionName
     *
     * @param context
     * @return
     */
    public static int getVersionCode(Context context) {
        PackageInfo pi = getPackageInfo(context);
        // getPackageInfo returns null on failure, and then reading versionCode throws
        // NullPointerException.
        return pi.versionCode;
    }



    /**
     * 获取apk包信息
     *
     * @param context
     * @return
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pkg = null;
        try {
            pkg = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pkg;
    }

    /**
     * 根据包名获取SingInfo
     *
     * @param context
     * @param pkgName 包名
     * @param code    获取类型的Sing值SHA1、SHA256、MD5
     */
    public static String getSingInfo(Context context, String pkgName, String code) {
        String sing = null;
        Signature[] signatures = getSignatures(context, pkgName);
        if (signatures == null) {
            return null;
        }
        // Only the first signature is hashed, since each matching branch breaks after one digest;
        // if code matches none of the three names, or the array is empty, sing stays null.
        for (Signature signat : signatures) {
            if (SHA1.equals(code)) {
                sing = getSignatureString(signat, SHA1);
                break;
            } else if (SHA256.equals(code)) {
                sing = getSignatureString(signat, SHA256);
                break;
            } else if (MD5.equals(code)) {
                sing = getSignatureString(signat, MD5);
                break;
            }
        }
        return sing;
    }

    public static Signature[] getSignatures(Context context, String pkgName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            // An unknown package name lands in the catch and yields null, which getSingInfo passes
            // straight back.
            return packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getSignatureString(Signature sig, String type) {
        byte[] hexBytes = sig.toByteArray();
        // Returned unchanged when the algorithm name is not available, because
        // NoSuchAlgorithmException is caught below.
        String fingerprint = "error!";
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                byte[] digestBytes = digest.digest(hexBytes);
                StringBuilder sb = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    // OR-ing with 0x100 forces three hex digits, so substring(1,3) keeps a
                    // zero-padded pair: byte 0x0A becomes 0x10A, "10a", then "0a"; byte -1 masks
                    // to 0xFF, becomes "1ff", then "ff".
                    sb.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1, 3));
                }
                fingerprint = sb.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return fingerprint;
    }

}
