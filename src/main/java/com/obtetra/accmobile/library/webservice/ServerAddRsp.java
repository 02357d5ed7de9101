/*
 * Parses one server-add reply; a null object counts as empty, so serverId and nonce become empty
 * strings, error stays null unless an "error" object exists, and authTypes gets each
 * "authenticationTypes" entry as a string.
 */
package com.obtetra.accmobile.library.webservice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ServerAddRsp {

    String serverId;
    WebServiceError error;
    String nonce;
    ArrayList<String> authTypes = new ArrayList<String>();

    ServerAddRsp(JSONObject obj) {
        if (obj == null) {
            obj = new JSONObject();
        }
        serverId = obj.optString("serverId");
        JSONObject errorObj = obj.optJSONObject("error");
        if (errorObj != null) {
            error = new WebServiceError(errorObj);
        }
        nonce = obj.optString("nonce");
        JSONArray authTypesArray = obj.optJSONArray("authenticationTypes");
        if (authTypesArray != null) {
            for (int i = 0; i < authTypesArray.length(); i++) {
                authTypes.add(authTypesArray.optString(i));

            }
        }
    }
}
