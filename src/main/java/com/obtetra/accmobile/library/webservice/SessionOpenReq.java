/*
 * Builds the session-open body: one ServerAddReq per server, in list order, under "addReqList"; an
 * empty list gives an empty array.
 */
package com.obtetra.accmobile.library.webservice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class SessionOpenReq extends Request {
    SessionOpenReq(ArrayList<Server> servers) {
        JSONArray addReqList = new JSONArray();
        for (Server server : servers) {
            ServerAddReq addReq = new ServerAddReq(server);
            addReqList.put(addReq.json);
        }
        try {
            json.put("addReqList", addReqList);
        } catch (JSONException e) {
        }
    }

}
