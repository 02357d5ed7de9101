/*
 * Parses the "servers" array into ServerInfo objects in order; a null object or missing array
 * gives an empty list, and entries that are not objects are skipped, so the list can be shorter
 * than the array.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerInfoList {

    public ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();

    public ServerInfoList(JSONObject obj) {
        if (obj == null) {
            obj = new JSONObject();
        }
        JSONArray serverList = obj.optJSONArray("servers");
        if (serverList != null) {
            for (int i = 0; i < serverList.length(); i++) {
                JSONObject server = serverList.optJSONObject(i);
                if (server != null) {
                    servers.add(new ServerInfo(server));
                }
            }
        }
    }
}
