/*
 * Shows a pager of live camera grids, one VideoPage per saved VideoGroup. The pages are kept in
 * m_pages, and each index matches the same index in the settings' video group list. An inner
 * PagerAdapter builds each page's grid from its layout cells and fills it with Viewports, and only
 * the page in view is started, while page changes stop the viewports of the other pages. In edit
 * mode a ViewPager subclass takes every touch to drag and swap viewports, fill empty ones or clear
 * them, while empty pages are removed and a trailing empty page is added while the count stays at
 * or below eight. Local broadcasts flash the page dots during active alarms and clear cameras of a
 * removed gateway.
 */
package com.obtetra.accmobile.library.video;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.NotificationBanner;
import com.obtetra.accmobile.library.NotificationBannerManager;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.alarm.AlarmStateNotifier;
import com.obtetra.accmobile.library.common.DeviceUtility;
import com.obtetra.accmobile.library.data.gids.GatewayGid;
import com.obtetra.accmobile.library.settings.About;
import com.obtetra.accmobile.library.settings.PreferenceBaseActivity;
import com.obtetra.accmobile.library.video.Layout.LayoutTypes_t;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.CameraStream;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.LayoutCell;
import com.obtetra.accmobile.library.webservice.LayoutType;
import com.obtetra.accmobile.library.webservice.SavedViewInfo;
import com.obtetra.accmobile.library.webservice.SavedViewPanelType;
import com.obtetra.accmobile.library.webservice.SavedViewSavedPanel;
import com.obtetra.accmobile.library.webservice.Server;
import com.obtetra.accmobile.library.webservice.ViewPortRoi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Activity holding the paged live grids; it is also the pager's page change listener, so page
 * selection and the edit-mode snap-back are handled here.
 */
