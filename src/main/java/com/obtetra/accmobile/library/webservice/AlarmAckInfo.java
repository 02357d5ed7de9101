/*
 * Holds the note and grant/deny permission sent when acknowledging an alarm, and converts them to
 * and from a JSON object with the keys "note" and "permission". The permission is written as its
 * enum constant name.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAckInfo implements JsonArchive
{
    private String m_note;
    private AlarmAckPermission m_permission;

    public AlarmAckInfo(String note, AlarmAckPermission permission)
    {
        m_note = note;
        m_permission = permission;
    }

    public AlarmAckInfo(JSONObject in) {
        load(in);
    }

    @Override
    public void load(JSONObject in) {
        try {
            m_note = in.getString("note");
            // valueOf needs the exact constant name, for example "grant"; any other text throws
            // IllegalArgumentException, which is not a JSONException and so leaves this method.
            m_permission = AlarmAckPermission.valueOf(in.getString("permission"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject archive() {
        JSONObject out = new JSONObject();
        try {
            out.put("note", m_note);
            out.put("permission", m_permission.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }
}
