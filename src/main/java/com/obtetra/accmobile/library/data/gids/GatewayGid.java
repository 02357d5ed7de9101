/*
 * Identifies a gateway by its string id alone, with no gateway or server of its own. It is nested
 * inside server gids, and the no-argument constructor is what loading a gateway entry from JSON
 * fills in.
 */
package com.obtetra.accmobile.library.data.gids;

import android.os.Parcel;
import android.os.Parcelable;

public class GatewayGid extends GidWithId<String>
{
    public static final Parcelable.Creator<GatewayGid> CREATOR = new Parcelable.Creator<GatewayGid>()
    {
        @Override
        public GatewayGid createFromParcel(Parcel in)
        {
            return new GatewayGid(in);
        }

        @Override
        public GatewayGid[] newArray(int size)
        {
            return new GatewayGid[size];
        }
    };

    public GatewayGid()
    {
        super(Type.gateway, null);
    }
    
    public GatewayGid(String gatewayId)
    {
        super(Type.gateway, gatewayId);
    }

    @Override
    public String toString()
    {
        // Gives only the id, unlike the other gids, whose strings also list gateway and server.
        return "Gateway Id - " + getId();
    }

    private GatewayGid(Parcel parcel)
    {
        super(parcel);
    }
}
