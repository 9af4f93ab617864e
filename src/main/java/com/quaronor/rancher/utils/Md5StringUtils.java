/*
 * Hashes a string's bytes, encoded with the platform default charset, with MD5 and returns the
 * 32-character lowercase hex digest, or an empty string if MD5 is unavailable.
 */
package com.quaronor.rancher.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5StringUtils {
    public static String md5(final String s) {
        StringBuffer hexString = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            byte[] hash = md.digest(s.getBytes());
            for (int i = 0; i < hash.length; i++) {
                // Masking turns each byte into 0 to 255; values below 0x10 give one hex digit, so
                // a zero is prefixed, e.g. 0x0a becomes "0a".
                if ((0xff & hash[i]) < 0x10) {
                    hexString.append("0").append(Integer.toHexString((0xFF & hash[i])));
                } else {
                    hexString.append(Integer.toHexString(0xFF & hash[i]));
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexString.toString();
    }
}
