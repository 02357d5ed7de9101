/*
 * Adds an id of a comparable type to the base gid. The id takes part in equality, hashing and
 * ordering after the type, is stored in JSON under its own key, and goes into parcels as its text.
 * The parcel constructor reads that text back as the id, which matches the string ids every
 * subclass shown uses.
 */
package com.obtetra.accmobile.library.data.gids;

import android.os.Parcel;

import org.json.JSONObject;

public abstract class GidWithId<T extends Comparable> extends Gid
{
    private static String mk_idKey = "gid_id_key";

    protected T m_id;
    
    protected GidWithId(Type type, T id) 
    {
        super(type);

        m_id = id;
    }
    
    @Override
    public void load(JSONObject jsonObject) 
    {
        super.load(jsonObject);
        
        try
        {
            // Any failure, such as a missing key, is printed and leaves the id unchanged.
            m_id = (T) jsonObject.get(mk_idKey);
        }
        catch(Exception e)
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
            // org.json removes the key when the value is null, so a null id is simply absent from
            // the JSON.
            jsonRet.put(mk_idKey, m_id);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        } 
        
        return jsonRet;
    }

    protected GidWithId(Parcel parcel)
    {
        super(parcel);
        
        m_id = (T) parcel.readString();
    }

    public T getId()
    {
        return m_id;
    }

    public void setId(T id)
    {
        this.m_id = id;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        return prime * result + ((m_id == null) ? 0 : m_id.hashCode());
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
        
        // The parent compares types, and only equal types go on to compare ids; the cast relies on
        // gids of one type all carrying an id.
        int compareTo = super.compareTo(otherGid);
        
        if (compareTo == 0)
        {
            GidWithId otherGidWithId = (GidWithId)otherGid;
            
            compareTo = m_id.compareTo(otherGidWithId.getId());
        }
        
        return compareTo;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj)) return false;
        
        if (!(obj instanceof GidWithId )) return false;

        GidWithId other = (GidWithId) obj;
        
        if (m_id == null)
        {
            if (other.m_id != null) return false;
        }
        else if (!m_id.equals(other.m_id)) return false;
        
        return true;
    }

    @Override
    public String getBaseIdString()
    {
        // Parcels store this text as the id.
        return m_id.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeString(getBaseIdString());
    }
}
