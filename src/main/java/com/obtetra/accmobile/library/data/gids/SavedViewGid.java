/*
 * Identifies a saved view by a string id within a server and its gateway. It sorts after cameras
 * by type and otherwise follows the same storing, comparing and parcel rules as the other
 * server-level gids.
 */
package com.obtetra.accmobile.library.data.gids;

import android.os.Parcel;

public class SavedViewGid extends GidWithServer<String>
{
    public static final Creator<SavedViewGid> CREATOR = new Creator<SavedViewGid>()
    {
        @Override
        public SavedViewGid createFromParcel(Parcel in)
        {
            return new SavedViewGid(in);
        }

        @Override
        public SavedViewGid[] newArray(int size)
        {
            return new SavedViewGid[size];
        }
    };

    public SavedViewGid(String savedViewId, String serverBaseId, String gatewayId)
    {
        this(savedViewId, new ServerGid(serverBaseId, gatewayId));
    }

    public SavedViewGid()
    {
        // No id and no server; such a gid can be filled later through load.
        super(Type.savedView, null);
    }
    
    public SavedViewGid(String savedViewId)
    {
        super(Type.savedView, savedViewId);
    }

    public SavedViewGid(String savedViewId, ServerGid serverGid)
    {
        super(Type.savedView, savedViewId, serverGid);
    }

    protected SavedViewGid(Parcel parcel)
    {
        super(parcel);
    }

    @Override
    public String toString()
    {
        return super.toString() + " SavedView Id - " + getId();
    }
}
