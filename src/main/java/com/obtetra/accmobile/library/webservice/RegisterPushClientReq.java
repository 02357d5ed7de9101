/*
 * Builds the push-client registration body from a PushClientToken: its token and client type, plus
 * its notification types as an array of names.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.data.PushClientToken;
import com.obtetra.accmobile.library.data.PushNotificationTypes;

import org.json.JSONArray;
import org.json.JSONException;

class RegisterPushClientReq extends Request {

    RegisterPushClientReq(PushClientToken token) {
        try {
            json.put("token", token.getToken());
            json.put("clientType", token.getClientType());

            JSONArray typesJson = new JSONArray();
            // Enum constant names are written, so renaming a PushNotificationTypes constant
            // changes what is sent.
            for (PushNotificationTypes type : token.getNotificationType()) {
                typesJson.put(type.name());
            }

            json.put("notificationTypes", typesJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
