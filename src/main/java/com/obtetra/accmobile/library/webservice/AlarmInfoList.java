/*
 * Holds a list of alarms and converts it to and from a JSON object whose "alarms" key holds an
 * array of alarm objects. Each element is parsed and archived by AlarmInfo.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmInfoList implements JsonArchive
{
    private ArrayList<AlarmInfo> m_alarms = new ArrayList<>();

    /**
     * Wraps a bare array as {"alarms": array} so that parsing goes through the same load path. A
     * null array leaves the list empty.
     */
    public AlarmInfoList(JSONArray in)
    {
        if(in == null) return;

        JSONObject root = new JSONObject();
        try {
            root.put("alarms", in);
            load(root);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public AlarmInfoList(JSONObject in)
    {
        load(in);
    }

    @Override
    public void load(JSONObject in)
    {
        if(in == null) return;

        try {
            // A missing "alarms" key keeps the current list. A present key replaces it with a new
            // list, so lists returned earlier by getAlarms stay unchanged.
            JSONArray alarms = in.optJSONArray("alarms");
            if(alarms != null) {
                m_alarms = new ArrayList<>();
                for (int i = 0; i < alarms.length(); i++) {
                    m_alarms.add(new AlarmInfo(alarms.getJSONObject(i)));
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject archive() {
        JSONObject out = new JSONObject();
        try {
            JSONArray entries = new JSONArray();
            for (AlarmInfo alarm : m_alarms) {
                entries.put(alarm.archive());
            }

            out.put("alarms", entries);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return out;
    }

    public ArrayList<AlarmInfo> getAlarms()
    {
        return m_alarms;
    }
}
