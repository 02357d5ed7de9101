/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the digest as hex.
 */
package com.obtetra.accmobile.library.webservice;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleSHA1 {

    /**
     * @return The lower-case hex SHA-1 of the text's UTF-8 bytes.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The 0xff mask turns a signed byte into 0..255, so -1 prints as ff; %02x pads 10 to
            // 0a, giving 40 characters for the 20-byte digest.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
