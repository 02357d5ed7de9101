package com.obtetra.accmobile.library.data;

import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.ObjectWithGid;

import org.json.JSONException;
import org.json.JSONObject;

abstract class NotificationSupporter<TObj> {

    protected String m_logTag;

    /********
     * Abstract Methods for Subclass
     ********/
    /**
     * Returns a new object of type TObj.
     */
    abstract TObj jsonToObject(JSONObject obj, Gid parentGid);

    /**
     * Replaces the parent GID of a Gid.  For instance if a gid can be either for a server or a gateway in a shared gateway
     * scenario, after receiving the new server GID, this method can be used to switch the gid but keep all other info.
     */
    abstract Gid replaceGidParent( String baseId, Gid newParent );


    /**
     * Returns the Gid associated with the object TObj.
     * Only required if isValid is overridden.
     */
    Gid getItemGid( TObj item) {

        // Items that are not ObjectWithGid give null, so an invalid item of that kind is dropped
        // without being added to the removed list.
        if (item != null && item instanceof ObjectWithGid) {
            ObjectWithGid objectWithGid = (ObjectWithGid)item;
            return objectWithGid.getGid();
        }

        return null;
    }

    /**
     * Checks to see if the object is valid and should be added. (i.e. Cameras should not be added if they are inactive or have no recordings).
     */
    boolean isValid( TObj item) {
        // Default accepts every item, including null.
        return true;
    }

    /**
     * Returns null on malformed JSON or null content; callers must handle null.
     */
    public NvrNotification<TObj> extractNotification(JSONObject jsonContent, GatewayGid gatewayGid) {

        try {
            NvrNotification<TObj> notification = new NvrNotification<>();
            // gatewayGid must be non-null.
            return notification.load(gatewayGid.getId(), jsonContent, this);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
