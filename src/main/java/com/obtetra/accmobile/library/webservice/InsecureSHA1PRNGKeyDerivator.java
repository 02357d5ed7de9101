package com.obtetra.accmobile.library.webservice;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the key that credentials were stored under before the salt file existed: a
 * deterministic SHA-1 stream of the seed, used only to read that old data.
 */
class InsecureSHA1PRNGKeyDerivator {

    /**
     * Block n of the stream is SHA-1(seed || n as 4 big-endian bytes), n = 0, 1, ...; the blocks
     * are concatenated and cut to keySizeInBytes.
     */
    static byte[] deriveInsecureKey(byte[] seed, int keySizeInBytes) {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] key = new byte[keySizeInBytes];
        for (int counter = 0, offset = 0; offset < keySizeInBytes; counter++) {
            sha1.update(seed);
            sha1.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
            byte[] block = sha1.digest();
            int n = Math.min(block.length, keySizeInBytes - offset);
            System.arraycopy(block, 0, key, offset, n);
            offset += n;
        }
        return key;
    }
}
