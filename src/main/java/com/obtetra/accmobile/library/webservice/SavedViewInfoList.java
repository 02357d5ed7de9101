/*
 * Wraps a list of saved views and converts it to and from a JSON object whose savedViews key holds
 * an array of saved-view objects. Each element is parsed or written through SavedViewInfo, in list
 * order.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedViewInfoList implements JsonArchive {

    // Data
    Server                       m_server;
    /**
     * Starts as an empty list, so a list built with no arguments, or one loaded from JSON without
     * the array, returns an empty list rather than null.
     */
    ArrayList<SavedViewInfo>     m_savedViews = new ArrayList<SavedViewInfo>();

    public SavedViewInfoList()
    {
    }

    public SavedViewInfoList(ArrayList<SavedViewInfo> savedViews) {
        m_savedViews = savedViews;
    }

    public SavedViewInfoList(JSONObject json) {
        load(json);
    }

    public void load(JSONObject jsonObject) {
        // A null object leaves the current list untouched.
        if (jsonObject == null) {
            return;
        }
        try {
            // optJSONArray gives null when the key is missing or is not an array, and in that case
            // the existing list is kept.
            JSONArray savedViewArray = jsonObject.optJSONArray("savedViews");
            if (savedViewArray != null) {
                // The old list is replaced before parsing starts, so a JSONException on an element
                // leaves only the views read before it.
                m_savedViews = new ArrayList<SavedViewInfo>();
                for (int i = 0; i < savedViewArray.length(); i++) {
                    SavedViewInfo savedView = new SavedViewInfo(savedViewArray.getJSONObject(i));
                    m_savedViews.add(savedView);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public JSONObject archive() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray savedViewArray = new JSONArray();
            Iterator<SavedViewInfo> iter = m_savedViews.iterator();
            while (iter.hasNext()) {
                SavedViewInfo savedView = iter.next();
                savedViewArray.put(savedView.archive());
            }
            jsonObject.put("savedViews", savedViewArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    public ArrayList<SavedViewInfo> getSavedViews() { return m_savedViews; }
    public Server getServer() { return m_server; }

}
