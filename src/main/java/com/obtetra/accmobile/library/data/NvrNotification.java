/*
 * Parses one change notification into added, modified and removed lists under a single parent gid.
 * The parent is a server when the JSON names one, otherwise the gateway. The supplied
 * NotificationSupporter builds each object and decides validity. Invalid modified items are turned
 * into removals by base id.
 */
package com.obtetra.accmobile.library.data;

import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.ServerGid;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NvrNotification<TObj> {

    /**
     * JSON keys read from the notification content.
     */
    private static final String mk_serverIdKey = "serverId";
    private static final String mk_addedKey = "added";
    private static final String mk_removedKey = "removed";
    private static final String mk_modifiedKey = "modified";

    private ArrayList<String> m_removed;
    private ArrayList<TObj> m_modified;
    private ArrayList<TObj> m_added;
    private Gid m_parentGid;

    NvrNotification<TObj> load(String gatewayId, JSONObject jsonContent, NotificationSupporter<TObj> notificationSupport ) throws JSONException {

        // A null content or supporter returns null, and no fields are set.
        if( jsonContent == null || notificationSupport == null ) return null;

        m_parentGid = null;

        // When a serverId is present the items belong to that server; otherwise they belong
        // directly to the gateway.
        if( jsonContent.has( mk_serverIdKey ) ) {
            String serverId = jsonContent.optString(mk_serverIdKey);
            m_parentGid = new ServerGid( serverId, gatewayId ) ;
        } else {
            m_parentGid = new GatewayGid( gatewayId );
        }

        // The removed list is always created, but the added and modified lists stay null when
        // their keys are absent.
        m_removed = new ArrayList<String>();

        JSONArray added = jsonContent.optJSONArray( mk_addedKey );

        if( added != null ) {
            m_added = new ArrayList<TObj>();
            for( int i = 0; i < added.length(); ++i ) {
                // A non-object element throws JSONException, which aborts the whole load.
                JSONObject obj = added.getJSONObject(i);
                TObj item = notificationSupport.jsonToObject( obj, m_parentGid );
                // Invalid added items are dropped without a trace.
                if (notificationSupport.isValid(item)) {
                    m_added.add(item);
                }
            }
        }

        JSONArray modified = jsonContent.optJSONArray( mk_modifiedKey );

        if( modified != null ) {
            m_modified = new ArrayList<TObj>();
            for( int i = 0; i < modified.length(); ++i ) {
                JSONObject obj = modified.getJSONObject(i);
                TObj item = notificationSupport.jsonToObject( obj, m_parentGid );
                if (notificationSupport.isValid(item)) {
                    m_modified.add(item);
                }
                else {
                    // An invalid modified item becomes a removal of its base id, so a camera that
                    // turns inactive with no recordings is removed. Items with no gid or an empty
                    // id are skipped.
                    Gid invalidGid = notificationSupport.getItemGid(item);
                    if (invalidGid != null) {
                        String gidId = invalidGid.getBaseIdString();
                        if (gidId != null && !gidId.isEmpty()) {
                            m_removed.add(invalidGid.getBaseIdString());
                        }
                    }
                }
            }
        }

        JSONArray removed = jsonContent.optJSONArray( mk_removedKey );

        if( removed != null ) {
            for( int i = 0; i < removed.length(); ++i ) {
                // Explicit removals are appended after those derived from invalid modified items,
                // and duplicates are not filtered.
                m_removed.add( removed.getString( i ) );
            }
        }

        return this;
    }

    public Gid getParentGid() {return m_parentGid; }
    public ArrayList<TObj> getAdded() { return m_added;}
    public ArrayList<String> getRemoved() { return m_removed; }
    public ArrayList<TObj> getModified() { return m_modified; }
}
