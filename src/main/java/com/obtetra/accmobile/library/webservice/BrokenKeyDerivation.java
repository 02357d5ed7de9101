/*
 * Encrypts strings under a key derived from a user string, and decrypts three stored formats: hex
 * data under a key from InsecureSHA1PRNGKeyDerivator with no IV, hex data under a PBKDF2 key at
 * 100 iterations with a stored IV, and "IV:data" hex under a PBKDF2 key at 10000 iterations.
 * unscramble picks the format from whether a "salt" file exists in the app's files directory and
 * whether the input contains a colon. scramble always writes the last format. The salt and the
 * stored IV are 16-byte files filled with random bytes on first need, so setApplicationContext
 * must be called first, or both public methods return null.
 */
package com.obtetra.accmobile.library.webservice;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class that attempts to decrypt legacy data.
 */
public class BrokenKeyDerivation
{
    /**
     * Uppercase digits, so toHex emits uppercase; toByte accepts either case because it parses
     * with radix 16.
     */
    private static final String HEX = "0123456789ABCDEF";
    private Context appContext;

    /**
     * 16 bytes; deriveKeySecurely multiplies it by 8 to ask PBKDF2 for a 128-bit output.
     */
    private static final int KEY_SIZE = 128 / 8; // 128-bit
    private static final int IV_SIZE = 128 / 8; // 128-bit
    private static final int ITERATIONS = 10000;
    /**
     * Chosen by unscramble only when the input has no colon; scramble never uses it.
     */
    private static final int LEGACY_ITERATIONS = 100; // scrambled strings without their own IV

    public String unscramble(String user, String scrambledString)
    {
        // Without a context the salt and IV files can't be located, so the call returns null
        // before fileExists would dereference it.
        if (appContext == null) return null;
        // Checked before any key derivation because deriveKeySecurely creates the salt file as a
        // side effect: once scramble has run, this returns false and later calls take the PBKDF2
        // branch.
        if (isDataStoredWithInsecureKey())
        {
            SecretKey insecure = deriveKeyInsecurely(user, KEY_SIZE);
            // A null IV sends encryptOrDecrypt down its no-IV branch; a wrong user string
            // typically fails the padding check and surfaces as a RuntimeException.
            byte[] plaintext = decryptData(toByte(scrambledString), null, insecure);
            return new String(plaintext, StandardCharsets.UTF_8);
        }
        else
        {
            // "IV:data" carries its own IV; plain "data" was scrambled with the stored IV.
            int sep = scrambledString.indexOf(':');
            SecretKey secure = deriveKeySecurely(user, KEY_SIZE, sep < 0 ? LEGACY_ITERATIONS : ITERATIONS);
            byte[] iv = sep < 0 ? retrieveIv() : toByte(scrambledString.substring(0, sep));
            // When sep is -1, sep + 1 is 0 and the whole string is the data; for "0A1B:FF00" the
            // IV comes from "0A1B" and the data from "FF00".
            byte[] plaintext = decryptData(toByte(scrambledString.substring(sep + 1)), iv, secure);
            return new String(plaintext, StandardCharsets.UTF_8);
        }
    }

    public String scramble(String user, String plaintextString)
    {
        if (appContext == null) return null;
        byte[] plaintext = plaintextString.getBytes(StandardCharsets.UTF_8);
        // retrieveSalt, reached from here, creates the salt file if it is absent.
        SecretKey secure = deriveKeySecurely(user, KEY_SIZE, ITERATIONS);
        byte[] iv = new byte[IV_SIZE];
        // A fresh random IV for each call, prepended in hex so unscramble can split it off at the
        // colon.
        new SecureRandom().nextBytes(iv);
        byte[] scrambled = encryptData(plaintext, iv, secure);
        return toHex(iv) + ":" + toHex(scrambled);
    }

    public void setApplicationContext(Context appContext)
    {
        this.appContext = appContext;
    }

