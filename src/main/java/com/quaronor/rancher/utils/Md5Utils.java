/*
 * Returns the lowercase hex MD5 digest of a string's default-charset bytes, two digits per byte,
 * and returns the input unchanged if MD5 is unavailable.
 */
package com.quaronor.rancher.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static String md5(String str) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return str;
        }
        byte[] digest = messageDigest.digest(str.getBytes());
        StringBuilder md5 = new StringBuilder();
        for (int i = 0; i < digest.length; ++i) {
            int value = digest[i] & 0xFF;
            String hex = Integer.toHexString(value);
            // A byte of 5 gives hex "5", so a 0 is appended first to make "05".
            if (hex.length() < 2) {
                md5.append(0);
            }
            md5.append(hex);
        }
        return md5.toString();
    }

}
