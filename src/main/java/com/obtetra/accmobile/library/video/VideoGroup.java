package com.obtetra.accmobile.library.video;

import com.obtetra.accmobile.library.JsonArchive;
import com.obtetra.accmobile.library.webservice.LayoutType;
import com.obtetra.accmobile.library.webservice.SavedViewImagePanel;
import com.obtetra.accmobile.library.webservice.SavedViewInfo;
import com.obtetra.accmobile.library.webservice.SavedViewPanelType;
import com.obtetra.accmobile.library.webservice.SavedViewSavedPanel;
import com.obtetra.accmobile.library.webservice.StreamType;
import com.obtetra.accmobile.library.webservice.ViewPortRoi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 *
 *
 * A representation of a Layout containing video cells.
 * The layout orientation flag will tell whether the video cells need to be rotated.
 * The class is serialized in Json for persistent storage.
 *
 */
public class VideoGroup implements JsonArchive {

    /**
     * Keys of the current archive format. Renaming any of them stops previously stored groups from
     * loading.
     */
    private static final String mk_layoutTypeJsonKey = "layout_type_key";
    private static final String mk_videoCellsJsonKey = "video_cells_key";
    private static final String mk_shouldRotateLayoutJsonKey = "should_rotate_layout_key";

    //programming keys, do not change!
    private static final String mk_cameraJsonKey = "camera_key";
    /**
     * Keys read only from the deprecated Layout json, so they must match what that format stored.
     */
    private static final String mk_zoomJsonKey = "zoom_key";
    private static final String mk_offsetXJsonKey = "offset_x_key";
    private static final String mk_offsetYJsonKey = "offset_y_key";
    private static final String mk_streamJsonKey = "stream_key";
    private static final String mk_viewPortsJsonKey = "viewports_key";
    private static final String mk_layoutEnumTypeJsonKey = "layout_key";
    private static final String mk_savedViewsJsonKey = "savedview_key";

    /**
     * When built from a layout type there is one cell per layout cell, in the same order. When
     * built from viewports there is one cell per viewport, and a null viewport gives an empty cell.
     */
    ArrayList<VideoCell> m_videoCells;

    LayoutType m_layout;
    boolean m_bShouldRotateLayout;


    /**
     * Leaves every field unset, so load or loadFromDeprecatedLayoutJson must run before archive or
     * getLayout.
     */
    public VideoGroup() {

    }

    /***
     *
     * Creates a default layout
     * @param t
     */
    VideoGroup(Layout.LayoutTypes_t t) {
        this(Layout.buildLayoutType(t));
    }

    /***
     *
     * Creates empty default LayoutVideoCells with the built LayoutType.
     *
     */
    VideoGroup(LayoutType type) {
        m_layout = type;
        m_videoCells = new ArrayList<>();
        // Index i here matches layout cell i, so the cell count always equals the layout's cell
        // count.
        for (int i=0; i<m_layout.getCells().size(); i++) {
            m_videoCells.add(new VideoCell());
        }

        //custom layouts are not rotated
        if(type.getType() != Layout.LayoutTypes_t.custom){
            m_bShouldRotateLayout = true;
        }
        else{
            m_bShouldRotateLayout = false;
        }
    }

    /***
     *
     * Creates a layout from the given type and list of viewports.
     * The constructor will take the device id and stream type from the viewports
     * and save them in the video cell for future recreation.
     * @param type
     * @param viewports
     */
    VideoGroup(LayoutType type, ArrayList<Viewport> viewports){
        m_layout = type;
        m_videoCells = new ArrayList<>();
        // The cell count follows the viewport list and not the layout, so the two can differ.
        for (int i=0; i<viewports.size(); i++){
            m_videoCells.add(convertViewPortToVideoCell(viewports.get(i)));
        }
        if(type.getType() != Layout.LayoutTypes_t.custom){
            m_bShouldRotateLayout = true;
        }
        else{
            m_bShouldRotateLayout = false;
        }
    }

    /***
     *
     * Creates a layout from a given SavedView.
     * The constructor will read in the SavedView panels and take their
     * device id and stream type and save them in a video cell.
     * @param savedView
     */
    VideoGroup(SavedViewInfo savedView) {
        buildFromSavedView(savedView);
    }


    /***
     *
     * Loads the VideoGroup parameters from a Json object.
     * @param src
     */
    public VideoGroup(JSONObject src){
        load(src);
    }

