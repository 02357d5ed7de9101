package com.obtetra.accmobile.library.webservice;

import org.json.JSONException;

class ServerAddReq extends Request {

    ServerAddReq(Server server) {
        try {
            json.put("serverId", server.getId());
            if (server.getUsername() != null) {
                json.put("userName", server.getUsername());
            }
        } catch (JSONException e) {
        }
    }
}
