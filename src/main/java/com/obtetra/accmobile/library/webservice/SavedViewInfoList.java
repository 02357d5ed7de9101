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
    ArrayList<SavedViewInfo>     m_savedViews = new ArrayList<SavedViewInfo>();

    public SavedViewInfoList()
    {
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to either are shared.
     */
    public SavedViewInfoList(ArrayList<SavedViewInfo> deviceList) {
        m_savedViews = deviceList;
    }

    public SavedViewInfoList(JSONObject json) {
        load(json);
    }

    /**
     * Null input or a missing "savedViews" array leaves the current list unchanged. Otherwise the
     * list is replaced, not merged.
     */
    public void load(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            JSONArray deviceArray = jsonObject.optJSONArray("savedViews");
            if (deviceArray != null) {
                m_savedViews = new ArrayList<SavedViewInfo>();
                // A JSONException on one element stops the loop and keeps the views read before
                // it.
                for (int i = 0; i < deviceArray.length(); i++) {
                    SavedViewInfo device = new SavedViewInfo(deviceArray.getJSONObject(i));
                    m_savedViews.add(device);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * An empty list writes an empty array, so loading the result gives an empty list.
     */
    public JSONObject archive() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray cameraArray = new JSONArray();
            Iterator<SavedViewInfo> iter = m_savedViews.iterator();
            while (iter.hasNext()) {
                SavedViewInfo device = iter.next();
                cameraArray.put(device.archive());
            }
            jsonObject.put("savedViews", cameraArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    public ArrayList<SavedViewInfo> getSavedViews() { return m_savedViews; }
    public Server getServer() { return m_server; }

}
