/*
 * Builds the JSON body that adds one server to a session, keyed by the server's base id, with
 * "userName" only when a user name is set.
 */
package com.obtetra.accmobile.library.webservice;

import org.json.JSONException;

class ServerAddReq extends Request {

    ServerAddReq(Server server) {
        try {
            json.put("serverId", server.getGid().getBaseIdString());
            if (server.getUsername() != null) {
                json.put("userName", server.getUsername());
            }
        } catch (JSONException e) {
        }
    }
}
