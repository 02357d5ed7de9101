/*
 * Models saved views as JSON-backed objects: a SavedViewInfoList holds SavedViewInfo entries, each
 * with a SavedViewLayout of SavedViewCell grid cells and a list of SavedPanel entries, where
 * ImagePanel adds a stream mode, a ViewPortRoi and a device id. Each type reads itself in load,
 * writes the same keys back in archive, and builds an independent copy in deepCopy, while
 * SavedViewsConvertingServices maps the two enums to and from their JSON strings. All these types
 * are inner classes, so they need an enclosing SavedViews, which getInstance supplies as one
 * shared, lazily created object. JSON errors are printed and swallowed, so bad input yields a
 * partly filled model rather than an exception.
 */
package com.obtetra.accmobile.library.webservice;

import com.obtetra.accmobile.library.JsonArchive;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structure of entities in the system
 */
public class SavedViews {
    /**
     * Written to JSON as "live" for Live and "play" for Recorded by SavedViewsConvertingServices.
     */
    public enum StreamType {
        Live,
        Recorded,
    }

    /**
     * Written to JSON under "panelType" as the constant's own name; unknown strings read back as
     * Empty.
     */
    public enum PanelType {
        Empty,
        Armed,
        Map,
        Web,
        Ttx,
        Image,
    }

    /**
     * Structure used to represent SavedPanel stream view port
     */
    public class ViewPortRoi implements JsonArchive {
        /**
         * Viewport position and zoom of a stream, stored under "x", "y" and "zoom"; values pass
         * through double in JSON and are narrowed back to float on load.
         */
        private float m_x;
        private float m_y;
        private float m_zoom;

        public ViewPortRoi(float x, float y, float zoom) {
            m_x = x;
            m_y = y;
            m_zoom = zoom;
        }

        public ViewPortRoi(JSONObject o) {
            load(o);
        }

