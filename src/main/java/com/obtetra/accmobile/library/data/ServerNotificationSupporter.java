/*
 * Turns server JSON from a change notification into Server objects under the notifying gateway,
 * and rebuilds server gids for a new gateway parent.
 */
package com.obtetra.accmobile.library.data;

import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.webservice.Server;
import com.obtetra.accmobile.library.webservice.jsonModels.ServerInfo;

import org.json.JSONObject;

class ServerNotificationSupporter extends NotificationSupporter<Server> {

    ServerNotificationSupporter(){
        m_logTag = ServerNotificationSupporter.class.getSimpleName();
    }

    public Server jsonToObject(JSONObject obj, Gid parentGid)
    {
        // Servers hang directly under a gateway, so the parent must be a GatewayGid;
        // NvrNotification passes one only when the content has no serverId.
        return Server.createServer(new ServerInfo(obj), (GatewayGid)parentGid);
    }

    public Gid replaceGidParent( String baseId, Gid parentGid )
    {
        // Any parent that is not a gateway, including null, yields null.
        if(! (parentGid instanceof GatewayGid))
            return null;

        GatewayGid gatewayGid = (GatewayGid)parentGid;
        return new ServerGid( baseId, gatewayGid );
    }
}
