/*
 * Checks how Gateway and Server credentials are written by archive() and read back by the JSON
 * constructors. Archives must hold neither username nor password in plain text, and two archives
 * of one gateway must differ. The second test builds records by hand in two older encodings and
 * loads them. The first is AES with a key from InsecureSHA1PRNGKeyDerivator; the second is AES/CBC
 * with a PBKDF2 key from the salt file and an iv file. Its steps run in order: no salt file at
 * start, none after the first load, one after the next archive.
 */
package com.obtetra.accmobile.library.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.data.gids.ServerGid;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Credentials kept at rest: archived scrambled, read back by load(), also in the forms used before the salt file and before the IV was kept with them. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsAtRestTest
{
    @Test
    public void archivedGatewayAndServerHoldNoPlainPasswordAndLoadBack() throws Exception
    {
        Gateway gateway = new Gateway();
        gateway.setIpAddress("gateway.example");
        gateway.setPortNumber("8443");
        gateway.setUsername("operator");
        gateway.setPassword("s3cret-gw");
        JSONObject archived = gateway.archive();
        assertFalse(archived.toString().contains("s3cret-gw"));
        // The username is encrypted as well, not only the password.
        assertFalse(archived.toString().contains("operator"));
        // Two archives of the same object give different ciphertext, so the output is not fixed by
        // password and address alone.
        assertNotEquals(archived.getString("password_key"), gateway.archive().getString("password_key"));

        Gateway loaded = new Gateway(archived);
        assertEquals("operator", loaded.getUsername());
        assertEquals("s3cret-gw", loaded.getPassword());

        Server server = new Server(new ServerGid("srv1", "gw1"), "Server 1", null, "admin", "s3cret-srv", null, null, null, null);
        JSONObject serverArchive = server.archive();
        assertFalse(serverArchive.toString().contains("s3cret-srv"));
        Server serverLoaded = new Server(serverArchive);
        assertEquals("admin", serverLoaded.getUsername());
        assertEquals("s3cret-srv", serverLoaded.getPassword());
    }

    @Test
    public void credentialsStoredBeforeTheSaltFileAreReadBack() throws Exception
    {
        // The salt file sits in the app's files directory.
        File salt = new File(MainController.getInstance().getApplicationContext().getFilesDir(), "salt");
        // Precondition: the older record must be read while no salt exists.
        assertFalse(salt.exists());
        // The key text is the record's ipaddress_key and portnumber_key joined by an underscore,
        // "old.example" + "_" + "443". Loading must rebuild the same text from those fields.
        byte[] key = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey("old.example_443".getBytes(StandardCharsets.UTF_8), 16);
        // Plain "AES" takes the provider's default mode and padding, with no IV.
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // This record has no id key.
        JSONObject old = new JSONObject()
                .put("name_key", "Old")
                .put("ipaddress_key", "old.example")
                .put("portnumber_key", "443")
                .put("username_key", BrokenKeyDerivation.toHex(aes.doFinal("viewer".getBytes(StandardCharsets.UTF_8))))
                .put("password_key", BrokenKeyDerivation.toHex(aes.doFinal("old-pass".getBytes(StandardCharsets.UTF_8))));

        Gateway loaded = new Gateway(old);
        assertEquals("viewer", loaded.getUsername());
        assertEquals("old-pass", loaded.getPassword());
        // A record with no id gets a fresh one.
        assertFalse(loaded.getGid().getBaseIdString().isEmpty());
        // Reading the old form writes nothing; only archiving creates the salt.
        assertFalse(salt.exists());

        // The next archive moves the data to the salted form for good.
        JSONObject rearchived = loaded.archive();
        assertTrue(salt.exists());
        // The rearchived record, now in the salted form, must also load back.
        assertEquals("old-pass", new Gateway(rearchived).getPassword());

        // So is the salted form that scrambled with the stored "iv" file and 100 iterations.
        byte[] iv = new byte[16];
        // The iv file sits next to the salt file, where loading is expected to read it.
        Files.write(new File(salt.getParentFile(), "iv").toPath(), iv);
        // PBKDF2 over the same host_port text with the salt file's bytes, 100 iterations and 128
        // bits gives this form's AES-128 key.
        byte[] saltedKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("old.example_443".toCharArray(), Files.readAllBytes(salt.toPath()), 100, 128)).getEncoded();
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS7PADDING");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(saltedKey, "AES"), new IvParameterSpec(iv));
        // doFinal resets the cipher to its state after init, so each field is encrypted on its own
        // with the same key and IV.
        old.put("password_key", BrokenKeyDerivation.toHex(cbc.doFinal("salted-pass".getBytes(StandardCharsets.UTF_8))));
        old.put("username_key", BrokenKeyDerivation.toHex(cbc.doFinal("viewer".getBytes(StandardCharsets.UTF_8))));
        // Each Gateway is built anew from the same record, and both fields must decode from the
        // CBC form.
        assertEquals("salted-pass", new Gateway(old).getPassword());
        assertEquals("viewer", new Gateway(old).getUsername());
    }
}
