/*
 * Parses one server's authentication reply; a null object counts as empty, serverId defaults to an
 * empty string and error stays null unless an "error" object is present.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

class ServerAuthRsp {

    String serverId;
    WebServiceError error;

    ServerAuthRsp(JSONObject obj) {
        if (obj == null) {
            obj = new JSONObject();
        }
        serverId = obj.optString("serverId");
        JSONObject errorObj = obj.optJSONObject("error");
        if (errorObj != null) {
            error = new WebServiceError(errorObj);
        }
    }
}
