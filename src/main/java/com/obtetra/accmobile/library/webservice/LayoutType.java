/*
 * Describes a grid layout: its type, row and column counts, description and cells, with JSON
 * conversion through archive and load. Each cell is converted by LayoutCell, and the type is
 * stored as an ordinal translated by Layout's lookup methods.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.video.Layout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutType implements JsonArchive {

    private static final String mk_typeJsonKey = "type";
    private static final String mk_rowsJsonKey = "rows";
    private static final String mk_columnsJsonKey = "columns";
    private static final String mk_descriptionJsonKey = "description";
    private static final String mk_cellsJsonKey = "cells";


    Layout.LayoutTypes_t m_type;
    int m_numOfRows;
    int m_numOfColumns;
    String m_descrption;
    /**
     * The constructor and each successful read of the cells array replace this list rather than
     * adding to it.
     */
    ArrayList<LayoutCell> m_cells = new ArrayList<LayoutCell>();

    public LayoutType(Layout.LayoutTypes_t type, int numOfRows, int numOfCols, String desc, ArrayList<LayoutCell> cells) {

        m_type = type;
        m_numOfRows = numOfRows;
        m_numOfColumns = numOfCols;
        m_descrption = desc;
        // Keeps the caller's list itself, so later changes to it show through getCells.
        m_cells = cells;

    }

    /**
     * With null json every field keeps its default: null type and description, zero counts and an
     * empty cell list.
     */
    public LayoutType(JSONObject json) {
        load(json);
    }

    @Override
    public void load(JSONObject json) {
        if (json == null)
            return;

        try {
            // A missing type key yields -1 and leaves m_type unchanged, so a layout built from
            // JSON without a type has a null type; a stored ordinal of -1 is treated the same way.
            int layoutInt = json.optInt(mk_typeJsonKey, -1);
            if (layoutInt != -1) {
                m_type = Layout.lookUpLayoutTypeByOrdinal(json.getInt(mk_typeJsonKey));
            }
            m_numOfRows = json.getInt(mk_rowsJsonKey);
            m_numOfColumns = json.getInt(mk_columnsJsonKey);
            // Description is optional; optString returns an empty string when it is absent.
            m_descrption = json.optString(mk_descriptionJsonKey);

            // Cells are required; a missing array throws before m_cells is replaced, so the old
            // list is kept.
            JSONArray jsonCells = json.getJSONArray(mk_cellsJsonKey);

            m_cells = new ArrayList<LayoutCell>();

            for (int i = 0; i < jsonCells.length(); i++)
            {
                // getJSONObject throws on an element that is not an object, which ends the loop
                // with only the cells read so far.
                JSONObject jsonCell = jsonCells.getJSONObject(i);
                if (jsonCell != null)
                {
                    // Create the layout cell and pass in the json.
                    LayoutCell layoutCell = new LayoutCell(jsonCell);

                    // Add the layout cell to the list.
                    m_cells.add(layoutCell);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public JSONObject archive() {
        JSONObject json = new JSONObject();
        try {
            // Writes the type as an ordinal, the inverse of the lookup load uses.
            json.put(mk_typeJsonKey, Layout.lookUpLayoutOrdinalByLayoutType(m_type));
            json.put(mk_rowsJsonKey, m_numOfRows);
            json.put(mk_columnsJsonKey, m_numOfColumns);
            json.put(mk_descriptionJsonKey, m_descrption);

            JSONArray jsonCells = new JSONArray();
            for (LayoutCell cell : m_cells) {
                jsonCells.put(cell.archive());
            }
            json.put(mk_cellsJsonKey, jsonCells);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public int getNumOfRows() {
        return m_numOfRows;
    }

    public int getNumOfColumns() {
        return m_numOfColumns;
    }

    public String getDescrption() {
        return m_descrption;
    }

    /**
     * Returns the live list, so callers that change it change this layout.
     */
    public ArrayList<LayoutCell> getCells() {
        return m_cells;
    }

    public Layout.LayoutTypes_t getType() {
        return m_type;
    }
    public void setType(Layout.LayoutTypes_t type) {
        m_type = type;
    }
}
