/*
 * Turns saved-view JSON from a change notification into SavedViewInfo objects under the notifying
 * server, and rebuilds saved-view gids for a new server parent.
 */
package com.obtetra.accmobile.library.data;

import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.SavedViewGid;
import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.webservice.SavedViewInfo;

import org.json.JSONObject;

class SavedViewNotificationSupporter extends NotificationSupporter<SavedViewInfo> {

    SavedViewNotificationSupporter(){
        m_logTag = SavedViewNotificationSupporter.class.getSimpleName();
    }

    public SavedViewInfo jsonToObject(JSONObject obj, Gid parentGid)
    {
        SavedViewInfo object = new SavedViewInfo( obj );
        // The parsed base id is kept while the parent becomes the notifying server; this cast
        // requires a ServerGid parent.
        SavedViewGid gid = new SavedViewGid( object.getGid().getBaseIdString(), (ServerGid)parentGid );
        object.setGid(gid);

        return object;
    }

    public Gid replaceGidParent( String baseId, Gid parentGid )
    {
        // Only a server can own a saved view, so any other parent, or null, yields null.
        if(! (parentGid instanceof ServerGid)) {
            return null;
        }

        ServerGid serverGid = (ServerGid)parentGid;
        return new SavedViewGid( baseId, serverGid.getId(), serverGid.getGatewayGid().getId() );
    }
}
