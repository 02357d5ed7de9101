/*
 * Forms the base saved-view panel, holding an id, a description, a grid position and a panel type,
 * with JSON load and archive methods that subclasses build on. Archive writes each field under the
 * same key that load reads, and it writes the type as its enum name so that valueOf can read it
 * back.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedViewSavedPanel implements JsonArchive {

    String                  m_id;
    String                  m_description;
    int                     m_position;
    SavedViewPanelType      m_panelType;

    /**
     * Leaves every field null or zero; SavedViewImagePanel's JSON constructor runs it implicitly
     * before its own load fills the fields.
     */
    public SavedViewSavedPanel() {}

    public SavedViewSavedPanel(String id, String description, int position) {
        m_id = id;
        m_description = description;
        m_position = position;
        // Every panel made this way starts as Empty; subclasses set their own type after this
        // runs.
        m_panelType = SavedViewPanelType.Empty;
    }

    public SavedViewSavedPanel(JSONObject jsonObject) {
        load(jsonObject);
    }

    /**
     * Subclasses call this first. A missing id or description reads as empty; a missing panelType
     * or position stops reading and leaves later fields unchanged.
     * An unknown panelType throws IllegalArgumentException, which this catch does not handle.
     */
    public void load(JSONObject jsonObject) {
        try {
            m_id = jsonObject.optString("id");
            m_description = jsonObject.optString("description");

            String panelTypeStr= jsonObject.getString("panelType");
            m_panelType = SavedViewPanelType.valueOf(panelTypeStr);
            m_position = jsonObject.getInt("position");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * m_panelType must be set before archiving, because name() is called on it and a
     * NullPointerException there is not a JSONException.
     */
    public JSONObject archive() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", m_id);
            jsonObject.put("description", m_description);
            jsonObject.put("panelType", m_panelType.name());
            jsonObject.put("position", m_position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public void setId(String id) {
        m_id = id;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    /**
     * No range is checked here; the value is stored and archived as given.
     */
    public void setPosition(int position) {
        m_position = position;
    }

    public String getId()
    {
        return m_id;
    }

    public String getDescription()
    {
        return m_description;
    }

    public SavedViewPanelType getPanelType()
    {
        return m_panelType;
    }

    public int getPosition()
    {
        return m_position;
    }

}