public class LiveVideoActivity extends ACCVideoActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static LiveVideoActivity activity;
    
    /**
     * Request code for the layout picker started by showLayouts; onActivityResult only acts on
     * results that carry this code.
     */
    private static final int kChangeLayoutResult = 1;
    /**
     * Intent extra under which showLayouts passes the current page's layout ordinal to
     * LayoutsActivity.
     */
    public static final String kCurrentLayoutKey = "com.obtetra.accmobile.CurrentLayout";
    
    /**
     * Index of the page in view; stream start and stop, edits and drags all target this page, and
     * onPageSelected persists it through setCurrentLayout.
     */
    private int m_currentPage = 0;
    /**
     * Page to jump back to once scrolling settles, set when the page changes during edit mode; -1
     * means no jump back is pending.
     */
    private int m_returnToPageBeforeScrolling = -1;
    
    private ScrollViewPager m_scrollView;
    private ScrollViewPagerAdapter m_scrollViewAdapter;
    
    /**
     * Viewport being dragged in edit mode, set by startDrag and cleared by stopDrag; while it is
     * set, the Done menu item does not leave edit mode.
     */
    private Viewport m_dragViewport = null;
    /**
     * Raw screen point of the last press, compared with the release point to tell a tap from a
     * drag.
     */
    private Point m_dragInitialTouchPoint;
    /**
     * Offset of the touch inside the dragged viewport, so the floating snapshot keeps the same
     * grip point as the finger moves.
     */
    private Point m_dragPointOffset;
    /**
     * Floating snapshot of the dragged viewport, added straight to the WindowManager; while it is
     * non-null a drag is in progress and ACTION_DOWN will not start another.
     */
    private ImageView m_viewportShadow = null;
    private long m_lastTapTime;
    /**
     * Minimum gap between two swaps in swapViewports, so a finger resting over a boundary does not
     * swap the same pair back and forth on each move event.
     */
    private static final int m_minSwapWaitTime = 100; // milliseconds
    
    /**
     * Pages in pager order; addPage, setPage and removePage change this list and the settings'
     * group list together so their indexes stay aligned.
     */
    private ArrayList<VideoPage> m_pages = null;

    /**
     * Receiver for gateway removal; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver m_gatewayRemovedReceiver;
    private NotificationBanner m_notificationBanner;
    /**
     * Receiver for the active alarm count; registered in onResume and unregistered in onPause, so
     * it only runs while the activity is in the foreground.
     */
    private BroadcastReceiver m_alarmBoardcastReceiver;
    
    /**
     * Makes the cache cleanup and the no-gateway settings redirect in onResume run on the first
     * resume only.
     */
    private boolean m_firstLaunch = true;
    
    private static final String mk_editModeKey = "edit_mode";

    /**
     * Time of the last completed viewport swap, null until the first one; read by swapViewports to
     * throttle swaps.
     */
    private DateTime m_prevSwapTime = null;
    private Context m_ctx;
    
    /**
     * Page indicator text view, also the target of the alarm flashing animation.
     */
    private TextView m_dots;
    private ObjectAnimator m_flashingAnimator;

    
    
    /**
     * Debug
     */
    private final String mk_logTag = "LiveVideoActivity";
    /**
     * Gate for logString; while false, none of the messages routed through it are written.
     */
    private boolean m_bDebugLog = false;
    
    
    ////////////////////////////////////////////////////////////////////////////////
    //
    //                     Activity Lifecycle Mananagement
    //
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The content view must be set before liveLayout is looked up and the pager is inserted
        // into it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_video);

        activity = this;
        m_ctx = this;

        m_scrollView = new ScrollViewPager(this);
        m_scrollViewAdapter = new  ScrollViewPagerAdapter();
        
        ViewGroup vg = (ViewGroup) this.findViewById(R.id.liveLayout);
        // Index 0 puts the pager before any other child of liveLayout, and the weight of 1 lets it
        // take the remaining space.
        vg.addView(m_scrollView, 0);
        m_scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // read layout settings from saved settings
        m_pages = new ArrayList<VideoPage>();
        // One page per saved group, in saved order, so a page index equals its group index from
        // the start.
        for (VideoGroup g : MainController.getSettings().getVideoGroups())
        {
            VideoPage p = new VideoPage(m_ctx, g);
            m_pages.add(p);
        }
        
        // The adapter and listener are attached before any page is added, so each later
        // notifyDataSetChanged rebuilds pages through instantiateItem.
        m_scrollView.setAdapter(m_scrollViewAdapter);
        m_scrollView.setOnPageChangeListener(this);
        
        initViews();
        configurePagingControl();
        
        createAlarmBroadCastReceiver();
        createGatewayRemovalBroadcastReceiver();
        
        logString(mk_logTag, "Read " + m_pages.size() + " page layouts from saved settings");
        
        // no saved layout or custom save views, so launch defaults
        if (m_pages.isEmpty())
            addPage(new VideoPage(m_ctx, new VideoGroup(Layout.defaultType())));
        
        // With no saved groups, one default-layout page has just been appended through addPage,
        // which also adds a group to settings; this notify then builds the grids.
        m_scrollViewAdapter.notifyDataSetChanged();
        
        // use the last page that was seen the last time
        m_currentPage = MainController.getSettings().getCurrentLayout();
        // The saved index is applied before the dots are drawn so the filled circle marks the
        // restored page.
        updatePageIndicator();
        m_scrollView.setCurrentItem(m_currentPage);
        
        // The gateway removal receiver stays registered for the whole life of the activity, unlike
        // the alarm receiver, which follows resume and pause.
        LocalBroadcastManager localMgr = MainController.getInstance().getLocalBroadcastManager();
        if (localMgr != null)
        {
        	IntentFilter filter = new IntentFilter("Settings.GatewayRemoved");
        	localMgr.registerReceiver(m_gatewayRemovedReceiver, filter);
        }
    }
    
    /**
     * Looks up the banner and dots views; it must run before configurePagingControl, which
     * animates the dots view.
     */
    private void initViews()
    {
        m_notificationBanner = (NotificationBanner) findViewById(R.id.notification_banner);
        m_dots = (TextView) findViewById(R.id.pageDots);
    }
    
    private void configurePagingControl()
    {
        // Fades the dots' alpha toward 0.6 and back, 700 ms each way, repeating until cancelled.
        m_flashingAnimator = ObjectAnimator.ofFloat(m_dots, "alpha", 0.6f);
        m_flashingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        m_flashingAnimator.setRepeatMode(ValueAnimator.REVERSE);
        m_flashingAnimator.setDuration(700);
    }
    
    /**
     * Only builds the receiver; onCreate registers it.
     */
    private void createGatewayRemovalBroadcastReceiver()
    {
    	m_gatewayRemovedReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent)
    		{
    			// The removed gateway's id arrives as a Parcelable extra; if it is absent nothing
    			// is cleared.
    			GatewayGid gatewayGid = (GatewayGid)intent.getParcelableExtra("Settings.GatewayGid");
    			if (gatewayGid != null)
    				removeCamerasForGateway(gatewayGid);
    		}
    	};
    }
    
    /**
     * Only builds the receiver; onResume registers it and onPause unregisters it.
     */
    private void createAlarmBroadCastReceiver()
    {
    	m_alarmBoardcastReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent)
    		{
    			// Any non-zero count starts the flashing; a missing extra reads as 0 and stops it.
    			int count = intent.getIntExtra(AlarmStateNotifier.k_alarmTriggerNotifierActiveCountPayload, 0);
    			Log.d(mk_logTag, "Receive active alarm count=" + count);
    			if (count != 0)
    				startFlashingPagingControl();
    			else
    				stopFlashingPagingControl();
    		}
    	};
    }
    
	/**
	 * Turns the dots red and starts the pulse; the isRunning check keeps repeated alarm broadcasts
	 * from restarting it.
	 */
	private void startFlashingPagingControl()
	{
		if (!m_flashingAnimator.isRunning()) {
			m_dots.setBackgroundColor(getResources().getColor(R.color.notification_banner_red));
			m_flashingAnimator.start();
		}
	}
	
	/**
	 * Puts the black background back and cancels the pulse; it does nothing if no pulse is
	 * running.
	 */
	private void stopFlashingPagingControl()
	{
		if (m_flashingAnimator.isRunning()) {
			m_dots.setBackgroundColor(Color.BLACK);
			m_flashingAnimator.cancel();
		}
	}
    
    /**
     * Has the page update its video group cells; it is called after a camera is added or cleared
     * and after a drag reorders viewports.
     */
    private void pageDataUpdated(int pageIndex) {
    	VideoPage page = videoPageAtPageIndex(pageIndex);
    	page.updateVideoGroupCells();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the edit flag is saved; the pages themselves are rebuilt from settings in onCreate.
        outState.putBoolean(mk_editModeKey, m_editMode);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
        boolean bSavedState = outState.getBoolean(mk_editModeKey);
        // toggleEdit is used instead of a plain assignment so the viewports, menu and margins
        // switch along with the flag; toggleEdit returns early if the current page has no
        // viewports.
        if (bSavedState != m_editMode)
            toggleEdit();
    }

    @Override
    protected void onDestroy()
    {
    	LocalBroadcastManager localMgr = MainController.getInstance().getLocalBroadcastManager();
    	// Pairs with the registration in onCreate.
    	localMgr.unregisterReceiver(m_gatewayRemovedReceiver);

    	System.gc();
        super.onDestroy();
    }
 
    /**
     * Applies a layout type to the current page; the adapter is notified only when the page
     * reports a change, and because getItemPosition returns POSITION_NONE the pager then
     * re-instantiates its pages.
     */
    private void loadLayout(LayoutTypes_t type) {
        
    	// Get current page's VideoPage and load onto it
    	VideoPage page = videoPageAtPageIndex(m_currentPage);
        if (page != null)
        {
            if (page.loadLayout(type))
            {
                // notify the data set is changed for it to redraw
                try {
                    m_scrollViewAdapter.notifyDataSetChanged();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        //rotation listener
        super.onConfigurationChanged(newConfig);
        // Dropping each grid container makes instantiateItem rebuild every grid for the new
        // orientation, since placeholder sizes and the rotated cell mapping depend on it.
        for (VideoPage page : m_pages) {
        	if (page != null)
        		page.setGridContainer(null);
        }
        m_scrollViewAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Only the current page's viewports are resumed here.
        startViewportsOnPage(m_currentPage);
        
        // The cache cleanup, and the redirect to settings when no gateway exists, happen on the
        // first resume only.
        if (m_firstLaunch)
        {
        	m_firstLaunch = false;
        	
        	// clean cache to release memory used by stale bitmaps
        	freeCachedFilesIfNecessary(this);
        	
        	// no gateways added yet
        	if (MainController.getSettings().getGateways().size() <= 0)
        		showSettings();
        }
        
        if (m_editMode)
            stopHideActionBar();
        
        // The banner is handed to the shared manager only while in the foreground; onPause
        // unregisters it.
        NotificationBannerManager.getInstance().registerNotificationBanner(m_notificationBanner);
        LocalBroadcastManager localMgr = MainController.getInstance().getLocalBroadcastManager();
        if (localMgr != null)
        {
        	IntentFilter filter = new IntentFilter();
        	filter.addAction(AlarmStateNotifier.k_alarmTriggerNotifierActiveCount);
        	localMgr.registerReceiver(m_alarmBoardcastReceiver, filter);
        }
        
        // Alarm broadcasts sent while paused were not received, so the flashing state is synced
        // here from the notifier's current state.
        if (MainController.getAlarmStateNotifier().hasActiveAlarm())
        	startFlashingPagingControl();
    	else
    		stopFlashingPagingControl();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the viewports of the current page; the viewports of other pages were stopped when
        // those pages lost selection.
        stopViewportsOnPage(m_currentPage);
        
        LocalBroadcastManager localMgr = MainController.getInstance().getLocalBroadcastManager();
        // Pairs with the registration in onResume.
        localMgr.unregisterReceiver(m_alarmBoardcastReceiver);
        
        NotificationBannerManager.getInstance().unRegisterNotificationBanner();
    }
    
    /**
     * Resumes streaming on one page; an out-of-range index is skipped before videoPageAtPageIndex
     * could log an error for it.
     */
    public void startViewportsOnPage(int pageIndex)
    {
        boolean bValidIndex = true;
        if (pageIndex < 0 || pageIndex >= m_pages.size())
        	bValidIndex = false;
        
        if (bValidIndex)
        {
        	VideoPage page = videoPageAtPageIndex(pageIndex);
        	if (page != null)
                page.resumeStreamingViewports();
        }
    }
    
    /**
     * Stops every viewport in the page's list, including any kept beyond the layout's cell count;
     * an out-of-range index is logged and ignored.
     */
    private void stopViewportsOnPage(int pageIndex)
    {
        VideoPage page = videoPageAtPageIndex(pageIndex);
        if (page != null)
        	for (Viewport vp : page.getViewports())
        		vp.stop();
    }
    
    /**
     * Bounds-checked lookup into m_pages: any index below 0 or at or above the page count, e.g. 3
     * with 3 pages, logs an error and yields null.
     */
    private VideoPage videoPageAtPageIndex(int pageIndex)
    {
    	boolean bValidIndex = true;
    	if (pageIndex < 0 || pageIndex >= m_pages.size())
    		bValidIndex = false;
    	
    	VideoPage page = null;
    	if (bValidIndex)
    		page = m_pages.get(pageIndex);
    	else
    		Log.e(mk_logTag, "Requested VideoPage index is out of bound");
    	
    	return page;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////
    //
    //                            Activity Menu Management
    //
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything; the menus are built each time in
        // onPrepareOptionsMenu.
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        
        // Rebuild menus on prepare
        menu.clear();
        
        // The menu is cleared and re-inflated from the edit or normal resource on every prepare,
        // which is why toggleEdit only needs invalidateOptionsMenu.
        if (m_editMode)
            getMenuInflater().inflate(R.menu.live_edit_menu, menu);
        else
            getMenuInflater().inflate(R.menu.live_menu, menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.settings)
        {
            showSettings();
            return true;
        }
        else if (item.getItemId() == R.id.about)
        {
            startActivity(new Intent(this, About.class));
            return true;
        }
        else if (item.getItemId() == R.id.edit)
        {
            toggleEdit();
            return true;
        }
        else if (item.getItemId() == R.id.done)
        {
            // Done is ignored while a viewport is being dragged, so edit mode does not end with
            // the drag snapshot still on screen.
            if (m_dragViewport == null)
                toggleEdit();
            
            return true;
        }
        else if (item.getItemId() == R.id.layout)
        {
            showLayouts(null);
            return true;
        }
        else if (item.getItemId() == R.id.alarms)
        {
            showAlarms();
            return true;
        }
        else if (item.getItemId() == R.id.saveView)
        {
        	// don't allow saving views if no gateway or server is configured in settings
        	if (MainController.getInstance().getSettingsGateway() == null ||
        	     MainController.getInstance().getSettingsServer() == null)
        		showSettings();
        	else
        		showSavedViews();
        	return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }
    
    /**
     * Opens the layout picker with the current page's layout ordinal; the View parameter allows
     * use as a click handler and is not read.
     */
    public void showLayouts(View v)
    {
        VideoPage modelPage = videoPageAtPageIndex(m_currentPage);
        if (modelPage != null)
        {
            int type = modelPage.getVideoGroupType().ordinal();
            Intent intent = new Intent(this, LayoutsActivity.class);
            intent.putExtra(kCurrentLayoutKey, type);
            startActivityForResult(intent, kChangeLayoutResult);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code itself carries the chosen layout's ordinal, which is mapped back to a
        // layout type and applied to the current page.
        if (requestCode == kChangeLayoutResult && resultCode != RESULT_CANCELED)
        {        
            loadLayout( Layout.lookUpLayoutTypeByOrdinal(resultCode) );
        }
    }
    

    ////////////////////////////////////////////////////////////////////////////////
    //
    //                                  Edit Mode
    //
    ////////////////////////////////////////////////////////////////////////////////
    
    public void toggleEdit()
    {
        // With no page at the current index this is a no-op, so the edit flag never changes
        // without viewports to apply it to.
        ArrayList<Viewport> viewports = m_scrollView.getViewportsOnPage(m_currentPage);
        if (viewports == null)
            return;

        m_editMode = !m_editMode;
        
        for (Viewport vp : viewports)
            vp.setEditable(m_editMode);
        
        // Entering edit mode adds a top margin equal to the action bar height; leaving removes it,
        // and the new-page or existing-page handling then decides whether pages are added or
        // removed.
        if (m_editMode)
        {
            invalidateOptionsMenu();
            resizeActivityForActionBar(true);
        }
        else
        {
            invalidateOptionsMenu();
            hideActionBarWithDelay();
            resizeActivityForActionBar(false);

            // new camera grid layout just added by user
            if (isOnNewPage())
            	handleEditOnNewPage();
            
            // user done editing exiting grid layout
            else
            	handleEditOnExistingPage();
        }
    }
    
    /**
     * Once the trailing page has a camera in a visible viewport, a fresh empty page is appended so
     * there is a page to fill next.
     */
    private void handleEditOnNewPage()
    {
        // viewport on new page has been populated with cameras by user
        if (!areAllViewportsEmptyOnPage(m_currentPage))
        {
        	addEmptyVideoPage();
            m_scrollViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the current page when editing left no camera in its visible viewports. An empty page
     * is appended only if the new last page has content and the count stays within eight. If the
     * user is then on the last page, its layout is restored by type for standard layouts, or from
     * the removed page's cell layout and viewports for custom ones. Streaming then resumes on
     * whatever page now sits at the current index.
     */
    private void handleEditOnExistingPage()
    {
    	// all viewports are empty on current page. this can occur when user imports a
    	// saved camera view with no cameras added or user clears all cameras from viewports 
    	// then presses 'done' to exit edit mode
        if (areAllViewportsEmptyOnPage(m_currentPage))
        {
        	VideoPage modelPage = videoPageAtPageIndex(m_currentPage);
        	if (modelPage != null)
            {
                // keep last layout settings should user not populate and exit editing
            	LayoutType oldLayoutType = modelPage.getVideoGroup().getLayout();
            	// Read before removePage, after which the page is no longer in m_pages.
            	ArrayList<Viewport> oldViewports = modelPage.getViewports();
                
                // remove the empty page from total pages
                logString(mk_logTag, "Removing page " + m_currentPage);
                
                // layout type of the page being removed
                LayoutTypes_t modelPageType = modelPage.getVideoGroupType();
                
                removePage(m_currentPage);
                updatePageIndicator();
                // Same test as addPageIfNecessary but without its adapter notify, which is done
                // once below. Example: with 3 pages, removing page 1 leaves 2, and if the new last
                // page has cameras a third, empty page is added.
                if (!isLastPageEmpty() && m_pages.size() + 1 <= 8)
                    addEmptyVideoPage();
                
                // still on the last page
                if (m_currentPage == m_pages.size() - 1)
                {
                    // A custom layout has no type to reload, so the page now at this index is
                    // rebuilt from the removed page's layout and viewports instead.
                    if (modelPageType != LayoutTypes_t.custom)
                        loadLayout(modelPageType);
                    else
                    {
                    	modelPage = videoPageAtPageIndex(m_currentPage);
                        modelPage.buildFromTypeAndViewports(oldLayoutType, oldViewports);
                    }
                }
                
                m_scrollViewAdapter.notifyDataSetChanged();
                
                // the page was removed so we need to resume viewports on the page we are on now
                modelPage = videoPageAtPageIndex(m_currentPage);
                if (modelPage != null)
                	modelPage.resumeStreamingViewports();
            }
        }
    }
    
    /**
     * Takes the action bar height from the theme attribute, or from the live action bar if the
     * attribute cannot be resolved, and uses it as the top margin of the pager's parent when bSize
     * is true, or zero otherwise.
     */
    private void resizeActivityForActionBar(boolean bSize)
    {
        // Size the video views correctly
        final TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        else
            actionBarHeight = getActionBar().getHeight();
        
        ViewGroup surfaceContainer = (ViewGroup)(m_scrollView.getParent());
        // The margin goes on the parent container, whose layout params must be MarginLayoutParams
        // for this cast to hold.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)surfaceContainer.getLayoutParams();
        params.setMargins(0, (bSize) ? actionBarHeight : 0, 0, 0);
        surfaceContainer.setLayoutParams(params);
        surfaceContainer.requestLayout();
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////
    //
    //                             Layout Management
    //
    ////////////////////////////////////////////////////////////////////////////////
    public void addCameraToEmptyViewport(Camera camera)
    {
        // A viewport the user tapped earlier, stored by addCameraToViewport, takes priority.
        // Otherwise the search tries the current page, then later pages in order, then earlier
        // pages from nearest backward; on each page the top-most, then left-most, empty visible
        // viewport wins.
        Viewport emptyVP = MainController.getInstance().getSelectedViewport();
        // Ends as the index of the page where the viewport was found, which becomes the page
        // scrolled to below.
        int page = m_currentPage;
        if (emptyVP != null) {} // use viewport added explicitly by user
        
        // select first viewport holder available
        else
        {
        	// next empty camera view port exist on our current page?
            Viewport viewport = nextEmptyViewportOnPage(page);
            if (viewport != null)
            	emptyVP = viewport;
            
            else
            {
            	// check for next pages that may have a viewport holder available
            	page = m_currentPage + 1;
            	// Example: on page 1 of 4 with page 1 full, pages 2 and 3 are tried before page 0.
            	while (page < m_pages.size())
            	{
            		viewport = nextEmptyViewportOnPage(page);
                    if (viewport != null)
                    {
                   	 emptyVP = viewport;
                   	 break;
                    }
            		page++;
            	}
            	
            	// if we still didn't find an empty viewport holder, then check for pages before the current page
            	if (viewport == null)
            	{
            		page = m_currentPage - 1;
            		while (page >= 0)
                	{
            			viewport = nextEmptyViewportOnPage(page);
                        if (viewport != null)
                        {
                       	 emptyVP = viewport;
                       	 break;
                        }
                    	
            			page--;
                	}
            	}
            }
        }
        
        // With no empty viewport anywhere, only a toast is shown and nothing changes.
        if (emptyVP == null)
        {
        	Toast.makeText(m_ctx, R.string.NoMoreEmptyViewPorts, Toast.LENGTH_SHORT).show();
        	return;
        }
        
        // true is the same flag instantiateItem passes for the page in view, unlike the false used
        // for pages out of view.
        emptyVP.setStream(new CameraStream(camera), true);

        // Filling a viewport can leave the last page with content, so an empty page is appended
        // when the limit allows.
        addPageIfNecessary();
        
        // Scrolls to the page that received the camera when it differs from the current one.
        if (page != m_currentPage)
            m_scrollView.setCurrentItem(page);
        
        pageDataUpdated(page);
    }
    
    // Import saved view
    public void loadSavedView(SavedViewInfo savedView)
    {
    	// Replaces the current page's group with one built from the saved view and drops its
    	// viewports and grid container, so the adapter notify rebuilds the grid from the new
    	// group's cells through instantiateItem.
    	VideoPage page = videoPageAtPageIndex(m_currentPage);
        if (page != null)
        {
        	page.setVideoGroup(new VideoGroup(savedView));
        	page.getViewports().clear();
        	page.setGridContainer(null);
            
            boolean hasImageView = false;
            // Scans every panel for the Image type.
            for (SavedViewSavedPanel svsp : savedView.getPanels())
            {
                if (SavedViewPanelType.Image == svsp.getPanelType())
                    hasImageView = true;
            }
            
            // keep an empty page available after the new page when the saved view has an image panel
            if (hasImageView && isOnNewPage())
            	addEmptyVideoPage();
            
            try {
                // notify the data is changed for it to redraw
                m_scrollViewAdapter.notifyDataSetChanged();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    // Release streams from non current pages to free up memory
    @Override
    public void handleMemoryWarning()
    {
    	// Calls handleMemoryWarning on each viewport of every page except the current one; the
    	// loop returns at the first non-current index that has no page.
    	for (int i = 0; i < m_pages.size(); i++)
    	{
    		if (i != m_currentPage)
    		{
    			ArrayList<Viewport> viewports = m_scrollView.getViewportsOnPage(i);
                if (viewports == null)
                    return;
                
                for (Viewport vp : viewports)
                	vp.handleMemoryWarning();
    		}
    	}
    }
    
    /**
     * Returns the top-most, then left-most, empty visible viewport of a page, or null for an
     * out-of-range page or a page with none.
     */
    private Viewport nextEmptyViewportOnPage(int pageIndex)
    {
        if (pageIndex < 0 || pageIndex >= m_pages.size())
            return null;
        
        ArrayList<Viewport> viewports = m_scrollView.getViewportsOnPage(pageIndex);
        if (viewports ==  null)
            return null;
        
        ArrayList<Viewport> sortedViewports = sortViewportsByOrigin(viewports);
        for (int i = 0; i < sortedViewports.size(); i++)
        {
            Viewport viewport = sortedViewports.get(i);
            if (viewport.isEmpty() && viewport.isVisible())
                return viewport;
        }
        
        return null;
    }

    
    ////////////////////////////////////////////////////////////////////////////////
    //
    //                                 ViewPager
    //
    ////////////////////////////////////////////////////////////////////////////////
    private class ScrollViewPagerAdapter extends PagerAdapter
    {
        ////////////////////////////////////////////////////////////////////////////////
        //Create the given page (indicated by position)
        @Override
        public Object instantiateItem(ViewGroup container, int pos)
        {
            logString(mk_logTag, "ScrollView instantiateItem " + pos + ". Total Views = " + getCount());
            
            // Builds or reuses the grid for a position. A page whose grid container is already set
            // is returned unchanged. Otherwise a new RelativeLayout is inflated and filled with
            // placeholders from getViewportPlaceholders, and each placeholder is replaced by a
            // real Viewport, reusing the page's Viewport at the same index where one exists. A
            // position with no page gets a fresh VideoPage that is then appended to the list.
            VideoPage page = videoPageAtPageIndex(pos);
            
            // adding the viewport for the first time to its page
            boolean bInstantiatePage = false;
            if (page != null)
            {
            	if (page.getGridContainer() == null)
            		bInstantiatePage = true;
            }
            else
            {
            	bInstantiatePage = true;
            	page = new VideoPage();
            }
            
            if (!bInstantiatePage)
                logString(mk_logTag, "Already instantiated, returning cached version of page " + pos);
            else
            {
            	logString(mk_logTag, "Page layout type is " + page.getVideoGroupType());
                LayoutInflater li = LayoutInflater.from(m_ctx);
                if (li != null)
                    page.setGridContainer((RelativeLayout)li.inflate(R.layout.relative_layout, null));
                
                // One viewport per layout cell; room for them is reserved before the loop adds
                // them.
                int numViewports = page.getVideoGroupLayoutType().getCells().size();
                if (page.getGridContainer() != null) 
                {
                    // Ensure that the ArrayList has space allocated
                    page.getViewports().ensureCapacity(numViewports);
                    // Create viewport holder using model given top level layout
                    int index = 0;
                    ArrayList<View> preConfiguredVP = getViewportPlaceholders(page);
                    for (View v : preConfiguredVP)
                    {
                        Viewport vp = null;
                        // An existing Viewport is reused at its index, but it must first be
                        // detached from its old grid because a View can have only one parent.
                        if (index < page.getViewports().size() && page.getViewports().get(index) != null)
                        {
                            vp = page.getViewports().get(index);
                            // if viewport is present and its container is already set up, then remove it from the old container 
                            // to be added to a new one afterwards
                            if (vp.getParent() != null && vp.getParent() instanceof ViewGroup)
                                ((ViewGroup)(vp.getParent())).removeView(vp);
                        }
                        else
                        {
                            vp = new Viewport(m_ctx);
                            page.getViewports().add(index, vp);
                        }
                        
                        // The real viewport takes the placeholder's size and margins, is inserted
                        // just after it, and then the placeholder is removed, so the real viewport
                        // ends up at the placeholder's child index.
                        vp.setLayoutParams(v.getLayoutParams());
                        
                        // Replace the preconfigured viewport holder with the real one
                        int location = ((ViewGroup)v.getParent()).indexOfChild(v);
                        ((ViewGroup)v.getParent()).addView(vp, location+1);
                        ((ViewGroup)v.getParent()).removeViewAt(location);
                        index++;

                        // Touch listener that never consumes the events
                        vp.setOnTouchListener(new View.OnTouchListener()
                            {
                                @Override
                                public boolean onTouch(View v, MotionEvent event)
                                {
                                    return false;
                                }
                            });
                        
                        // double click on a viewport goes to full screen live view
                        vp.setViewportClickListener(new Viewport.onViewportClickListener()
							{
                                @Override
                                public void onSingleClickOnViewport(Viewport viewport)
                                {
                                    onSingleClick();
                                }
                                
                                @Override
                                public void onDoubleClickOnViewport(Viewport viewport)
                                {
                                    navigateToLiveVideoWithViewport(viewport);
                                }
                            });
                        
                        // Setup the long press callbacks
                        enableLongPressGesture(vp, LiveVideoActivity.this);
                        
                        // Only the page in view gets the start flag and follows edit mode; other
                        // pages take their stream without it and are never editable. The
                        // placeholder's stream is cleared afterwards, leaving the real viewport as
                        // the only holder.
                        if (pos == m_currentPage)
                        {
                            vp.setStream(((Viewport)v).getStream(), true);
                            vp.setEditable(m_editMode);
                        }
                        else
                        {
                            vp.setStream(((Viewport)v).getStream(), false);
                            vp.setEditable(false);
                        }
                        ((Viewport)v).setStream(null, false);
                    }
                                        
                    // Finally, remove and free any lingering viewports that were on this page
                    index = preConfiguredVP.size();
                    // Viewports left over from an earlier layout with more cells are stopped and
                    // detached but stay in the list; onPageSelected also stops any at those extra
                    // indexes.
                    while (index < page.getViewports().size())
                    {
                        Viewport vp = page.getViewports().get(index);
                        if (vp != null)
                        {
                            vp.stop();
                            if (vp.getParent() != null && vp.getParent() instanceof ViewGroup)
                                ((ViewGroup)(vp.getParent())).removeView(vp);
                        }
                        index++;
                    }
                    
                    // if the current page doesn't exist in the list, then add it, otherwise, set it
                    if (pos >= m_pages.size())
                    {
                        // A position beyond the list appends the page and a new settings group;
                        // otherwise the rebuilt page replaces the entry at its index.
                        addPage(page);
                        Log.i(mk_logTag, "Adding position " + pos + " to data structure");
                    }
                    else {
                        setPage(pos, page);
                    }
                    
                }
            }
            
            // The grid is added as the pager's first child only when it has no parent yet; it is
            // also the object returned, which isViewFromObject compares by identity.
            if (page.getGridContainer() != null)
            {
                ViewPager scrollView = (ViewPager)(container);
                if (scrollView.getChildAt(0) != page.getGridContainer())
                {
                    if (page.getGridContainer().getParent() == null)
                        scrollView.addView(page.getGridContainer(), 0);
                    logString(mk_logTag, "added video page to scrollView");
                }
                else
                    logString(mk_logTag, "scrollView already has the video page set");
            }
            
            return page.getGridContainer();
        }
        
        ////////////////////////////////////////////////////////////////////////////////
        // OnGlobalLayout to adjust the height and position of all temporary empty viewports
        // according to actual container height and the layout model
        private ArrayList<View> getViewportPlaceholders(final VideoPage videoPage)
        {
            // Builds one placeholder Viewport per layout cell in the page's grid container, sizes
            // and places each from the pager's measured size, and attaches the saved camera stream
            // without starting it. It also registers a global layout listener that later corrects
            // heights and top offsets to the container's measured height. The returned list holds
            // the placeholders in grid order.
            final RelativeLayout relativeLayout = (RelativeLayout)videoPage.getGridContainer();
            final LayoutType layout = videoPage.getVideoGroupLayoutType();
            
            final boolean rotated;
            // Rotation applies only when the group allows it and the device is in landscape.
            if (videoPage.getVideoGroup().allowRotation() && DeviceUtility.isLandscape(m_ctx))
            	rotated = true;
            else
                rotated = false;
            
            int numRow, numCol;
            // Here numRow counts horizontal divisions and numCol vertical ones: unrotated, the
            // layout's column count splits the width and its row count the height; rotated, the
            // two are exchanged.
            if (rotated)
            {
            	numRow = layout.getNumOfRows();
            	numCol = layout.getNumOfColumns();
            }
            else
            {
            	numRow = layout.getNumOfColumns();
            	numCol = layout.getNumOfRows();
            }
        	
            /*
             * We want to force the layout of the preset empty viewports to match the given 
             * model layout. The following code creates a listener that fires when the 
             * viewports for the page have been laid out, and resizes them to match the
             * measured height of the container.
             */
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener (){
                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout()
                {
                    if(videoPage ==  null)
                    	return;
                    
                    // If the layout has not changed, don't process the changes
                    if (videoPage.getPrevMeasuredHeight() == relativeLayout.getMeasuredHeight())
                        return;
                    
                    videoPage.setPrevMeasuredHeight(relativeLayout.getMeasuredHeight());
                    
                    final boolean rotated;
                    if (videoPage.getVideoGroup().allowRotation() && DeviceUtility.isLandscape(m_ctx))
                    	rotated = true;
                    else
                        rotated = false;
                    
                    int numCol;
                    if (rotated)
                    	numCol = layout.getNumOfColumns();
                    else
                    	numCol = layout.getNumOfRows();
                    
                    // without setting the height to a multiple of the number of columns
                    // there will be rounding errors.
                    int diffInHeight = relativeLayout.getMeasuredHeight() % numCol;
                    
                    // Skips the resize when there is no page at the current index.
                    if (LiveVideoActivity.this.videoPageAtPageIndex(LiveVideoActivity.this.m_currentPage) == null)
						return;

                    // Child i is paired with layout cell i, which relies on the placeholders
                    // having been added in cell order; only height and top margin change here, and
                    // width and left margin keep their first values.
                    for(int i=0; i<relativeLayout.getChildCount(); i++)
                    {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(relativeLayout.
                                getChildAt(i)).getLayoutParams();
                        LayoutCell cell = layout.getCells().get(i);
                        
                        int currentRow;
                        final int currentHeightInRow;
                        // Rotated, the cell's column is mirrored into a row counted from the other
                        // edge and moved up by its extra width; e.g. with 2 columns, a cell at
                        // column 0 spanning 2 lands on row 2-1-0-1 = 0.
                        if (rotated)
                        {
                        	currentRow = layout.getNumOfColumns() - 1 - cell.getColumn();
                            currentHeightInRow = cell.getWidth();
                            
                        	if (cell.getWidth() > 1)
                        		currentRow -= (cell.getWidth() - 1);
                        }
                        else
                        {
                        	currentRow = cell.getRow();
                            currentHeightInRow = cell.getHeight();
                        }
                        
                        params.height = relativeLayout.getMeasuredHeight()/numCol*currentHeightInRow;
                        params.topMargin = (relativeLayout.getMeasuredHeight()-diffInHeight)*currentRow/numCol;

                        relativeLayout.requestLayout();
                    }
                }
            };
            
            // Register a listener on the container to realign the grid after all the views are placed
            relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            videoPage.setOnGlobalLayoutListener(listener); // So we can remove it later
            
            // user has rotated the device and dots control may not have been resized yet
            final float caretHeightPx;
            
            // If the dots view has no measured height yet, its text size divided by scaledDensity
            // is subtracted from the pager height below; once it has been measured, nothing is
            // subtracted.
            boolean dotsMeasured = m_dots.getMeasuredHeight() != 0;
            m_dots.measure(0, 0); 
            if (dotsMeasured)
            	caretHeightPx = 0;
            
            else
            {
				caretHeightPx = m_dots.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
            }
            
            ArrayList<LayoutCell> layoutCells = layout.getCells();
            ArrayList<View> viewports = new ArrayList<View>();
            int m = 0;

            // fill every grid position with null so rotated cells can be placed by grid position
            for (m=0; m<layout.getNumOfRows()*layout.getNumOfColumns(); m++)
                viewports.add(null);
            
            // Each placeholder is a new Viewport added to the container, whatever the orientation.
            for (int i=0; i<layoutCells.size(); i++)
            {
                LayoutCell cell = layoutCells.get(i);
                Viewport viewport = new Viewport(m_ctx);
                
                int currentRow;
                final int currentColumn;
                final int currentWidthInCol;
                final int currentHeightInRow;
                // Rotated, the cell's row becomes its column and its mirrored column its row, and
                // its width spans vertically; unrotated, its width spans horizontally and its
                // height vertically.
                if (rotated)
                {
                	currentRow = layout.getNumOfColumns() - 1 - cell.getColumn();
                	currentColumn = cell.getRow();
                	currentWidthInCol = cell.getWidth();
                	currentHeightInRow = cell.getHeight();
                    
                	if (cell.getWidth() > 1)
                		currentRow -= (cell.getWidth() - 1);
                }
                else
                {
                	currentRow = cell.getRow();
                	currentColumn = cell.getColumn();
                	currentWidthInCol = cell.getHeight();
                	currentHeightInRow = cell.getWidth();
                }
                
                // Remainders trim the pager size to an exact multiple of the divisions before
                // dividing. Example: 1081 px wide with 2 horizontal divisions gives a remainder of
                // 1, a unit width of 1080/2 = 540, and a left margin of 1080*1/2 = 540 for column
                // 1.
                int diffWidth = (m_scrollView.getMeasuredHeight()-(int)caretHeightPx) % numCol;
                int diffHeight = m_scrollView.getMeasuredWidth() % numRow;
                
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                		(m_scrollView.getMeasuredWidth()-diffHeight)/numRow*currentHeightInRow,
                		(m_scrollView.getMeasuredHeight()-diffWidth-(int)caretHeightPx)/numCol*currentWidthInCol);

                params.leftMargin                        = (m_scrollView.getMeasuredWidth()-diffHeight)*currentColumn/numRow;
                params.topMargin                         = (m_scrollView.getMeasuredHeight()-diffWidth-(int)caretHeightPx)*currentRow/numCol;

                // Video cells are read by the layout cell index, so the group needs at least as
                // many video cells as the layout has cells.
                VideoCell videoCell = videoPage.getVideoGroup().getVideoCells().get(i);
                if (videoCell.getDeviceId() != null)
                {
                	// The first catalog camera whose base id is a prefix of the cell's device id
                	// supplies the stream; a cell with no match stays empty.
                	for (Camera camera : MainController.getSystemCatalog().getCameras())
                	{
                		// the comparison should always be against the base id, and not the full device id
                		if (videoCell.getDeviceId().startsWith(camera.getGid().getBaseIdString()))
                		{
                		    ViewPortRoi roi = videoCell.getRoi();
                		    CameraStream cameraStream = new CameraStream(camera);

                		    // The ROI zoom is applied as given, and 0.5 is added to each ROI
                		    // coordinate to form the offset ratio, so an ROI at (0, 0) gives (0.5,
                		    // 0.5).
                		    cameraStream.setZoomScale(roi.getZoom());
                		    cameraStream.setContentOffsetRatio(new PointF(roi.getX() + 0.5f, roi.getY() + 0.5f));
                		    
                		    // streaming starts later, when the viewports are added to the page
                		    viewport.setStream(cameraStream, false);
                		    break;
                		}
                	}
                }
                relativeLayout.addView(viewport, params);
                
                // Rotated placeholders go into grid slot row*rows+column so the list comes out in
                // on-screen order; unrotated ones keep cell order.
                if (rotated)
                	viewports.set(currentRow*layout.getNumOfRows()+currentColumn, viewport);
                else
                	viewports.set(i, viewport);
            }
            
            // Drops the slots that no cell filled, keeping the order of the rest.
            viewports.removeAll(Collections.singleton(null));
            
            return viewports;
        }
        
        ////////////////////////////////////////////////////////////////////////////////
        @Override
        public void destroyItem(ViewGroup container, int pos, Object object)
        {
            // Only detaches the view from the pager; the VideoPage keeps its grid container, so
            // instantiateItem can reuse it.
            logString(mk_logTag, "ScrollView destroyItem " + pos + ". Total Views = " + getCount());
            
            ViewPager page = (ViewPager)(container);
            View pageView = (View)(object);
            
            page.removeView(pageView);
        }
        
        /**
         * Update bracketing and state saving do nothing; pages come from m_pages and settings.
         */
        public void startUpdate(ViewGroup container) {}
        public void finishUpdate(ViewGroup container) {}
        public void restoreState(Parcelable state, ClassLoader loader) {}
        public Parcelable saveState() { return null; }
        
        ////////////////////////////////////////////////////////////////////////////////
        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE marks every page as changed on each notifyDataSetChanged, so the pager
            // destroys and re-instantiates them all; pages that still hold a grid container come
            // back unchanged.
            return PagerAdapter.POSITION_NONE;
        }
        
        ////////////////////////////////////////////////////////////////////////////////
        //Return the number of pages in the pager
        @Override
        public int getCount()
        { 
            // The pager's page count is simply the size of m_pages.
            return m_pages.size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // The object from instantiateItem is the grid container itself, so an identity check
            // matches it to its view.
            return view == object;
        }
        
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Completes the edit-mode jump back: once scrolling stops, the pager jumps without
        // animation to the page recorded in onPageSelected. The marker is reset first so the
        // selection event caused by that jump takes the normal path.
        if (state == ViewPager.SCROLL_STATE_IDLE && m_returnToPageBeforeScrolling >= 0)
        {
            int page = m_returnToPageBeforeScrolling;
            m_returnToPageBeforeScrolling = -1;
            m_scrollView.setCurrentItem(page, false);
        }
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    
    @Override
    public void onPageSelected(int index)
    {
        // While editing, a page change is not adopted: the current page is remembered for the jump
        // back and m_currentPage stays as it was.
        if (m_editMode && m_currentPage != index)
            m_returnToPageBeforeScrolling = m_currentPage;
        
        else
        {
            m_returnToPageBeforeScrolling = -1;
            
            // Close menu on page if user has tapped and held an empty viewport
            if (isPerformingLongPress() && m_currentPage != index)
                closeContextMenu();
            
            m_currentPage = index;
            // Persisted right away so that onCreate restores this page next time.
            MainController.getSettings().setCurrentLayout(index);
            
            logString(mk_logTag, (index + 1) + " of " + m_scrollViewAdapter.getCount());
            
            updatePageIndicator();
            
            // Resume viewports on the page just selected and stop all others
            startViewportsOnPage(m_currentPage);
            
            // Stops every viewport on the other pages, and any viewport on the current page beyond
            // its layout's cell count, which instantiateItem leaves in the list.
            for (int page = 0; page < m_pages.size(); page++)
            {
            	VideoPage videoPage = videoPageAtPageIndex(page);
            	if (videoPage == null)
            		continue;
            	
            	int viewportIndex = 0;
                while (viewportIndex < videoPage.getViewports().size())
                {
                    Viewport vp = videoPage.getViewports().get(viewportIndex);
                    if (page != m_currentPage || viewportIndex >= videoPage.getVideoGroupLayoutType().getCells().size())
                        vp.stop();
                    
                    viewportIndex++;
                }
            }
        }
    }
    
    private void updatePageIndicator() {
    	// Builds the dots text as a leading space and then each page's circle plus a space; e.g. 3
    	// pages with page 1 current gives " ○ ● ○ ".
    	String dots = new String() + " ";
    	for (int index = 0; index < m_pages.size(); index++)
    	{
    		if (index != m_currentPage) 
    			dots = dots + '\u25CB'; // empty circle
    		else
    			dots = dots + '\u25CF'; // filled circle
    		if (index-1 < m_pages.size())
    			dots = dots + " ";
    	}
    	m_dots.setText(dots);
	}

    ////////////////////////////////////////////////////////////////////////////////
    //
    //                                  Camera
    //
    ////////////////////////////////////////////////////////////////////////////////
    private void addCameraToViewport(Viewport vp)
    {
    	// Stores the tapped viewport so addCameraToEmptyViewport fills it once a camera is chosen,
    	// and records this class as the last video class. The settings screen then opens on
    	// gateways, servers or cameras, picking the first of gateway or server that is missing or
    	// not connected, and cameras when both are connected.
    	MainController.getInstance().setSelectedViewport(vp);
        MainController.getInstance().setLastVideoClass(this.getClass());
        MainController.getInstance().setLaunchedSettings(false);
        
        Gateway gateway = MainController.getInstance().getSettingsGateway();
        Server server = MainController.getInstance().getSettingsServer();
        
        // redirect user to choose gateway in settings section
        if ((gateway == null) || gateway.getStatus() != Gateway.GatewayStatus_t.connected)
        {
        	Intent intent = new Intent(this, PreferenceBaseActivity.class);
            intent.putExtra("ShouldLaunchPreferenceFragment", PreferenceBaseActivity.k_preferenceFragmentGateways);
            
        	startActivity(intent);
        }
        
        // redirect user to choose server in settings section
        else if (server == null || server.getStatus() != Server.ServerStatus_t.connected) {
        	Intent intent = new Intent(this, PreferenceBaseActivity.class);
            intent.putExtra("ShouldLaunchPreferenceFragment", PreferenceBaseActivity.k_preferenceFragmentServers);
            
        	startActivity(intent);
        }
        
        // gateway and server are setup, let's redirect the user to camera selection
        else
        {
            Intent intent = new Intent(this, PreferenceBaseActivity.class);
            intent.putExtra("ShouldLaunchPreferenceFragment", PreferenceBaseActivity.k_preferenceFragmentCameras);
            
            startActivity(intent);
        }
    }
    
    private void removeCameraFromViewport(Viewport vp)
    {
        vp.clear();
        // The current edit state is applied again after clearing, before the page's cells are
        // refreshed.
        vp.setEditable(m_editMode);

        pageDataUpdated(m_currentPage);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    //
    //                             Page Management
    //
    ////////////////////////////////////////////////////////////////////////////////
    private boolean isLastPageEmpty()
    {
        // With no pages the answer is false, so addPageIfNecessary can still add one.
        if ((m_pages.size() - 1) < 0)
            return false;
        
        if (areAllViewportsEmptyOnPage(m_pages.size() - 1))
            return true;
        
        return false;
    }
    
    /**
     * Only visible viewports count; a page with no viewport list, or an empty list, counts as
     * having no cameras.
     */
    private boolean areAllViewportsEmptyOnPage(int page)
    {
        ArrayList<Viewport> viewports = m_scrollView.getViewportsOnPage(page);
        if (viewports == null)
            return true;
        
        int index = 0;
        while (index < viewports.size())
        {
            if (viewports.get(index).isVisible())
            {
                if (viewports.get(index) == null || viewports.get(index).isEmpty() == false)
                    return false;
            }
            
            index++;
        }
        
        return true;
    }
    
    private boolean doesNotExceedMaxNumberOfPages() {  // 8 pages max
        // True while one more page fits: with 7 pages an eighth is allowed, with 8 it is not.
        return (m_pages.size() + 1 <= 8);
    }
    
    private boolean isOnNewPage()
    {
        // True when the current page is the last one and another page could still be added, e.g.
        // page 2 of 3.
        return (m_currentPage == m_pages.size() - 1 && doesNotExceedMaxNumberOfPages());
    }
    
    private void addEmptyVideoPage()
    {
    	logString(mk_logTag, "Adding page");
    	
        // Appends without notifying the adapter; callers notify when they are done.
        addPage(new VideoPage());
        updatePageIndicator();
    }
    
    private boolean addPageIfNecessary()
    {
        // Adds a trailing empty page only when the last page has content and the page limit allows
        // it, then notifies the adapter; it returns whether a page was added.
        if (isLastPageEmpty() == false && doesNotExceedMaxNumberOfPages())
        {
            logString(mk_logTag, "Adding page");
            addPage(new VideoPage());
            
            updatePageIndicator();
            m_scrollViewAdapter.notifyDataSetChanged();
            return true;
        }
        
        return false;
    }
    
    private void addPage(VideoPage newPage)
    {
        // Both lists grow together so their indexes stay aligned; the settings entry is a new
        // group built from the page's layout type.
        m_pages.add(newPage);
        MainController.getSettings().getVideoGroups().add(new VideoGroup(newPage.getVideoGroupLayoutType()));
    }
    
    /**
     * Clears every filled viewport, on every page, whose camera belongs to the removed gateway,
     * and then removes the pages left with no camera.
     */
    private void removeCamerasForGateway(GatewayGid gatewayGid)
    {
    	int pageIndex = 0;
    	while (pageIndex < m_pages.size())
    	{
    		ArrayList<Viewport> vps = m_scrollView.getViewportsOnPage(pageIndex);
            if (vps != null && vps.size() != 0)
            {
            	for (Viewport vp : vps)
            	{
            		if (!vp.isEmpty())
            		{
            			Camera camera = vp.getStream().getCamera();
            			GatewayGid cameraGatewayGid = camera.getGid().getGatewayGid();
            			if (cameraGatewayGid.equals(gatewayGid))
            				vp.clear();
            		}
            	}
            }
            pageIndex++;
    	}
    	
    	// remove empty pages, except the last one
        pageIndex = m_pages.size() - 2;
        while (pageIndex >= 0)
        {
            removePageIfNecessary(pageIndex);
            pageIndex--;
        }
    }
    
    /**
     * Removes a page only when it has no camera, at least two pages exist and it is not the last
     * page; it returns the removed page's layout type, or unspecified when nothing was removed.
     */
    private LayoutTypes_t removePageIfNecessary(int pageIndex)
    {
        // the last page is never removed
        if (!areAllViewportsEmptyOnPage(pageIndex) || m_pages.size() <= 1 || pageIndex < 0 || pageIndex >= m_pages.size() - 1)
            return LayoutTypes_t.unspecified;
        
        logString(mk_logTag, "Removing page " + pageIndex);
        
        LayoutTypes_t pageType = LayoutTypes_t.unspecified;
        VideoPage videoPage = videoPageAtPageIndex(pageIndex);
        if (videoPage != null)
        {
            pageType = videoPage.getVideoGroupType();
            removePage(pageIndex);
            
            updatePageIndicator();
            m_scrollViewAdapter.notifyDataSetChanged();
            
            return pageType;
        }
        
        return LayoutTypes_t.unspecified;
    }
    
    private void removePage(int index)
    {
    	if (index < 0 || index >= m_pages.size())
    		return;
    	
        VideoPage videoPage = m_pages.get(index);
        if (videoPage != null) {
        	// The page's global layout listener is detached from its container before the page is
        	// dropped.
        	videoPage.removeOnGlobalLayoutListenerFromViewGroup();
        }
        
        m_pages.remove(index);
        // Removing the settings group at the same index keeps both lists aligned.
        MainController.getSettings().getVideoGroups().remove(index);
    }
    
    private void setPage(int pageIndex, VideoPage videoPage)
    {
        // Out-of-range indexes and a null page are ignored, so neither list changes.
        if (pageIndex < 0 || pageIndex >= m_pages.size() || videoPage == null)
            return;
        
        m_pages.set(pageIndex, videoPage);
        // The settings entry becomes the page's own group, keeping both lists aligned.
        MainController.getSettings().getVideoGroups().set(pageIndex, videoPage.getVideoGroup());
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////
    //
    //                         Viewport drag & drop swaps
    //
    ////////////////////////////////////////////////////////////////////////////////
    private class ScrollViewPager extends ViewPager
    {
        /**
         * ViewPager that, in edit mode, takes every touch to drag, swap, fill and clear viewports
         * on the current page; outside edit mode it pages normally.
         */
        public ScrollViewPager(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public ScrollViewPager(Context context)
        {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent evt)
        {
            // In edit mode this pager handles all touches itself
            if (m_editMode)
                return true;
            return super.onInterceptTouchEvent(evt);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent evt)
        {
            if (!m_editMode)
            {
	            // An exception from the normal paging handler is handled like a finger lift, which
	            // can still open camera selection or clear a camera if it lands as a tap.
	            try {
	            	return super.onTouchEvent(evt);
	            }
	            catch (Exception e) {
	                // treat a failed touch as a pointer up
					actionPointerUp(evt);
					return true;
	            }
            }
            
            // For edit mode
            int currentX = (int)evt.getRawX();
            int currentY = (int)evt.getRawY();
            Viewport vp;
            // Raw screen coordinates are used throughout because the hit tests compare against
            // getLocationOnScreen.
            switch (evt.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                m_dragInitialTouchPoint = new Point(currentX, currentY);
                
                // If no drags going on, start one
                vp = getViewportAtLocation(currentX, currentY);
                Rect deleteRect = null;
                // A drag starts only on a viewport with a delete-button rect, when no snapshot is
                // shown yet, and when the touch lies outside that rect; a press on the delete
                // button is left for the release handler to clear the camera.
                if (vp != null)
                	deleteRect = vp.getDeleteButtonRect();
                // Don't start a drag on the delete button
                if (m_viewportShadow == null && deleteRect != null && !Rect.intersects(deleteRect, new Rect(currentX, currentY, currentX+1, currentY+1)))
                    startDrag(currentX, currentY);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Drag phase
                if (m_viewportShadow != null)
                    drag(currentX, currentY);
                    
                return true;
            case MotionEvent.ACTION_UP:
            // Masking leaves ACTION_POINTER_UP unchanged, so a second finger lifting ends the drag
            // just like the last one.
            case (MotionEvent.ACTION_POINTER_UP & MotionEvent.ACTION_MASK):
                actionPointerUp(evt);
                return true;

            // Cancel removes the snapshot without a final swap.
            case MotionEvent.ACTION_CANCEL:
                // Drag cancelled
                stopDrag(currentX, currentY, true);
                return true;
            }
            return true;
        }
        
        /**
         * Ends any drag with a final swap at the release point. Only if the release is near the
         * press point is it treated as a tap: an empty viewport opens camera selection, and a tap
         * on a filled viewport's delete button clears its camera.
         */
        private void actionPointerUp(MotionEvent event)
        {
            // Touch is up, end any drags that are active
            int currentX = (int)event.getRawX();
            int currentY = (int)event.getRawY();
            boolean click = isPointNearPoint(m_dragInitialTouchPoint, currentX, currentY);
            
            // Set the drawn viewport visible and restore the viewport to it's correct position
            stopDrag(currentX, currentY, false);
            
            if (!click) // the touch drifted away, don't do anything else
                return;
            
            m_lastTapTime = event.getEventTime();
            
            // Do something with the viewport we are touching
            Viewport touchedVP = getViewportAtLocation(currentX, currentY);
            if (touchedVP == null)
                return;
            
            if (touchedVP.isEmpty())
            {
                // Add a camera
                addCameraToViewport(touchedVP);
            }
            else if (Rect.intersects(touchedVP.getDeleteButtonRect(), new Rect(currentX, currentY, currentX+1, currentY+1)))
            {
                // Remove the camera on the touched viewport
                removeCameraFromViewport(touchedVP);
            }
        }

        //////////////////////////////////////////////////////
        // Helper methods for dragging viewports
        
        private ArrayList<Viewport> getViewportsOnPage(int page)
        {
        	// Returns the page's live viewport list, not a copy, so callers that reorder it change
        	// the page's own order.
        	VideoPage videoPage = videoPageAtPageIndex(page);
            if (videoPage != null)
                return videoPage.getViewports();
            
            return null;
        }
        
        /**
         * Hit-tests the current page's viewports in list order against their on-screen bounds,
         * edges excluded; e.g. a 300x200 viewport at (100, 200) matches x from 101 to 399 and y
         * from 201 to 399.
         */
        private Viewport getViewportAtLocation(int x, int y)
        {
            // Returns the viewport at the given point or null
            ArrayList<Viewport> viewports = getViewportsOnPage(m_currentPage);
            if (viewports == null)
                return null;
            
            for (int i = 0; i < viewports.size(); i++)
            {
                Viewport temp = viewports.get(i);
                if (temp != null)
                {
                    int location[] = new int[2];
                    temp.getLocationOnScreen(location);
                    if (x > location[0] && x < location[0] + temp.getWidth() &&
                        y > location[1] && y < location[1] + temp.getHeight())
                    {
                        return temp;
                    }
                }
            }
            return null;
        }
        
        private void setAllViewportsBackgroundColor(int color)
        {
            ArrayList<Viewport> viewports = getViewportsOnPage(m_currentPage);
            if (viewports == null)
                return;
            
            for (int i = 0; i < viewports.size(); i++)
            {
                Viewport vp = viewports.get(i);
                if (vp != null)
                    vp.setBackgroundColor(color);
            }
        }
        
        /**
         * Swaps two viewports of the current page in the list, in position and size, and in child
         * order, at most once per 100 ms. Each takes the other's current X and Y as its margins
         * and the other's width and height, so the grid keeps its shape while the contents trade
         * places.
         */
        private void swapViewports(Viewport vp1, Viewport vp2)
        {
            if (vp1 == null || vp2 == null || vp1 == vp2)
                return;
            
            if (m_prevSwapTime != null)
            {
            	DateTime now = DateTime.now();
                Interval interval = new Interval(m_prevSwapTime, now);
                // Example: a swap 60 ms after the last one is dropped, while one 150 ms after goes
                // ahead.
                if (interval.toDurationMillis() < m_minSwapWaitTime)
                    return;
            }

            ArrayList<Viewport> viewports = getViewportsOnPage(m_currentPage);
            if (viewports == null)
                return;
            
            int element1 = viewports.indexOf(vp1);
            int element2 = viewports.indexOf(vp2);
            if (element1 < 0 || element1 >= viewports.size() || element2 < 0 || element2 >= viewports.size())
                return;
            
            viewports.set(element1, vp2);
            viewports.set(element2, vp1);
            
            ViewGroup parent1 = (ViewGroup)(vp1.getParent());
            ViewGroup parent2 = (ViewGroup)(vp2.getParent());
            // Both viewports are taken to share one RelativeLayout parent, the current page's
            // grid.
            RelativeLayout theParent = (RelativeLayout)parent1;
            
            // Get position and size data
            float x1 = vp2.getX();
            float y1 = vp2.getY();
            float x2 = vp1.getX();
            float y2 = vp1.getY();
            int w1 = vp1.getLayoutParams().width;
            int h1 = vp1.getLayoutParams().height;
            int w2 = vp2.getLayoutParams().width;
            int h2 = vp2.getLayoutParams().height;
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(w2, h2);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(w1, h1);
            lp1.leftMargin = (int)x1;
            lp1.topMargin  = (int)y1;
            lp2.leftMargin = (int)x2;
            lp2.topMargin  = (int)y2;
            vp1.setLayoutParams(lp1);
            vp2.setLayoutParams(lp2);
            
            // Child indexes are read before any removal; e.g. children A, B, C with vp1 = A and
            // vp2 = C end as C, B, A.
            int index1 = parent1.indexOfChild(vp1);
            int index2 = parent2.indexOfChild(vp2);
            theParent.removeView(vp1);
            theParent.addView(vp1, index2);
            theParent.removeView(vp2);
            theParent.addView(vp2, index1);
            
            theParent.requestLayout();
            theParent.invalidate();
            
            // Stamped only after a completed swap; the early returns leave the throttle as it was.
            m_prevSwapTime = DateTime.now();
        }

        /**
         * Starts a drag on the viewport under the point: it records the grip offset, copies the
         * viewport into a bitmap through its drawing cache and shows that bitmap in a separate
         * window at the same screen spot. The window is neither focusable nor touchable, so move
         * and release events keep reaching this pager.
         */
        private void startDrag(int x, int y)
        {
            // Look for a viewport
            m_dragViewport = getViewportAtLocation(x, y);
            if (m_dragViewport == null)
                return;
            
            // Found a viewport under the drag, begin the drag
            int location[] = new int[2];
            m_dragViewport.getLocationOnScreen(location);
            m_dragPointOffset = new Point(x - location[0], y - location[1]);
            
            // Make the drag bitmap
            m_dragViewport.setDrawingCacheEnabled(true);
            Bitmap bm = Bitmap.createBitmap(m_dragViewport.getDrawingCache());
            m_dragViewport.setDrawingCacheEnabled(false);
            
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x=x - m_dragPointOffset.x;
            params.y=y - m_dragPointOffset.y;
            params.height=WindowManager.LayoutParams.WRAP_CONTENT;
            params.width=WindowManager.LayoutParams.WRAP_CONTENT;
            params.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        |WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        |WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            params.format=PixelFormat.TRANSLUCENT;
            params.windowAnimations=0;
            
            Context c = getContext();
            WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
            
            ImageView v = new ImageView(c);
            v.setImageBitmap(bm);
            v.setBackgroundColor(Color.BLACK);

            wm.addView(v, params);
            m_viewportShadow = v;
        }
        
        /**
         * Moves the snapshot with the finger, keeping the grip offset, hides the original viewport
         * on the first move, and swaps the dragged viewport with the one under the finger;
         * swapViewports ignores a swap with itself and swaps too close together. The current
         * page's streams are stopped on every move and restarted in stopDrag.
         */
        private void drag(int x, int y)
        {
            if (m_viewportShadow != null)
            {
                if (m_dragViewport.getVisibility() == View.VISIBLE)
                    m_dragViewport.setVisibility(View.INVISIBLE);
                
                // Only update if the drag view has already been created (ignore touch moves right before touch down)
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)m_viewportShadow.getLayoutParams();
                layoutParams.x = x - m_dragPointOffset.x;
                layoutParams.y = y - m_dragPointOffset.y;
                
                WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.updateViewLayout(m_viewportShadow, layoutParams);
                
                // Swap with the viewport under the drag if it is not the original
                Viewport viewport = getViewportAtLocation(x, y);
                if (viewport != null)
                    // Switches viewport data and graphic, Doesn't change layout of grid
                    swapViewports(m_dragViewport, viewport);   
            }
            stopViewportsOnPage(m_currentPage);
        }
        
        /**
         * Removes the snapshot window and, unless cancelled, makes one last swap at the release
         * point. In every case it then shows the dragged viewport again, resets backgrounds to
         * black, restarts the current page's streams, refreshes its cells and clears the drag
         * reference.
         */
        private void stopDrag(int x, int y, boolean cancelled)
        {
            // If someone else stops the drag, we should stop the drag for everyone
            if (m_viewportShadow != null)
            {
                m_viewportShadow.setVisibility(View.GONE);
                WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(m_viewportShadow);
                m_viewportShadow.setImageDrawable(null);
                m_viewportShadow = null;
                
                if (!cancelled)
                {
                    Viewport vp = getViewportAtLocation(x, y);
                    if (vp != null)
                        swapViewports(m_dragViewport, vp);
                }
            }
            
            if (m_dragViewport != null)
                m_dragViewport.setVisibility(View.VISIBLE);
            setAllViewportsBackgroundColor(Color.BLACK);
            startViewportsOnPage(m_currentPage);
            
            // Refresh the streams streaming on current page by rebuilding the rendering grid
            pageDataUpdated(m_currentPage);
            
            m_dragViewport = null;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    //
    //                              Page Controls
    //
    ////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onBackPressed()
    {
        // Menus are closed first; in edit mode Back only leaves edit mode, and otherwise it opens
        // the home screen instead of finishing this activity.
        closeContextMenu();
        closeOptionsMenu();
        
        if (m_editMode)
            toggleEdit();
        
        else
        {
	        Intent home = new Intent(Intent.ACTION_MAIN);
	        home.addCategory(Intent.CATEGORY_HOME);
	        startActivity(home);
        }
    }
    
    // Open the viewport in the full screen live activity
    private void navigateToLiveVideoWithViewport(Viewport vp)
    {
    	// Ignored while editing or for an empty viewport. The cell and stream are passed on
    	// through MainController, and the zoom transition starts from the viewport's frame
    	// together with the grid's child count.
    	if (m_editMode || vp.isEmpty())
            return;
    	
        VideoPage videoPage = videoPageAtPageIndex(m_currentPage);
        if (videoPage == null)
        	return;
        int videoViewsCount = videoPage.getGridContainer().getChildCount();
        
        Layout1x1VideoParams params = new Layout1x1VideoParams(videoPage.getViewportVideoCell(vp), vp.getStream(), true);
        MainController.getInstance().setSelected1x1VideoParams(params);
        
        Intent intent = new Intent(this, Live1x1Activity.class);
        startActivity(intent);
        overridePendingTransition(getZoomUpEnterAnimation(vp.getFrame(), videoViewsCount), 
                                  getZoomUpExitAnimation(vp.getFrame(), videoViewsCount));
    }

    /**
     * Orders viewports by the left edge of their frames; equal edges compare as 0.
     */
    private class ViewportXPositionComparer implements Comparator<Viewport> {
        public int compare(Viewport left, Viewport right) {
            if (left == right)
                return 0;
            
            Rect lr = left.getFrame();
            Rect rr = right.getFrame();
            
            if (lr.left < rr.left)
                return -1;
            if (lr.left > rr.left)
                return 1;
            
            return 0;
        }
    }
    
    /**
     * Orders viewports by the top edge of their frames; equal edges compare as 0.
     */
    private class ViewportYPositionComparer implements Comparator<Viewport> {
        public int compare(Viewport left, Viewport right) {
            if (left == right)
                return 0;
            
            Rect lr = left.getFrame();
            Rect rr = right.getFrame();
            
            if (lr.top < rr.top)
                return -1;
            if (lr.top > rr.top)
                return 1;
            
            return 0;
        }
    }
    
    /**
     * Sorts a copy and leaves the caller's list as it is. Collections.sort is stable, so sorting
     * by left and then by top gives top-to-bottom order with left-to-right inside a row; e.g.
     * frames with (left, top) of (0, 300), (400, 0) and (0, 0) come out as (0, 0), (400, 0), (0,
     * 300).
     */
    private ArrayList<Viewport> sortViewportsByOrigin(ArrayList<Viewport> viewports)
    {
        ArrayList<Viewport> target = new ArrayList<Viewport>(viewports.size());
        
        for (Viewport vp : viewports)
            target.add(vp);
        
        Collections.sort(target, new ViewportXPositionComparer());
        Collections.sort(target, new ViewportYPositionComparer());
        
        return target;
    }
    
    private void logString(String tag, String text)
    {
        if (m_bDebugLog)
            Log.i(tag, text);
    }
}
