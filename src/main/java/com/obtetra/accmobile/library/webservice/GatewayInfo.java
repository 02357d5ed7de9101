/*
 * Reads a gateway's name, version and id from JSON, and a null object or a missing key yields an
 * empty string.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONObject;

class GatewayInfo {
    String name;
    String version;
    String id;

    GatewayInfo(JSONObject json) {
        if (json == null) json = new JSONObject();
        name = json.optString("name");
        version = json.optString("version");
        id = json.optString("id");
    }
}
