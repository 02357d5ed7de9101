/*
 * Builds one server's authentication body with the server's base id and a password field whose
 * form depends on the server.
 */
package com.obtetra.accmobile.library.webservice;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

class ServerAuthReq extends Request {
    ServerAuthReq(Server server) {
        try {
            json.put("serverId", server.getGid().getBaseIdString());
            String password;
            if (server.getPassword() != null) {
                password = server.getPassword();
            }
            else {
                password="";
            }
            // Clear is used only when the server lists "Clear" among its auth types and the
            // gateway has not fallen back to HTTP; the password then goes out as given, or empty
            // when none is set.
            if(server.getAuthTypes() != null && server.getAuthTypes().contains("Clear") && !server.getGateway().getDidFallbackToHttp()) {
                json.put("passwordHash", password);
                json.put("authenticationType","Clear");
            } else {
                // Otherwise the value is SHA1(SHA1(password) + nonce), so a server without a
                // password still sends SHA1(SHA1("") + nonce); any exception leaves the body
                // holding only the keys set before it.
                String sha1Password = AeSimpleSHA1.SHA1(password);
                String noncedPassword = sha1Password + server.getNonce();
                String passwordHash=AeSimpleSHA1.SHA1(noncedPassword);
                json.put("passwordHash", passwordHash);
                json.put("authenticationType", "HashedSha1Nonce");
            }
        } catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
    }
}
