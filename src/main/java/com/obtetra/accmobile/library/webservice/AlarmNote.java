/*
 * Carries the free-text note attached to an alarm trigger or purge, and maps it to and from a JSON
 * object with the single key "note".
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmNote implements JsonArchive
{
    private String m_note;

    public AlarmNote(String note)
    {
        m_note = note;
    }

    public AlarmNote(JSONObject in) {
        load(in);
    }

    @Override
    public void load(JSONObject in) {
        try {
            // A missing key throws, is caught, and leaves the note null.
            m_note = in.getString("note");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject archive() {
        JSONObject out = new JSONObject();
        try {
            out.put("note", m_note);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }
}
