/*
 * Parses "authRspList" into one ServerAuthRsp per object entry, in order; a null input or missing
 * array leaves the list empty, and non-object entries are skipped rather than failing.
 */
package com.obtetra.accmobile.library.webservice.jsonModels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionAuthRsp {

    public ArrayList<ServerAuthRsp> authRspList = new ArrayList<>();

    public SessionAuthRsp(JSONObject obj) {
        if (obj == null) {
            obj = new JSONObject();
        }
        JSONArray rspList = obj.optJSONArray("authRspList");
        if (rspList != null) {
            for (int i = 0; i < rspList.length(); i++) {
                JSONObject rsp = rspList.optJSONObject(i);
                if (rsp != null) {
                    authRspList.add(new ServerAuthRsp(rsp));
                }
            }
        }
    }
}