    private static SecretKey deriveKeyInsecurely(String user, int size)
    {
        byte[] userBytes = user.getBytes(StandardCharsets.UTF_8);
        byte[] key = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(userBytes, size);
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Derive using PBKDF2 properly.
     */
    private SecretKey deriveKeySecurely(String user, int size, int iterations)
    {
        PBEKeySpec spec = new PBEKeySpec(
                user.toCharArray(),
                retrieveSalt(),
                iterations,
                size * 8
        );
        SecretKeyFactory skf;
        try
        {
            skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = skf.generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        }
        catch (Exception e)
        {
            // Any failure, including an unavailable algorithm, is rethrown unchecked, so callers
            // of scramble and unscramble see a RuntimeException.
            throw new RuntimeException("Deal with exceptions properly!", e);
        }
    }

    private static byte[] encryptOrDecrypt(byte[] data, SecretKey key, byte[] iv, boolean encrypt)
    {
        try
        {
            // Encryption always takes this CBC branch; decryption takes it only when an IV was
            // supplied.
            if (encrypt || iv != null)
            {
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS7PADDING");
                int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                aes.init(mode, key, new IvParameterSpec(iv));
                return aes.doFinal(data);
            }
            else
            {
                // Bare "AES" leaves mode and padding to the provider's default and uses no IV.
                Cipher aes = Cipher.getInstance("AES");
                aes.init(Cipher.DECRYPT_MODE, key);
                return aes.doFinal(data);
            }
        }
        catch (GeneralSecurityException e)
        {
            // Also reached when decryption hits bad padding, since BadPaddingException is a
            // GeneralSecurityException.
            throw new RuntimeException("This is unconceivable!", e);
        }
    }

    /**
     * Will always encrypt securely, CBC mode, PKCS7 padding with an IV.
     */
    private static byte[] encryptData(byte[] data, byte[] iv, SecretKey key)
    {
        return encryptOrDecrypt(data, key, iv, true);
    }

    /**
     * Depending on the input parameters, can decrypt in a broken way or a secure way.
     * @param data The data to decrypt
     * @param iv The IV explaining what mode we will use
     * @param key The key
     * @return The decrypted data
     */
    private static byte[] decryptData(byte[] data, byte[] iv, SecretKey key)
    {
        return encryptOrDecrypt(data, key, iv, false);
    }

    private static byte[] toByte(String string)
    {
        // An odd trailing character is dropped; "0aff" gives {0x0A, (byte) 0xFF}. A non-hex pair
        // throws NumberFormatException.
        int len = string.length() / 2;
        byte[] arr = new byte[len];
        int i = 0;
        int pos = 0;
        while (i < len)
        {
            int result = Integer.valueOf(string.substring(pos, pos + 2), 16);
            arr[i] = (byte) result;
            i++;
            pos = pos + 2;
        }
        return arr;
    }

    private static void appendHex(StringBuffer sb, byte b)
    {
        // The mask undoes sign extension: (byte) 0xA5 is -91, and -91 >> 4 is -6, whose low nibble
        // 10 gives 'A'; the low nibble 5 gives '5', so the output is "A5".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt((b) & 0x0f));
    }

    public static String toHex(byte[] bytes)
    {
        if (bytes == null) return "";
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
        {
            appendHex(sb, bytes[i]);
        }
        return sb.toString();
    }

    public boolean isDataStoredWithInsecureKey()
    {
        // The salt file's presence is the only marker of which key derivation the stored data
        // uses.
        return !fileExists("salt");
    }

    private byte[] retrieveIv()
    {
        byte[] iv = new byte[IV_SIZE];
        // The one stored IV that strings scrambled without their own IV all used.
        readFromFileOrCreateRandom("iv", iv);
        return iv;
    }

    private byte[] retrieveSalt()
    {
        // Sized by IV_SIZE, so the salt is 16 bytes.
        byte[] salt = new byte[IV_SIZE];
        readFromFileOrCreateRandom("salt", salt);
        return salt;
    }

    /**
     * Later calls for an existing file return the same bytes, which lets keys and the stored IV be
     * rebuilt across runs.
     */
    private void readFromFileOrCreateRandom(String filename, byte[] array)
    {
        if (fileExists(filename))
        {
            readBytesFromFile(filename, array);
        }
        else
        {
            new SecureRandom().nextBytes(array);
            writeToFile(filename, array);
        }
    }

    private boolean fileExists(String filename)
    {
        File file = new File(appContext.getFilesDir(), filename);
        return file.exists();
    }

    private void writeToFile(String filename, byte[] array)
    {
        // MODE_PRIVATE replaces any existing content of the file.
        try (FileOutputStream out = appContext.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            out.write(array);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Couldn't write to " + filename, e);
        }
    }

    private void readBytesFromFile(String filename, byte[] array)
    {
        try (FileInputStream in = appContext.openFileInput(filename))
        {
            for (int i = 0; i < array.length;)
            {
                int read = in.read(array, i, array.length - i);
                // End of stream before the array is full throws, so a file shorter than the array
                // fails; extra bytes beyond it are ignored.
                if (read <= 0)
                {
                    throw new RuntimeException("Couldn't read from " + filename);
                }
                i += read;
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Couldn't read from " + filename, e);
        }
    }
}
