/*
 * Holds one saved view, made of its gid, name, grid layout, logical id and panel list, and
 * converts it to and from JSON, building each panel from its panelType string. It also draws and
 * caches a portrait and a landscape thumbnail that show the layout's cells over a vertical
 * gradient. It looks up its server in the system catalog through the gid. Two views are equal when
 * their gids are equal.
 */
package com.obtetra.accmobile.library.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.common.DeviceUtility;
import com.obtetra.accmobile.library.data.gids.ObjectWithGid;
import com.obtetra.accmobile.library.data.gids.SavedViewGid;
import com.obtetra.accmobile.library.video.Layout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedViewInfo implements JsonArchive, ObjectWithGid<SavedViewGid> {
    private static final String mk_nameKey = "name";
    private static final String mk_idKey = "id";
    private static final String mk_layoutKey = "layout";
    private static final String mk_savedPanelsKey = "savedPanels";
    private static final String mk_gidKey = "gid";
    private static final String mk_logicalIdKey = "logicalId";

    // Data
    SavedViewGid        m_gid;
    LayoutType          m_layout;
    /**
     * The constructor and update store the caller's list reference directly, so changes made
     * through either holder show up in the other.
     */
    ArrayList<SavedViewSavedPanel>  m_panels;
    int                 m_logicalId;
    private String      m_name = "";
    /**
     * Built together on the first getIcon call that has a context. Once both exist they are not
     * redrawn, even after load or update replaces the layout.
     */
    private Drawable    m_portraitIcon;
    private Drawable    m_landscapeIcon;


    public SavedViewInfo(SavedViewGid gid, String name, LayoutType layout, ArrayList<SavedViewSavedPanel> panels, int logicalId) {
        m_gid = gid;
        m_name = name;
        m_layout = layout;
        m_panels = panels;
        m_logicalId = logicalId;
    }


    public SavedViewInfo(JSONObject json) {
        load(json);
    }

    /**
     * Takes the other view's data fields but keeps this object's cached icons; the panel list
     * becomes shared with the source view.
     */
    public void update(SavedViewInfo savedView) {
        m_gid = savedView.m_gid;
        m_name = savedView.m_name;
        m_layout = savedView.m_layout;
        m_panels = savedView.m_panels;
        m_logicalId = savedView.m_logicalId;
    }

    // The JSON may hold either a gid object or an id string
    public void load(JSONObject jsonObject) {
        try {
            // A gid object wins over a plain id string. When neither key is present, m_gid keeps
            // whatever it held before, which is null for a view built from JSON.
            if (jsonObject.has(mk_gidKey)) {
                m_gid = new SavedViewGid();
                m_gid.load(jsonObject.getJSONObject(mk_gidKey));
            } else if (jsonObject.has(mk_idKey)) {
                m_gid = new SavedViewGid(jsonObject.getString(mk_idKey));
            }

            m_name = jsonObject.getString(mk_nameKey);

            JSONObject layoutJson = jsonObject.getJSONObject(mk_layoutKey);
            m_layout = new LayoutType(layoutJson);
            // The type is forced to custom whatever the layout JSON says.
            m_layout.setType(Layout.LayoutTypes_t.custom);

            m_logicalId = jsonObject.getInt(mk_logicalIdKey);

            JSONArray panelJsonArray = jsonObject.getJSONArray(mk_savedPanelsKey);
            m_panels = new ArrayList<>();
            // Only Empty and Image panels are built, and every other panelType is skipped, so the
            // list can be shorter than the JSON array and list indexes need not match array
            // indexes. A JSONException partway through leaves the panels read so far.
            for(int i=0; i<panelJsonArray.length(); i++) {
                JSONObject panelJsonObject = panelJsonArray.getJSONObject(i);
                String panelTypeStr = panelJsonObject.getString("panelType");
                if(panelTypeStr.equals("Empty"))
                    m_panels.add(new SavedViewSavedPanel(panelJsonObject));
                if(panelTypeStr.equals("Image"))
                    m_panels.add(new SavedViewImagePanel(panelJsonObject));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public JSONObject archive() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The gid is always written under the gid key and never as a plain id, so a reload
            // always takes the gid branch of load.
            jsonObject.put(mk_gidKey, m_gid.archive());
            jsonObject.put(mk_nameKey, m_name);
            jsonObject.put(mk_layoutKey, m_layout.archive());
            jsonObject.put(mk_logicalIdKey, m_logicalId);

            JSONArray panelJsonArray = new JSONArray();
            for(SavedViewSavedPanel panel : m_panels)
                panelJsonArray.put(panel.archive());
            jsonObject.put(mk_savedPanelsKey, panelJsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * Only the gids are compared; the other view's gid must be non-null, because its equals method
     * is the one called.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SavedViewInfo)) {
            return false;
        }
        return ((SavedViewInfo)o).getGid().equals(getGid());
    }


    /** ObjectWithGid overrides **/
    @Override
    public SavedViewGid getGid() {
        return m_gid;
    }
    @Override
    public void setGid(SavedViewGid value) {
        m_gid = value;
    }

    public LayoutType getLayout() { return m_layout; }

    public String getName() { return  m_name; }

    public ArrayList<SavedViewSavedPanel> getPanels() { return m_panels; }

    public int getLogicalId() { return m_logicalId; }

    /** Convenience function to get server directly from saved view. **/
    public Server getServer() {
        // Returns whatever the catalog holds for this view's server gid, so the result follows the
        // catalog's current contents.
        return MainController.getSystemCatalog().getServer( m_gid.getServerGid() );
    }

    /**
     * Returns null when there is no context; otherwise it picks the cached icon for the device's
     * current orientation.
     */
    public Drawable getIcon(Context c) {
        // Load and cache the portrait and landscape icons.
        if (c == null) {
            return null;
        }
        if ((m_portraitIcon == null) || (m_landscapeIcon == null)) {
            float cellWidth = c.getResources().getDimension(R.dimen.savedview_thumbnail_width);
            float cellHeight = c.getResources().getDimension(R.dimen.savedview_thumbnail_height);
            float borderWidth = c.getResources().getDimension(R.dimen.savedview_thumbnail_border_width);
            float lineWidth = c.getResources().getDimension(R.dimen.savedview_thumbnail_stroke_width);
            int backgroundColor = c.getResources().getColor(R.color.obtetra_blue);
            int lineColor = c.getResources().getColor(R.color.obtetra_gray);
            // The one bitmap variable serves both shapes. Portrait takes the thumbnail width and
            // height as given, and landscape swaps them, so dimensions of 120 by 90 give a 120x90
            // portrait and a 90x120 landscape image.
            Bitmap bitmap;
            // Portrait
            bitmap = createThumbnail(
                    cellWidth,
                    cellHeight,
                    borderWidth,
                    lineWidth,
                    Color.WHITE,
                    backgroundColor,
                    lineColor);
            m_portraitIcon = new BitmapDrawable(c.getResources(), bitmap);
            // Landscape
            bitmap = createThumbnail(
                    cellHeight,
                    cellWidth,
                    borderWidth,
                    lineWidth,
                    Color.WHITE,
                    backgroundColor,
                    lineColor);
            m_landscapeIcon = new BitmapDrawable(c.getResources(), bitmap);
        }
        // Orientation is checked on every call, so after a rotation the other cached icon is
        // returned without redrawing.
        if (DeviceUtility.isLandscape(c)) {
            return m_landscapeIcon;
        } else {
            return m_portraitIcon;
        }
    }

    /**
     * Draw order matters: the gradient fills first, then the cell lines go on top, and the outer
     * border is drawn last over any cell lines on the edges.
     */
    private Bitmap createThumbnail(float cellWidth, float cellHeight, float borderWidth, float lineWidth, int foregroundColor, int backgroundColor, int lineColor ) {
        // Pixel sizes are rounded from the float dimensions, so 119.6 becomes 120.
        Bitmap bitmap = Bitmap.createBitmap(Math.round(cellWidth), Math.round(cellHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (canvas != null) {
            drawGradientOnCanvas(canvas, foregroundColor, backgroundColor);
            drawCellsOnCanvas(canvas, lineWidth, lineColor);
            drawBorderOnCanvas(canvas, borderWidth, lineColor);
        }
        return bitmap;
    }

    /**
     * The solid fill comes first, and the gradient then covers the whole canvas, running from the
     * foreground color at the top to the background color at the bottom edge.
     */
    private void drawGradientOnCanvas(Canvas canvas, int foregroundColor, int backgroundColor) {
        // Background
        canvas.drawColor(foregroundColor);
        // Gradient over background
        int[] colors = {
                foregroundColor,
                backgroundColor,      };
        LinearGradient gradient = new LinearGradient(
                0,
                0,
                0,
                canvas.getHeight(),
                colors,
                null,
                Shader.TileMode.REPEAT );
        Paint gradientPaint = new Paint();
        gradientPaint.setShader(gradient);
        canvas.drawPaint(gradientPaint);
    }

    /**
     * An Android stroke is centered on the rectangle's edge, so only the inner half of the border
     * width falls inside the bitmap.
     */
    private void drawBorderOnCanvas(Canvas canvas, float borderWidth, int lineColor) {
        // Border
        Paint borderPaint = new Paint();
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(lineColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        RectF borderRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRect(borderRect, borderPaint);
    }

    private void drawCellsOnCanvas(Canvas canvas, float lineWidth, int lineColor) {
        // The size of one grid unit in pixels; for example, a 120-pixel-wide canvas with 4 columns
        // gives 30 pixels per column.
        float cellWidth = (float)canvas.getWidth() / m_layout.getNumOfColumns();
        float cellHeight = (float)canvas.getHeight() / m_layout.getNumOfRows();
        // Draw rectangle for each cell
        Paint cellPaint = new Paint();
        cellPaint.setColor(lineColor);
        cellPaint.setStyle(Paint.Style.STROKE);
        cellPaint.setStrokeWidth(lineWidth);
        for (LayoutCell cell : m_layout.getCells()) {
            float left = cell.getColumn() * cellWidth;
            float top = cell.getRow() * cellHeight;
            // A cell's width and height count grid units, so a cell at column 1 that is 2 columns
            // wide spans x from 30 to 90 when each unit is 30 pixels.
            RectF cellRect = new RectF(left, top, left + cell.getWidth() * cellWidth, top + cell.getHeight() * cellHeight);
            canvas.drawRect(cellRect, cellPaint);
        }
    }
}
