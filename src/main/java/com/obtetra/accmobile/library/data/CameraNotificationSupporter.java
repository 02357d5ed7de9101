/*
 * Turns camera JSON from a change notification into Camera objects under the notifying server, and
 * rebuilds camera gids for a new server parent. It also filters cameras through isValid, and
 * NvrNotification uses that check to drop them or turn them into removals.
 */
package com.obtetra.accmobile.library.data;

import com.obtetra.accmobile.library.data.gids.CameraGid;
import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.jsonModels.CameraInfo;

import org.json.JSONObject;

class CameraNotificationSupporter extends NotificationSupporter<Camera> {

    CameraNotificationSupporter(){
        m_logTag = CameraNotificationSupporter.class.getSimpleName();
    }

    public Camera jsonToObject(JSONObject obj, Gid parentGid)
    {
        CameraInfo info = new CameraInfo(obj);

        // The gid is built from the JSON's id with the notifying server as parent; this cast
        // requires the parent to be a ServerGid.
        return new Camera( info, new CameraGid( info.id, (ServerGid)parentGid ) );
    }

    public Gid replaceGidParent( String baseId, Gid parentGid )
    {
        // Any parent that is not a server, including null, yields null.
        if(! (parentGid instanceof ServerGid))
            return null;

        ServerGid serverGid = (ServerGid)parentGid;
        return new CameraGid( baseId, serverGid.getId(), serverGid.getGatewayGid().getId() );
    }

    boolean isValid( Camera camera ) {

        if (camera == null) {
            return false;
        }

        // A camera counts only if it is active or still has recordings, so an inactive camera with
        // no recorded data is rejected.
        return camera.isActive() || camera.hasRecordedData();
    }
}
