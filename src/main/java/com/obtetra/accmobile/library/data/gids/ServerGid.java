/*
 * Identifies a server by its base id together with the gateway it is reached through. It is the
 * server part nested in alarm, camera and saved view gids, and the key the catalog lookup uses.
 */
package com.obtetra.accmobile.library.data.gids;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerGid extends GidWithGateway<String>
{
    public static final Parcelable.Creator<ServerGid> CREATOR = new Parcelable.Creator<ServerGid>()
    {
        @Override
        public ServerGid createFromParcel(Parcel in)
        {
            return new ServerGid(in);
        }

        @Override
        public ServerGid[] newArray(int size)
        {
            return new ServerGid[size];
        }
    };

    public ServerGid()
    {
        super(Type.server, null);
    }

    public ServerGid(String serverId)
    {
        super(Type.server, serverId);
    }

    public ServerGid(String serverBaseId, String gatewayId)
    {
        // Wraps the gateway id in a gateway gid, so ids s1 and g1 give a server gid with id s1
        // under gateway g1.
        this(serverBaseId, new GatewayGid(gatewayId));
    }

    public ServerGid(String serverBaseId, GatewayGid gatewayGid)
    {
        super(Type.server, serverBaseId, gatewayGid);
    }

    protected ServerGid(Parcel parcel)
    {
        super(parcel);
    }

    @Override
    public String toString()
    {
        // The parent string gives the gateway, so the result reads gateway id then server id.
        return super.toString() + " Server Id - " + getId();
    }

}
