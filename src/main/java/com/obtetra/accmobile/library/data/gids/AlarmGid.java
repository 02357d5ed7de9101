/*
 * Identifies an alarm by a string id plus the server, and through it the gateway, that the alarm
 * belongs to. The three-string constructor builds that server gid from base ids, and the parcel
 * constructor with CREATOR lets the gid pass between Android components.
 */
package com.obtetra.accmobile.library.data.gids;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmGid extends GidWithServer<String>
{
    public static final Parcelable.Creator<AlarmGid> CREATOR = new Parcelable.Creator<AlarmGid>()
    {
        @Override
        public AlarmGid createFromParcel(Parcel in)
        {
            return new AlarmGid(in);
        }

        @Override
        public AlarmGid[] newArray(int size)
        {
            return new AlarmGid[size];
        }
    };

    public AlarmGid(String alarmId, String serverBaseId, String gatewayId)
    {
        this(alarmId, new ServerGid(serverBaseId, gatewayId));
    }

    public AlarmGid(String alarmId)
    {
        // Leaves server and gateway null, so this gid sorts after an alarm gid of the same type
        // that has them.
        super(Type.alarm, alarmId);
    }

    public AlarmGid(String alarmId, ServerGid serverGid)
    {
        super(Type.alarm, alarmId, serverGid);
    }

    protected AlarmGid(Parcel parcel)
    {
        super(parcel);
    }

    @Override
    public String toString()
    {
        return super.toString() + " Alarm Id - " + getId();
    }
}