    /***
     *
     * Override implementation to load the VideoGroup parameters
     * from a Json object.
     * @param src
     */
    @Override
    public void load(JSONObject src){
        try {
            // A fresh list makes load replace earlier cells instead of appending to them.
            m_videoCells = new ArrayList<>();

            JSONArray videoCellsJson = src.optJSONArray(mk_videoCellsJsonKey);
            if (videoCellsJson!= null){
                // A non-object element throws JSONException, which ends the loop and keeps only
                // the cells read so far.
                for (int i=0; i<videoCellsJson.length(); i++){
                    JSONObject videoCellJson = videoCellsJson.getJSONObject(i);
                    if(videoCellJson!=null){
                        VideoCell videoCell = new VideoCell(videoCellJson);
                        m_videoCells.add(videoCell);
                    }
                }
            }

            JSONObject layoutTypeJson = src.optJSONObject(mk_layoutTypeJsonKey);
            // A missing layout entry leaves m_layout unchanged, which is null on a new instance.
            if (layoutTypeJson != null){
                m_layout = new LayoutType(layoutTypeJson);
            }

            // A missing flag defaults to true, the setting for non-custom layouts.
            m_bShouldRotateLayout = src.optBoolean(mk_shouldRotateLayoutJsonKey, true);

        }
        catch (JSONException e) {
            // Errors are printed, not rethrown, so the object keeps whatever fields were set
            // before the failure.
            e.printStackTrace();
        }
    }

