/*
 * Builds the session authentication body: one ServerAuthReq per server, in list order, under
 * "authReqList"; an empty list gives an empty array.
 */
package com.obtetra.accmobile.library.webservice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class SessionAuthReq extends Request {
    SessionAuthReq(ArrayList<Server> servers) {
        JSONArray authReqList = new JSONArray();
        for (Server server : servers) {
            ServerAuthReq authReq = new ServerAuthReq(server);
            authReqList.put(authReq.json);
        }
        try {
            json.put("authReqList", authReqList);
        } catch (JSONException e) {
        }
    }
}
