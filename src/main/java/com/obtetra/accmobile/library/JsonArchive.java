package com.obtetra.accmobile.library;

import org.json.JSONObject;

/**
 * Interface implemented by classes that can be archived and unarchived by passing JSON objects to
 * and from them.
 */
public interface JsonArchive
{
    //////////////////////////////////////////////////////////////////////////////
    // Public Methods

    /**
     * Return the JSON objects used to serialize this object.
     *
     * @return The archived object.
     */
    public JSONObject archive();

    /**
     * De-archive the object.
     *
     * @param json The object used to de-archive this object.
     */
    public void load(JSONObject json);
}
