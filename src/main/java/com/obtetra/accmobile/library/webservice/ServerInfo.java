/*
 * Reads a server's id, name and status, each defaulting to an empty string when absent or when the
 * object is null.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

class ServerInfo {

    String id;
    String name;
    String status;

    ServerInfo(JSONObject obj) {
        if (obj == null) {
            obj = new JSONObject();
        }
        id = obj.optString("id");
        name = obj.optString("name");
        status = obj.optString("status");
    }
}
