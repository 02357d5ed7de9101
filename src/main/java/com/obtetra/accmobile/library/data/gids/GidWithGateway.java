/*
 * Adds an optional gateway gid to a gid with an id; server gids use it directly, and alarms,
 * cameras and saved views use it through the server subclass. The gateway joins hashing, equality,
 * JSON and parcels after the inherited type and id. Ordering compares type, then gateway, then id.
 */
package com.obtetra.accmobile.library.data.gids;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GidWithGateway<T extends Comparable> extends GidWithId<T> implements IGidWithGateway
{
    /**
     * JSON key for the nested gateway object written by archive.
     */
    private static String mk_gatewayKey = "gid_gateway_key";

    private GatewayGid m_gatewayGid;

    protected GidWithGateway(Type type, T id)
    {
        super(type, id);
    }

    protected GidWithGateway(Type type, T id, GatewayGid gatewayGid)
    {
        super(type, id);
        setGatewayGid(gatewayGid);
    }

    protected GidWithGateway(Parcel parcel)
    {
        super(parcel);
        
        // Read after the type and id that the parent constructors consume, matching the order
        // writeToParcel writes them.
        setGatewayGid(parcel.<GatewayGid>readParcelable(GatewayGid.class.getClassLoader()));
    }

    @Override
    public GatewayGid getGatewayGid()
    {
        return m_gatewayGid;
    }

    protected void setGatewayGid(GatewayGid gatewayGid)
    {
        m_gatewayGid = gatewayGid;
    }

    @Override
    public void load(JSONObject jsonObject)
    {
        super.load(jsonObject);

        try
        {
            // A missing key clears the gateway, so loading overwrites any gateway set earlier
            // instead of keeping it.
            if (jsonObject.has(mk_gatewayKey))
            {
                GatewayGid gatewayGid = new GatewayGid();
                gatewayGid.load(jsonObject.getJSONObject(mk_gatewayKey));
                setGatewayGid(gatewayGid);
            }
            else
            {
                setGatewayGid(null);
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
            if (getGatewayGid() != null)
            {
                // A null gateway is left out entirely, which load then reads back as null.
                jsonRet.put(mk_gatewayKey, getGatewayGid().archive());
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
        return prime * result + ((m_gatewayGid == null) ? 0 : m_gatewayGid.hashCode());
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

        // Compares the type directly rather than calling the parent's compareTo, which would go
        // straight to the ids and skip the gateway step.
        int compareTo = m_type.compareTo(otherGid.getType());

        // Example: two server gids with gateways g1 and g2 order as g1 against g2, and only tied
        // gateways let the ids decide. If the other gid has no gateway, the type result stands.
        if (compareTo == 0 && otherGid instanceof IGidWithGateway)
        {
            compareTo = compareNullable(getGatewayGid(), ((IGidWithGateway) otherGid).getGatewayGid());

            if (compareTo == 0)
            {
                compareTo = getId().compareTo(((GidWithId) otherGid).getId());
            }

        }

        return compareTo;
    }

    /**
     * Orders a null gid after any other, as compareTo orders a null argument; two nulls are equal.
     */
    static int compareNullable(Gid gid, Gid otherGid)
    {
        if (gid == null)
        {
            return (otherGid == null) ? 0 : 1;
        }

        return gid.compareTo(otherGid);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
            return false;

        // The parent check already demanded the same class, so this only guards the cast.
        if (!(obj instanceof GidWithGateway))
            return false;

        GidWithGateway other = (GidWithGateway) obj;

        if (m_gatewayGid == null)
        {
            if (other.m_gatewayGid != null)
                return false;
        }
        else if (!m_gatewayGid.equals(other.m_gatewayGid))
            return false;

        return true;
    }

    @Override
    public String toString()
    {
        // Shows only the gateway id, or N/A when there is none; subclasses append their own parts.
        return "Gateway Id - " + (getGatewayGid() != null ? getGatewayGid().getId() : "N/A");
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        // Written last so the parcel constructor reads it after the parent fields.
        out.writeParcelable(m_gatewayGid, flags);
    }
}
