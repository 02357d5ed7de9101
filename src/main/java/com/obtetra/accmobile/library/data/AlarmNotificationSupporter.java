/*
 * Turns alarm JSON from a change notification into AlarmInfo objects whose gids hang under the
 * notifying server, and rebuilds an alarm gid under a new server parent.
 */
package com.obtetra.accmobile.library.data;

import com.obtetra.accmobile.library.data.gids.AlarmGid;
import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.webservice.AlarmInfo;

import org.json.JSONObject;

class AlarmNotificationSupporter extends NotificationSupporter<AlarmInfo> {

    AlarmNotificationSupporter(){
        m_logTag = AlarmNotificationSupporter.class.getSimpleName();
    }

    public AlarmInfo jsonToObject(JSONObject obj, Gid parentGid)
    {
        AlarmInfo object = new AlarmInfo( obj );
        // The parsed gid's base id is kept but its parent is replaced, and this cast requires the
        // parent to be a ServerGid.
        AlarmGid gid = new AlarmGid( object.getGid().getBaseIdString(), (ServerGid)parentGid );
        object.setGid(gid);

        return object;
    }

    public Gid replaceGidParent( String baseId, Gid parentGid )
    {
        // Only a server can be an alarm's parent, so any other parent, or null, yields null.
        if(! (parentGid instanceof ServerGid))
            return null;

        ServerGid serverGid = (ServerGid)parentGid;
        return new AlarmGid( baseId, serverGid.getId(), serverGid.getGatewayGid().getId() );
    }
}
