/*
 * Shows one thumbnail cell for each device associated with an alarm, in a grid. The cell size is
 * fixed once in the constructor. AlarmListing cells take their size from dimension resources,
 * while AlarmDetail cells split the screen width into columns. getView reuses or creates an
 * AlarmPlaybackThumbnail, shows a placeholder, then fills it from the hosting
 * AlarmListingActivity's bitmap cache or starts a network fetch. A null activation time selects
 * live thumbnails, and any other value selects recorded thumbnails. The activity's request set and
 * waiting map prevent duplicate fetches for the same key, so m_context must be an
 * AlarmListingActivity.
 */
package com.obtetra.accmobile.library.alarm;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.common.DeviceUtility;
import com.obtetra.accmobile.library.webservice.AlarmInfo;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class AlarmGridViewAdapter extends BaseAdapter
{
	/**
	 * Column counts used only when sizing AlarmDetail cells, chosen by the current screen
	 * orientation.
	 */
	private static final int k_numberOfColumnsInLandscape = 4;
	private static final int k_numberOfColumnsInPortrait = 2;
	
	private Context m_context;
	private ArrayList<String> m_associateDevices;
	private AlarmGridViewAdapterType m_alarmGridViewAdapterType;
	private String m_activationTime;
	/**
	 * Set once position 0 has been laid out a first time, so a later call for position 0 loads a
	 * thumbnail. It is cleared again by setTimeStamp.
	 */
	private boolean m_hasPassPositionZero;
	private Server m_server;
	private AlarmInfo m_alarmInfo;
	private String m_timeStamp;
    private int m_thumbnailHeight;
    private int m_thumbnailWidth;
	
	public AlarmGridViewAdapter(Context context, AlarmInfo alarmInfo, String activationTime, Server server, AlarmGridViewAdapterType alarmGridViewAdapterType, String timeStamp)
	{
		this.m_context = context;
		this.m_associateDevices = alarmInfo.getAssociatedDevices();
		this.m_alarmGridViewAdapterType = alarmGridViewAdapterType;
		this.m_activationTime = activationTime;
		m_hasPassPositionZero = false;
		this.m_server = server;
		this.m_alarmInfo = alarmInfo;
		this.m_timeStamp = timeStamp;
		initVariables();
	}
	
	@Override
	public int getCount()
	{
		// A null device list reports zero items, so getItem and getView are never reached for it.
		return null != m_associateDevices ? m_associateDevices.size() : 0;
	}

	@Override
	public String getItem(int position)
	{
		return m_associateDevices.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * The first call for position 0 only shows the placeholder and sets the flag. Every later call
	 * for position 0, and every call for any other position, loads the thumbnail. The first pass
	 * at position 0 therefore starts no request.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final String guid = getItem(position);
		AlarmPlaybackThumbnail thumbnailView = (AlarmPlaybackThumbnail) convertView;
		if (thumbnailView == null)
		{
			thumbnailView = new AlarmPlaybackThumbnail(m_context, m_thumbnailWidth, m_thumbnailHeight);
		}
		// The placeholder is shown before loading so that a recycled view never keeps the previous
		// device's image while the new one is pending.
		thumbnailView.showPlaceHolder();
		if(0 != position)
		{
			configurePlaybackThumbnail(thumbnailView, guid);
		}
		else if (!m_hasPassPositionZero)
		{
			m_hasPassPositionZero = true;
		}
		else if (m_hasPassPositionZero)
		{
			configurePlaybackThumbnail(thumbnailView, guid);
		}
		
		return thumbnailView;
	}
			
    /**
     * Stores the value as the activation time, which switches thumbnails to recorded mode for that
     * time; null switches back to live mode. It clears the position-zero flag and refreshes the
     * grid.
     */
    public void setTimeStamp(String timeStamp)
    {
        m_activationTime = timeStamp;
        m_hasPassPositionZero = false;
        this.notifyDataSetChanged();
    }
    
    /**
     * Empties the list in place without calling notifyDataSetChanged, so the grid keeps its old
     * cells until it is next refreshed.
     */
    public void clearAssociateDevices()
    {
    	if (null != m_associateDevices)
    	{
    		m_associateDevices.clear();
    	}
    }
    
    /**
     * Loads the thumbnail of a device into the given view.
     * 
     * @param imageView view that shows the thumbnail
     * @param deviceGuid device whose thumbnail is shown
     */
    private void configurePlaybackThumbnail(ImageView imageView, String deviceGuid)
    {
    	// Without a server no URL is built, and the cell keeps its placeholder.
    	if(null == m_server)
    	{
    		return;
    	}
    	final String thumbnailUrl = MainController.getNetwork().alarmThumbnailUrl(deviceGuid, m_activationTime, m_server, m_thumbnailWidth, m_thumbnailHeight);
    	// Without an activation time the thumbnail is a live alarm thumbnail, otherwise a recorded one.
    	if(null == m_activationTime)
    	{
    		// The live cache key joins the device guid, the first activation (or
    		// "noActivationTime" when there is none), the adapter's time stamp and the adapter
    		// type. A new time stamp therefore misses the cache and fetches again.
    		final String thumbnailKey = deviceGuid + (m_alarmInfo.getActivations().isEmpty() ? "noActivationTime" : m_alarmInfo.getActivations().get(0).toString()) + m_timeStamp + m_alarmGridViewAdapterType.toString();
    		configureLiveAlarmThumbnail(imageView, thumbnailKey, thumbnailUrl);
    	}
    	else
    	{
    		configureRecordedAlarmThumbnail(imageView, thumbnailUrl);
    	}
    }
        
    private void configureLiveAlarmThumbnail(ImageView thumbnailView, String thumbnailKey, String thumbnailUrl)
    {
        // Looks the key up in the activity's memory cache, which throws ClassCastException if the
        // context is not an AlarmListingActivity.
        final Bitmap b = ((AlarmListingActivity)m_context).getBitmapFromMemoryCache(thumbnailKey);
    	if (null != b)
        {
    		thumbnailView.setImageBitmap(b);
        }
        else 
        {
        	handleAsyncCallForLiveAlarmThumbnail(thumbnailView, thumbnailUrl, thumbnailKey);
        }
    }
    
    private void configureRecordedAlarmThumbnail(ImageView thumbnailView, String thumbnailUrl)
    {
    	final Bitmap b = ((AlarmListingActivity)m_context).getBitmapFromMemoryCache(thumbnailUrl);
        if (null != b)
        {
            thumbnailView.setImageBitmap(b);
        }
        else
        {
        	handleAsyncCallForRecordedThumbnail(thumbnailView, thumbnailUrl);	
        }
    }

    /**
     * On a first request for a key, a visible view starts a fetch and the key is recorded. If the
     * key was already requested, the view is registered against it in the activity's waiting map
     * and no second fetch is started. A null or hidden view starts nothing, and the key stays
     * unrecorded.
     */
    private void handleAsyncCallForLiveAlarmThumbnail(ImageView imageView, String thumbnailUrl, String thumbnailKey)
    {
    	try
    	{
    		if (!((AlarmListingActivity)m_context).requestSetContains(thumbnailKey))
            {
    			if(null != imageView && View.VISIBLE == imageView.getVisibility())
    			{
    				MainController.getNetwork().liveAlarmThumbnailGet(imageView, thumbnailKey, thumbnailUrl, m_server);
    		    	((AlarmListingActivity)m_context).addToRequestSet(thumbnailKey);
    			}
            }
            else
            {
            	((AlarmListingActivity)m_context).addToimageViewsWaitingForUrlsMap(thumbnailKey, imageView);
            }
    	}
        catch (Exception e)
        {
			e.printStackTrace();
		}
    }
    
    /**
     * Same flow as the live case, but the URL itself serves as both the cache key and the request
     * key.
     */
    private void handleAsyncCallForRecordedThumbnail(ImageView imageView, String thumbnailUrl)
    {
    	try
    	{
    		if (!((AlarmListingActivity)m_context).requestSetContains(thumbnailUrl))
            {
    			if(null != imageView && View.VISIBLE == imageView.getVisibility())
    			{
    				MainController.getNetwork().alarmThumbnailGet(imageView, thumbnailUrl, m_server);
    		    	((AlarmListingActivity)m_context).addToRequestSet(thumbnailUrl);
    			}
            }
            else
            {
            	((AlarmListingActivity)m_context).addToimageViewsWaitingForUrlsMap(thumbnailUrl, imageView);
            }
    	}
        catch (Exception e)
        {
			e.printStackTrace();
		}
    }
    
    private void initVariables()
    {
    	if(AlarmGridViewAdapterType.AlarmListing == m_alarmGridViewAdapterType)
    	{
    		configureListingCellDimensions();
    	}
    	else
    	{
    		configureDetailCellDimension();
    	}
    }

	private void configureListingCellDimensions()
	{
		m_thumbnailWidth = (int)m_context.getResources().getDimension(R.dimen.active_alarm_playbackthumbnail_width);
		m_thumbnailHeight = (int)m_context.getResources().getDimension(R.dimen.active_alarm_playbackthumbnail_height);
	}
	
	/**
	 * Divides the screen width, less a padding before, between and after the columns, evenly
	 * across them.
	 */
	private void configureDetailCellDimension()
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		int numberOfColumns = k_numberOfColumnsInPortrait;
		if(DeviceUtility.getScreenOrientation(m_context) == Configuration.ORIENTATION_PORTRAIT)
		{
			numberOfColumns = k_numberOfColumnsInPortrait;
		}
		else
		{
			numberOfColumns = k_numberOfColumnsInLandscape;
		}
		int availableScreenWidth = displaymetrics.widthPixels;
		int detailCellPadding = (int)m_context.getResources().getDimension(R.dimen.active_alarm_detail_cell_padding);
		// For example, 1080 px in portrait with 16 px padding gives 1080 − 16 × 3 = 1032, which is
		// 516 px per cell. Landscape at 1920 px gives 1920 − 16 × 5 = 1840, which is 460 px.
		availableScreenWidth -= detailCellPadding * (numberOfColumns + 1);
		m_thumbnailWidth = availableScreenWidth / numberOfColumns;
		// Height is three quarters of the width, so 516 gives 387 by integer division.
		m_thumbnailHeight = (m_thumbnailWidth * 3) / 4;
	}
}
