/*
 * Stores one layout cell's size and grid position as integers, and converts it to and from a JSON
 * object with the keys height, width, row and column.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutCell implements JsonArchive {

    private static final String mk_heightJsonKey = "height";
    private static final String mk_widthJsonKey = "width";
    private static final String mk_rowJsonKey = "row";
    private static final String mk_columnJsonKey = "column";

    /**
     * These fields are package-private, so classes in this package can read them without the
     * getters.
     */
    int m_height;
    int m_width;
    int m_row;
    int m_column;

    public LayoutCell(int height, int width, int row, int col) {
        m_height = height;
        m_width = width;
        m_row = row;
        m_column = col;
    }

    /**
     * If json is null, all four fields stay 0.
     */
    public LayoutCell(JSONObject json) {
        load(json);
    }

    /**
     * Reads the keys in order; a missing or non-integer key throws, which is caught and printed,
     * so the fields read before it keep their new values and the rest keep their old ones.
     */
    @Override
    public void load(JSONObject json) {
        if (json == null)
            return;

        try {
            m_height = json.getInt(mk_heightJsonKey);
            m_width = json.getInt(mk_widthJsonKey);
            m_row = json.getInt(mk_rowJsonKey);
            m_column = json.getInt(mk_columnJsonKey);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject archive() {
        JSONObject json = new JSONObject();
        try {
            json.put(mk_heightJsonKey, m_height);
            json.put(mk_widthJsonKey, m_width);
            json.put(mk_rowJsonKey, m_row);
            json.put(mk_columnJsonKey, m_column);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public int getHeight() {
        return m_height;
    }

    public int getWidth() {
        return m_width;
    }

    public int getRow() {
        return m_row;
    }

    public int getColumn() {
        return m_column;
    }
}