        /**
         * Fields are read in the order x, y, zoom, and a missing key stops the rest. For an object
         * holding only "x", y and zoom keep their previous values, which are 0 for an instance
         * built from JSON.
         */
        public void load(JSONObject json) {
            try {
                m_x = (float) json.getDouble("x");
                m_y = (float) json.getDouble("y");
                m_zoom = (float) json.getDouble("zoom");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject archive() {
            JSONObject json = new JSONObject();
            try {
                json.put("x", m_x);
                json.put("y", m_y);
                json.put("zoom", m_zoom);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * All three fields are primitives, so the new instance shares nothing with this one.
         */
        public ViewPortRoi deepCopy() {
            return new ViewPortRoi(m_x, m_y, m_zoom);
        }

        public float getX() {
            return m_x;
        }

        public float getY() {
            return m_y;
        }

        public float getZoom() {
            return m_zoom;
        }
    }

    /**
     * Subclass of SavedPanel used to represent SavedPanel in image (live/recorded) panel mode.
     */
    public class ImagePanel extends SavedPanel {
        /**
         * Stream mode, viewport and source device id of an image panel, stored under "mode", "roi"
         * and "deviceId" next to the base panel keys.
         */
        StreamType m_mode;
        ViewPortRoi m_roi;
        String m_deviceId;

        /**
         * Runs the implicit no-argument SavedPanel constructor, then this class's load, which
         * fills both the base fields and the image fields.
         */
        public ImagePanel(JSONObject o) {
            load(o);
        }

        public ImagePanel(String id, String description, int position) {
            super(id, description, position);
            // Replaces the Empty type that the base constructor set, so every panel built this
            // way, including deep copies, reports Image.
            m_panelType = PanelType.Image;
        }

        @Override
        public void load(JSONObject json) {
            SavedViewsConvertingServices services = new SavedViewsConvertingServices();
            try {
                // Base keys are read first; a failure there skips the mode, roi and device id
                // entirely.
                super.load(json);
                // Only "play" gives Recorded; any other mode string reads as Live.
                m_mode = services.StringToStreamType(json.getString("mode"));
                JSONObject o = json.getJSONObject("roi");
                m_roi = new ViewPortRoi(o);
                m_deviceId = json.getString("deviceId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes the base keys itself rather than calling super.archive, so any key added to
         * SavedPanel.archive has to be added here as well to keep image panels complete.
         */
        @Override
        public JSONObject archive() {
            JSONObject json = new JSONObject();
            SavedViewsConvertingServices services = new SavedViewsConvertingServices();
            try {
                json.put("id", m_id);
                json.put("description", m_description);
                json.put("panelType", services.PanelTypeToString(m_panelType));
                json.put("position", m_position);
                json.put("mode", services.StreamTypeToString(m_mode));
                json.put("roi", m_roi.archive());
                json.put("deviceId", m_deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * The roi is cloned through its own deepCopy; mode and device id are an enum and a String
         * and are assigned directly.
         */
        @Override
        public SavedPanel deepCopy() {
            ImagePanel panelDeepCopy=new ImagePanel(m_id,m_description,m_position);
            panelDeepCopy.setMode(m_mode);
            panelDeepCopy.setRoi(m_roi.deepCopy());
            panelDeepCopy.setDeviceId(m_deviceId);
            return panelDeepCopy;
        }

        public void setMode(StreamType mode) {
            this.m_mode = mode;
        }

        public void setRoi(ViewPortRoi roi) {
            this.m_roi = roi;
        }

        public void setDeviceId(String deviceId) {
            this.m_deviceId = deviceId;
        }

        public StreamType getMode() { return m_mode; }

        public ViewPortRoi getRoi() { return m_roi; }

        public String getDeviceId() { return m_deviceId; }
    }

    /**
     * Class used to represent saved panel used inside saved view.
     */
    public class SavedPanel implements JsonArchive {
        /**
         * Identity, label, slot position and kind of a panel inside a saved view, stored under
         * "id", "description", "position" and "panelType".
         */
        String m_id;
        String m_description;
        int m_position;
        PanelType m_panelType;

        /**
         * Leaves every field unset; the ImagePanel constructor that takes JSON runs it implicitly
         * before loading.
         */
        public SavedPanel(){}

        public SavedPanel(JSONObject o) {
            load(o);
        }

        public SavedPanel(String id, String description, int position) {
            m_id = id;
            m_description = description;
            m_position = position;
            // New panels start as Empty; ImagePanel replaces this after the call.
            m_panelType = PanelType.Empty;
        }

        @Override
        public void load(JSONObject json) {
            SavedViewsConvertingServices services = new SavedViewsConvertingServices();
            try {
                m_id = json.getString("id");
                m_description = json.getString("description");
                // panelType is parsed before position, so a missing "position" still leaves the
                // id, description and type set.
                m_panelType = services.StringToPanelType(json.getString("panelType"));
                m_position = json.getInt("position");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public JSONObject archive() {
            JSONObject json = new JSONObject();
            SavedViewsConvertingServices services = new SavedViewsConvertingServices();
            try {
                json.put("id", m_id);
                json.put("description", m_description);
                json.put("panelType", services.PanelTypeToString(m_panelType));
                json.put("position", m_position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Uses the three-argument constructor, so the copy's type is Empty, matching the panels
         * that SavedViewInfo.load builds from "Empty" entries; ImagePanel overrides this to keep
         * its own fields.
         */
        public SavedPanel deepCopy() {
            return new SavedPanel(m_id, m_description, m_position);
        }

        public void setId(String id) {
            this.m_id = id;
        }

        public void setDescription(String description) {
            this.m_description = description;
        }

        public void setPosition(int position) {
            this.m_position = position;
        }

        public String getId() { return m_id; }

        public String getDescription() { return m_description; }

        public PanelType getPanelType() { return m_panelType; }

        public int getPosition() { return m_position; }
    }

    /**
     * Structure used to represent saved view cell.
     */
    public class SavedViewCell implements JsonArchive {
        /**
         * Grid cell size and place, stored as "height", "width", "row" and "column"; nothing
         * checks them against the layout's row and column counts.
         */
        int m_height;
        int m_width;
        int m_row;
        int m_column;

        public SavedViewCell(JSONObject o) {
            load(o);
        }

        /**
         * Package-private; deepCopy uses it to clone a cell.
         */
        SavedViewCell(int height, int width, int row, int column) {
            m_height = height;
            m_width = width;
            m_row = row;
            m_column = column;
        }

        /**
         * Reads height, width, row and column in that order; a missing key leaves that field and
         * all later ones at their prior values.
         */
        public void load(JSONObject json) {
            try {
                m_height = json.getInt("height");
                m_width = json.getInt("width");
                m_row = json.getInt("row");
                m_column = json.getInt("column");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject archive() {
            JSONObject json = new JSONObject();
            try {
                json.put("height", m_height);
                json.put("width", m_width);
                json.put("row", m_row);
                json.put("column", m_column);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        public SavedViewCell deepCopy() {
            return new SavedViewCell(m_height, m_width, m_row, m_column);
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

    /**
     * Structure used to represent saved view layout.
     */
    public class SavedViewLayout implements JsonArchive {
        /**
         * Grid size under "rows" and "columns", a description, and the cells placed on the grid
         * under "cells".
         */
        int m_numOfRows;
        int m_numOfColumns;
        String m_descrption;
        ArrayList<SavedViewCell> m_cells;

        /**
         * Package-private; SavedViewInfo.load builds each layout through it.
         */
        SavedViewLayout(JSONObject o) {
            load(o);
        }

        SavedViewLayout(int numOfRows, int numOfColumns, String desc, ArrayList<SavedViewCell> cells) {
            m_numOfRows = numOfRows;
            m_numOfColumns = numOfColumns;
            m_descrption = desc;
            // Stores the caller's list itself rather than a copy; deepCopy passes a freshly built
            // list here.
            m_cells = cells;
        }

        public void load(JSONObject json) {
            try {
                m_numOfRows = json.getInt("rows");
                m_numOfColumns = json.getInt("columns");
                m_descrption = json.getString("description");
                JSONArray array = json.getJSONArray("cells");
                // The list is replaced only after rows, columns and description parse. An error
                // inside the loop keeps the cells read so far: with three entries where the second
                // is not an object, the list holds one cell. A cell object with missing keys is
                // still added, because SavedViewCell catches its own errors.
                m_cells = new ArrayList<SavedViewCell>();
                for (int i = 0; i < array.length(); i++) {
                    m_cells.add(new SavedViewCell(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject archive() {
            JSONObject json = new JSONObject();
            try {
                json.put("rows", m_numOfRows);
                json.put("columns", m_numOfColumns);
                json.put("description", m_descrption);
                JSONArray array = new JSONArray();
                for (SavedViewCell cell : m_cells) {
                    array.put(cell.archive());
                }
                json.put("cells", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        public SavedViewLayout deepCopy() {
            // Each cell is cloned, so editing the copy's cells leaves this layout untouched.
            ArrayList<SavedViewCell> cellsArrayListDeepCopy = new ArrayList<>();
            for (SavedViewCell cell : m_cells) {
                cellsArrayListDeepCopy.add(cell.deepCopy());
            }
            return new SavedViewLayout(m_numOfRows, m_numOfColumns, m_descrption, cellsArrayListDeepCopy);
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

        public ArrayList<SavedViewCell> getCells() {
            return m_cells;
        }
    }

    /**
     * Structure used to represent saved view inside server.
     * Contains id, name, layout (cells) and panels with stream specific information.
     */
    public class SavedViewInfo implements JsonArchive {
        /**
         * Server-side view identity, display name, layout, panels and logical id; m_server is set
         * through setServer and is not part of the JSON.
         */
        String m_id;
        String m_name;
        SavedViewLayout m_layout;
        ArrayList<SavedPanel> m_panels;
        int m_logicalId;
        Server m_server;

        public SavedViewInfo(JSONObject o) {
            load(o);
        }

        public SavedViewInfo(String id, String name, SavedViewLayout layout, ArrayList<SavedPanel> panels, int logicalId) {
            m_id = id;
            m_name = name;
            m_layout = layout;
            m_panels = panels;
            m_logicalId = logicalId;
        }

        /**
         * Takes the other view's references rather than copies, so both views then share one
         * layout object and one panel list; m_server is left as it was.
         */
        public void update(SavedViewInfo savedView) {
            m_id = savedView.m_id;
            m_name = savedView.m_name;
            m_layout = savedView.m_layout;
            m_panels = savedView.m_panels;
            m_logicalId = savedView.m_logicalId;
        }

        public void load(JSONObject json) {
            try {
                m_id = json.getString("id");
                m_name = json.getString("name");
                JSONObject o = json.getJSONObject("layout");
                m_layout = new SavedViewLayout(o);
                m_logicalId = json.getInt("logicalId");
                // Panels keep the JSON order, but entries whose panelType is neither "Empty" nor
                // "Image" are left out, so the list can be shorter than the array. For example,
                // types Empty, Map, Image give two panels.
                JSONArray array = json.getJSONArray("savedPanels");
                m_panels = new ArrayList<SavedPanel>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jSavedPanel = array.getJSONObject(i);
                    String panelType = jSavedPanel.getString("panelType");
                    // The raw string is checked here to pick the class; the panel's own load then
                    // parses the same key into a PanelType.
                    if (panelType.equals("Empty")) {
                        m_panels.add(new SavedPanel(jSavedPanel));
                    } else if (panelType.equals("Image")) {
                        m_panels.add(new ImagePanel(jSavedPanel));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject archive() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", m_id);
                json.put("name", m_name);
                json.put("layout", m_layout.archive());
                json.put("logicalId", m_logicalId);
                JSONArray array = new JSONArray();
                // Each panel's archive is chosen by its runtime class, so image panels also write
                // their mode, roi and device id.
                for (SavedPanel savedPanel : m_panels) {
                    array.put(savedPanel.archive());
                }
                json.put("savedPanels", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Two views are equal when their ids match, regardless of name, layout, panels or server.
         */
        @Override
        public boolean equals(Object object) {
            if (object == null) return false;

            if (!(object instanceof SavedViewInfo)) return false;

            return ((SavedViewInfo) object).getId().equals(getId());
        }

        /**
         * Panels and layout are cloned, but the server reference is shared with the original.
         */
        public SavedViewInfo deepCopy() {
            ArrayList<SavedPanel> panelsDeepCopyArrayList = new ArrayList<>();
            for (SavedPanel savedPanel : m_panels) {
                panelsDeepCopyArrayList.add(savedPanel.deepCopy());
            }
            SavedViewInfo info = new SavedViewInfo(m_id, m_name, m_layout.deepCopy(), panelsDeepCopyArrayList, m_logicalId);
            info.setServer(m_server);
            return info;
        }

        /**
         * Replaces each panel in place with a plain SavedPanel that keeps its id, description and
         * position, so every slot becomes type Empty and image-specific fields are dropped; list
         * size and order stay the same.
         */
        public void clearPanels() {
            for(int i=0;i<m_panels.size();i++){
                SavedPanel panel=m_panels.get(i);
                m_panels.set(i, new SavedPanel(panel.getId(),panel.getDescription(),panel.getPosition()));
            }
        }

        public String getId() {
            return m_id;
        }

        public String getName() {
            return m_name;
        }

        public SavedViewLayout getLayout() {
            return m_layout;
        }

        public ArrayList<SavedPanel> getPanels() { return m_panels; }

        public int getLogicalId() { return m_logicalId; }

        public void setServer(Server server) { m_server = server; }

        public Server getServer() { return m_server; }
    }

    /**
     * Wraps the "savedViews" array and holds a server that setServer also applies to every entry
     * in it.
     */
    public class SavedViewInfoList implements JsonArchive {
        /**
         * Starts empty, so archive and deepCopy work on a list created without data.
         */
        ArrayList<SavedViewInfo> m_savedViews = new ArrayList<SavedViewInfo>();
        Server m_server;

        public SavedViewInfoList() {
        }

        public SavedViewInfoList(JSONObject o) {
            load(o);
        }

        public SavedViewInfoList(ArrayList<SavedViewInfo> savedViews) {
            m_savedViews = savedViews;
        }

        public void load(JSONObject json) {
            // A null object or a missing "savedViews" array leaves the current list as it is;
            // otherwise the list is replaced by a new one built from the array in order.
            if (json != null) {
                try {
                    JSONArray array = json.optJSONArray("savedViews");
                    if (null != array) {
                        m_savedViews = new ArrayList<SavedViewInfo>();
                        for (int i = 0; i < array.length(); i++) {
                            m_savedViews.add(new SavedViewInfo(array.getJSONObject(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public JSONObject archive() {
            JSONObject json = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                for (SavedViewInfo savedViewInfo : m_savedViews) {
                    array.put(savedViewInfo.archive());
                }
                json.put("savedViews", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        public SavedViewInfoList deepCopy() {
            ArrayList<SavedViewInfo> savedViewsDeepCopyArrayList = new ArrayList<>();
            for (SavedViewInfo savedViewInfo : m_savedViews) {
                savedViewsDeepCopyArrayList.add(savedViewInfo.deepCopy());
            }
            // The new list has no server of its own, although each copied entry keeps its original
            // server reference.
            return new SavedViewInfoList(savedViewsDeepCopyArrayList);
        }

        public ArrayList<SavedViewInfo> getSavedViews() { return m_savedViews; }

        /**
         * Only entries present at call time receive the server; entries added afterwards keep
         * whatever server they had.
         */
        public void setServer(Server server) {
            m_server = server;
            for (SavedViewInfo info : m_savedViews) {
                info.setServer(server);
            }
        }

        public Server getServer() { return m_server; }
    }

    public class SavedViewsConvertingServices {
        /**
         * Any constant other than Recorded, that is Live, gives "live".
         */
        public String StreamTypeToString(StreamType value) {
            String s;
            switch (value) {
                case Recorded:
                    s = "play";
                    break;
                default:
                    s = "live";
            }

            return s;
        }

        public StreamType StringToStreamType(String value) {
            // Calling equals on the literal makes a null value read as Live instead of throwing.
            return "play".equals(value) ? StreamType.Recorded : StreamType.Live;
        }

        /**
         * Each constant maps to its own name; Empty is reached through the default branch.
         */
        public String PanelTypeToString(PanelType value) {
            String s;
            switch (value) {
                case Armed:
                    s = "Armed";
                    break;
                case Map:
                    s = "Map";
                    break;
                case Web:
                    s = "Web";
                    break;
                case Ttx:
                    s = "Ttx";
                    break;
                case Image:
                    s = "Image";
                    break;
                default:
                    s = "Empty";
            }

            return s;
        }

        public PanelType StringToPanelType(String value) {
            // Compares against each name in turn; anything unmatched, such as "Video" or a
            // lower-case "image", gives Empty.
            return value.equals("Armed")
                    ? PanelType.Armed
                    : value.equals("Map")
                    ? PanelType.Map
                    : value.equals("Web")
                    ? PanelType.Web
                    : value.equals("Ttx")
                    ? PanelType.Ttx
                    : value.equals("Image") ? PanelType.Image : PanelType.Empty;
        }
    }

    /**
     * Shared instance returned by getInstance; it stays null until the first call.
     */
    static SavedViews m_savedViews;

    /**
     * Creates the instance on the first call and returns that same object afterwards; it serves as
     * the enclosing object the inner model classes need.
     */
    public static SavedViews getInstance() {
        if (m_savedViews == null) {
            m_savedViews = new SavedViews();
        }

        return m_savedViews;
    }

    /**
     * Create and return empty instance of SavedViewInfoList
     */
    public SavedViewInfoList createSavedViewInfoList() {
        return new SavedViewInfoList();
    }

    /**
     * A null object, or one without a "savedViews" array, gives an empty list.
     */
    public SavedViewInfoList createSavedViewInfoList(JSONObject o) {
        return new SavedViewInfoList(o);
    }
}
