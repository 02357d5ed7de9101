/*
 * Base of every gid: it holds only the type, which drives equality, hashing and the first level of
 * ordering, and it defines parcel, JSON and display forms. Subclasses add an id, a gateway and a
 * server, and each extends load, archive, writeToParcel and the parcel constructor by calling the
 * parent first. That keeps fields written and read in the same order along the chain.
 */
package com.obtetra.accmobile.library.data.gids;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtetra.accmobile.library.JsonArchive;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Gid implements Parcelable, JsonArchive, Comparable<Gid>
{
    /**
     * JSON key under which archive stores the type and load reads it back by name.
     */
    private static String mk_typeKey = "gid_type_key";

    protected Type m_type;
    
    protected Gid(Type type) 
    {
        m_type = type;
    }
    
    protected Gid(Parcel parcel)
    {
        // The type is the first string in every gid parcel, written by writeToParcel as the
        // constant's name.
        m_type = Type.valueOf(parcel.readString());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getBaseIdString()
    {
        // Empty because a bare gid has no id; subclasses with an id return its text.
        return "";
    }
    
    @Override
    public void load(JSONObject jsonObject) 
    {
        try
        {
            // A missing key leaves the type unchanged, so the type set by the constructor survives
            // loading.
            if (jsonObject.has(mk_typeKey))
            {
                m_type = Type.valueOf(jsonObject.getString(mk_typeKey));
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
        JSONObject jsonRet = null;
        
        try
        {
            jsonRet = new JSONObject();
            jsonRet.put(mk_typeKey, m_type);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return jsonRet;
    }

    public Type getType()
    {
        return m_type;
    }

    public String getTypeName()
    {
        return m_type.name();
    }

    public void setType(Type type)
    {
        m_type = type;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        final int result = 1;
        return prime * result + ((m_type == null) ? 0 : m_type.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires the exact same class, so gids of different subclasses are never equal.
        if (getClass() != obj.getClass()) return false;
        
        Gid other = (Gid) obj;
        
        return m_type == other.m_type;
    }

    @Override
    public int compareTo(Gid otherGid)
    {
        // Follows the declaration order in Type, so for example every gateway gid sorts before
        // every server gid.
        return m_type.compareTo(otherGid.getType());
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(getTypeName());
    }

}
