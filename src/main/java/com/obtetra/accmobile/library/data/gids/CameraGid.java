/*
 * Identifies a camera by a string id within a server and its gateway, with the same storing and
 * comparing rules as the alarm gid; its type makes camera gids sort after alarm gids.
 */
package com.obtetra.accmobile.library.data.gids;

import android.os.Parcel;

public class CameraGid extends GidWithServer<String>
{
    public static final Creator<CameraGid> CREATOR = new Creator<CameraGid>()
    {
        @Override
        public CameraGid createFromParcel(Parcel in)
        {
            return new CameraGid(in);
        }

        @Override
        public CameraGid[] newArray(int size)
        {
            return new CameraGid[size];
        }
    };
    
    public CameraGid()
    {
        // A gid with a null id and no server, to be filled in later through load or setId.
        super(Type.camera, null);
    }

    public CameraGid(String cameraId, String serverBaseId, String gatewayId)
    {
        this(cameraId, new ServerGid(serverBaseId, gatewayId));
    }
    
    public CameraGid(String cameraId)
    {
        super(Type.camera, cameraId);
    }

    public CameraGid(String cameraId, ServerGid serverGid)
    {
        super(Type.camera, cameraId, serverGid);
    }

    protected CameraGid(Parcel parcel)
    {
        super(parcel);
    }

    @Override
    public String toString()
    {
        return super.toString() + " Camera Id - " + getId();
    }
}