    /***
     *
     * Create a Json object from the VideoGroup parameters.
     * @return
     */
    @Override
    public JSONObject archive() {

        JSONObject dst = new JSONObject();

        try {
            JSONArray videoCells = new JSONArray();
            for (VideoCell vc : m_videoCells){
                videoCells.put(vc.archive());
            }
            dst.put(mk_videoCellsJsonKey, videoCells);

            // m_layout must be non-null here.
            dst.put(mk_layoutTypeJsonKey, m_layout.archive());

            dst.put(mk_shouldRotateLayoutJsonKey, m_bShouldRotateLayout);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return dst;
    }

    /***
     * Loads the given Json object into the VideoGroup.
     * If the Json contains a saved view key, the information will be parsed into a SavedViewInfo object
     * and the Video Cells will be built from the saved view panels.
     * Otherwise the Layout will be built from the id of a hard coded layout.
     *
     * This method will be used to support the deprecated Layout class.
     *
     * @param src
     */
    public void loadFromDeprecatedLayoutJson(JSONObject src) {

        // A saved view entry takes precedence over the hard coded layout id.
        JSONObject savedViewObject = src.optJSONObject(mk_savedViewsJsonKey);
        if (savedViewObject != null) {
            buildFromSavedView(new SavedViewInfo(savedViewObject));
        }
        else {
            buildFromHardCodedLayoutJson(src);
        }
    }

    /***
     *
     * Builds the VideoGroup from the previous persisted Layout class.
     * The method will get the hard coded layout type enum.
     * If available, the method will read in the stream paramaters from the existing json to continue streaming the previous video streams.
     *
     * @param src
     */
    private void buildFromHardCodedLayoutJson(JSONObject src) {
        try {
            m_videoCells = new ArrayList<>();
            // If the layout id or viewports array is missing, getInt or getJSONArray throws. The
            // group is then left with an empty cell list.
            m_layout = Layout.buildLayoutType(Layout.lookUpLayoutTypeByOrdinal(src.getInt(mk_layoutEnumTypeJsonKey)));
            JSONArray viewPorts = src.getJSONArray(mk_viewPortsJsonKey);
            for (int i=0; i<viewPorts.length(); i++) {
                JSONObject viewPort = viewPorts.getJSONObject(i);
                JSONObject stream = viewPort.optJSONObject(mk_streamJsonKey);
                // A viewport without a stream still gets an empty cell, so later cells keep their
                // positions.
                if (stream != null) {
                    String cameraID = stream.optString(mk_cameraJsonKey);
                    // optDouble returns NaN for a missing key, and that NaN is carried into the
                    // roi.
                    float zoom = (float) stream.optDouble(mk_zoomJsonKey);
                    float offsetX = (float) stream.optDouble(mk_offsetXJsonKey);
                    float offsetY = (float) stream.optDouble(mk_offsetYJsonKey);

                    ViewPortRoi viewPortRoi = buildNormalizedRoi(offsetX, offsetY, zoom);
                    VideoCell vidCell = new VideoCell(StreamType.live, viewPortRoi, cameraID);
                    m_videoCells.add(vidCell);
                }
                else {
                    m_videoCells.add(new VideoCell());
                }
            }
            // Legacy hard coded layouts are always rotated.
            m_bShouldRotateLayout = true;

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     *
     * Builds the VideoGroup fram a SavedViewInfo
     * @param savedView
     */
    private void buildFromSavedView(SavedViewInfo savedView) {
        m_videoCells = getVideoCellsFromSavedView(savedView);
        m_layout = savedView.getLayout();
        // Saved views keep their layout as stored and are never rotated.
        m_bShouldRotateLayout = false;
    }

    /***
     *
     * Helper function to create a VideoCell from a Viewport
     * @param viewport
     * @return
     */
    private VideoCell convertViewPortToVideoCell(Viewport viewport){
        if(viewport == null){
            // A null viewport becomes an empty cell.
            return new VideoCell();
        }
        VideoCell videoCell = new VideoCell();
        updateVideoCellFromViewport(viewport, videoCell);
        return videoCell;
    }

    /***
     *
     * Helper function to update the video cell parameters from the viewport.
     * @param viewport
     * @param videoCell
     */
    static void updateVideoCellFromViewport(Viewport viewport, VideoCell videoCell){
        if (viewport == null || videoCell == null){
            return;
        }

        // Without a stream the cell keeps its previous mode, device and roi.
        if(viewport.getStream()!=null) {

            // A recording stream is replayed as playback, and anything else is restored as live.
            videoCell.setMode(viewport.getStream().getRecordMode() ? StreamType.play : StreamType.live);
            videoCell.setDeviceId(viewport.getStream().getCamera().getGid().getBaseIdString());

            videoCell.setRoi(buildNormalizedRoi(viewport.getStream().getContentOffsetRatio().x,
                    viewport.getStream().getContentOffsetRatio().y,
                    viewport.getStream().getZoomScale()));
        }
    }

    /***
     *
     * Builds an roi from the content offsets and zoom.
     * The content offsets are shifted by 0.5 so that they are relative to the center; the zoom is kept as is.
     *
     * @param offsetX
     * @param offsetY
     * @param zoom
     * @return
     */
    private static ViewPortRoi buildNormalizedRoi(float offsetX, float offsetY, float zoom) {
          // Offsets go from a 0..1 ratio to a centre-based value. For example, 0.5 gives 0.0 and
          // 0.75 gives 0.25. VideoPage adds the 0.5 back when rebuilding streams.
          return new ViewPortRoi(offsetX - 0.5f, offsetY - 0.5f, zoom);
    }

    /***
     *
     * SavedView panel contains the device id and roi for each panel.
     * Create a list of VideoCells for each panel which contains the stream type, device id, and roi.
     *
     * @param savedView
     * @return
     */
    private ArrayList<VideoCell> getVideoCellsFromSavedView(SavedViewInfo savedView) {
        if (savedView == null) return null;
        ArrayList<VideoCell> cells = new ArrayList<>();
        for (SavedViewSavedPanel panel : savedView.getPanels()) {
            SavedViewPanelType panelType = panel.getPanelType();
            VideoCell videoCell;
            switch (panelType) {
                case Image:
                    // An Image panel type is expected to be a SavedViewImagePanel, and the cast
                    // throws otherwise.
                    SavedViewImagePanel imagePanel = (SavedViewImagePanel) panel;
                    videoCell = new VideoCell(imagePanel.getMode(), imagePanel.getRoi(), imagePanel.getDeviceId());
                    break;
                default:
                    // Non-image panels get a live cell with no device, a centred roi and zoom 1.
                    // This keeps one cell per panel.
                    videoCell = new VideoCell(StreamType.live, new ViewPortRoi(0, 0, 1), null);
            }
            cells.add(videoCell);
        }
        return  cells;
    }

    /***
     *
     * Write the viewport parameters (camera id, Roi, stream mode) to the list of video cells.
     * @param viewports
     */
    void replaceVideoCells(ArrayList<Viewport> viewports){
        // The existing list is cleared and refilled, so holders of getVideoCells' list see the new
        // cells.
        m_videoCells.clear();
        for (Viewport vp : viewports){

            m_videoCells.add(convertViewPortToVideoCell(vp));
        }
    }

    /***
     *
     * @return A list of the video cell parameters of all of the cells of the layout.
     */
    ArrayList<VideoCell> getVideoCells() {
        // Returns the internal list itself, so changes made by callers affect this group.
        return m_videoCells;
    }

    /***
     *
     * @return The associated layout type.
     */
    LayoutType getLayout() {
        return m_layout;
    }

    /***
     *
     * Set the layout type.
     * @param layout
     */
    void setLayout(LayoutType layout) {
        m_layout = layout;
    }

    /***
     *
     * @return true if the layout orientation needs to be rotated. False if the orientatio is correctly setup for the current device orientation.
     */
    boolean allowRotation() {
        // False for custom layouts and saved views, true for other built-in and legacy layouts.
        return m_bShouldRotateLayout;
    }

}
