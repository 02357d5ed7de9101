/*
 * Adds an optional server gid on top of the gateway, for items such as alarms, cameras and saved
 * views that live on a server behind a gateway. The server follows the gateway in hashing,
 * equality, JSON and parcels, and ordering goes type, gateway, server, id. Building from a server
 * gid copies that server's gateway into this gid, so both levels hold the same gateway.
 */
package com.obtetra.accmobile.library.data.gids;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

abstract class GidWithServer<T extends Comparable> extends GidWithGateway<T> implements IGidWithServer
{
    /**
     * JSON key for the nested server object.
     */
    private static String mk_serverKey = "gid_server_key";

    private ServerGid m_serverGid;

    protected GidWithServer(Type type, T id)
    {
        super(type, id);
    }

    protected GidWithServer(Type type, T id, ServerGid serverGid)
    {
        // serverGid must not be null here, because its gateway becomes this gid's gateway.
        super(type, id, serverGid.getGatewayGid());
        setServerGid(serverGid);
    }

    protected GidWithServer(Parcel parcel)
    {
        super(parcel);
        
        // Read after the gateway, matching writeToParcel, where the server comes last.
        setServerGid( parcel.readParcelable(ServerGid.class.getClassLoader()));
    }

    @Override
    public ServerGid getServerGid()
    {
        return m_serverGid;
    }

    protected void setServerGid(ServerGid serverGid)
    {
        m_serverGid = serverGid;
    }

    @Override
    public void load(JSONObject jsonObject)
    {
        super.load(jsonObject);

        try
        {
            // As with the gateway, a missing key clears any server set before.
            if (jsonObject.has(mk_serverKey))
            {
                // The empty server gid fills itself from the nested object, restoring its own
                // type, id and gateway.
                ServerGid serverGid = new ServerGid();
                serverGid.load(jsonObject.getJSONObject(mk_serverKey));
                setServerGid(serverGid);
            }
            else
            {
                setServerGid(null);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject archive()
    {
        JSONObject jsonRet = super.archive();

        try
        {
            if (getServerGid() != null)
            {
                // The nested archive includes the server's own gateway, so the gateway appears
                // both inside the server entry and at this level.
                jsonRet.put(mk_serverKey, getServerGid().archive());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonRet;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        return prime * result + ((m_serverGid == null) ? 0 : m_serverGid.hashCode());
    }

    @Override
    public int compareTo(Gid otherGid)
    {
        if (this == otherGid)
        {
            return 0;
        }

        if (otherGid == null)
        {
            return -1;
        }

        // Compares the type itself, like the gateway level, so that gateway and server are checked
        // before the id.
        int compareTo = m_type.compareTo(otherGid.getType());

        if (compareTo == 0)
        {
            // Same type, so the other gid also has a gateway and a server, each possibly null.
            compareTo = compareNullable(getGatewayGid(), ((IGidWithGateway) otherGid).getGatewayGid());

            if (compareTo == 0)
            {
                // Example: two cameras on the same gateway, one without a server, put the one with
                // a server first, since compareNullable orders null last.
                compareTo = compareNullable(getServerGid(), ((IGidWithServer) otherGid).getServerGid());
                
                if ( compareTo == 0 )
                {
                    // Same server, check base id.
                    compareTo = getId().compareTo(((GidWithId) otherGid).getId());
                }

            }
        }

        return compareTo;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj)) return false;

        if (!(obj instanceof GidWithServer)) return false;

        GidWithServer other = (GidWithServer) obj;

        if (m_serverGid == null)
        {
            if (other.m_serverGid != null) return false;
        }
        else if (!m_serverGid.equals(other.m_serverGid)) return false;

        return true;
    }

    @Override
    public String toString()
    {
        String serverIdString = "N/A";
        
        if( getServerGid() != null)
        {
            // Shows only the server's own id; the parent string already gives the gateway.
            serverIdString = getServerGid().getId();
        }
        
        return super.toString() +" Server Id - " + serverIdString;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        // Written last, after type, id and gateway.
        out.writeParcelable(m_serverGid, flags);
    }
}
