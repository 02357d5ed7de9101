/*
 * Builds one server's authentication entry: its server id, a password value, and the
 * authentication type that says how that value was made.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import com.obtetra.accmobile.library.webservice.AeSimpleSHA1;
import com.obtetra.accmobile.library.webservice.Server;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class ServerAuthReq extends Request {

	ServerAuthReq(Server ai_server) {
		try {
			json.put("serverId", ai_server.getGid().getBaseIdString());

			String passwordBeforeHashing;
			if(ai_server.getPassword() != null) {
				passwordBeforeHashing = ai_server.getPassword();
			} else {
				passwordBeforeHashing = "";
			}

			// Clear text is sent only when the server lists "Clear" and the gateway has not fallen
			// back to HTTP; a null auth-type list, like every other case, takes the hashed form.
			if(ai_server.getAuthTypes() != null &&
					ai_server.getAuthTypes().contains("Clear") &&
					!ai_server.getGateway().getDidFallbackToHttp()) {
				json.put("passwordHash", passwordBeforeHashing);
				json.put("authenticationType","Clear");
			} else {
				// Hashes twice: for password p and nonce n the value is SHA1(SHA1(p) + n), where a
				// null password counts as the empty string.
				passwordBeforeHashing = AeSimpleSHA1.SHA1(passwordBeforeHashing);

				json.put("passwordHash",AeSimpleSHA1.SHA1(passwordBeforeHashing + ai_server.getNonce()) );
				json.put("authenticationType","HashedSha1Nonce");
			}
		} catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {

		}
	}
}
