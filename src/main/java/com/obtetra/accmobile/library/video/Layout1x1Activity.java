/*
 * Plays a single camera stream full screen, taken from the 1x1 video parameters selected in
 * MainController, and falls back to the default activity when there is none. The viewport is
 * started in onResume and stopped in onPause, and the notification banner is registered for the
 * same span. While a stream is shown the activity observes MainController and closes itself when
 * the notified object is the stream's camera, that camera's server or the server's gateway. The
 * options menu shows the recorded video and PTZ entries only when the camera offers them.
 */
package com.obtetra.accmobile.library.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.NotificationBanner;
import com.obtetra.accmobile.library.NotificationBannerManager;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.CameraStream;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.Observable;
import java.util.Observer;

public class Layout1x1Activity extends ACCVideoActivity implements Observer
{
	private Viewport m_view1x1;
	
	private NotificationBanner m_notificationBanner;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	        super.onCreate(savedInstanceState);
	       
		 	setContentView(R.layout.video_1x1);
		 	
		 	ViewGroup layout1x1 = (ViewGroup)findViewById(R.id.imageViewLayout);
		
		 	m_notificationBanner = (NotificationBanner)findViewById(R.id.notification_banner1x1);
		 	
		 	/* We need to handle when single stream is missing */
		 	CameraStream stream = MainController.getInstance().getSelected1x1VideoParams() == null ? null : MainController.getInstance().getSelected1x1VideoParams().getCameraStream();
		 	// With no stream m_view1x1 stays null and no observer is added; onResume, onPause, the
		 	// menu and update all check m_view1x1 for null.
		 	if(stream == null)
		 	{
		 		/* Fall back to the default activity */
		 		launchDefaultActivity();
		 	}
		 	else
		 	{
			 	// The layout's first child must be a Viewport.
			 	m_view1x1 = (Viewport)layout1x1.getChildAt(0);
				m_view1x1.setFullscreen(true);
	            m_view1x1.setStream(MainController.getInstance().getSelected1x1VideoParams().getCameraStream(),true);
	            // The anonymous listener forwards single and double taps to onSingleClick and
	            // onDoubleClick.
	            m_view1x1.setViewportClickListener(new Viewport.onViewportClickListener() { public void onSingleClickOnViewport(Viewport v) { onSingleClick(v); } public void onDoubleClickOnViewport(Viewport v) { onDoubleClick(v); }});
	            
	            // Add long-press gesture
	            enableLongPressGesture(m_view1x1, this);
				
				/* We need to know when stream is removed */
				MainController.getInstance().addObserver(this);
		 	}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		updateStatusBarVisibilityForOrientation(newConfig);
	}
	
	protected void onSingleClick(View v)
	{
		super.onSingleClick();
		
	}
	
	/**
	 * A double tap leaves full screen and closes the activity; overridePendingTransition is called
	 * right after finish so the zoom-down animation applies to this exit.
	 */
	protected void onDoubleClick(View v)
	{
		
		if(v instanceof Viewport)
		{
			Viewport view1x1 = (Viewport)v;
			view1x1.setFullscreen(false);
			
			finish();
			
			overridePendingTransition(getZoomDownEnterAnimation(), getZoomDownExitAnimation());
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Deleting an observer that was never added has no effect, so this also covers the
		// no-stream case.
		MainController.getInstance().deleteObserver(this);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		// Uses the same zoom-down transition as the double-tap exit.
		overridePendingTransition(getZoomDownEnterAnimation(), getZoomDownExitAnimation());
	}
	 
	@Override
	protected void onResume()
	{
		super.onResume();
		
        if(m_view1x1 != null)
        	m_view1x1.start();

        NotificationBannerManager.getInstance().registerNotificationBanner(m_notificationBanner);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
        if(m_view1x1 != null)
        	m_view1x1.stop();
        
        NotificationBannerManager.getInstance().unRegisterNotificationBanner();
	}
	 
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_1x1_menu, menu);
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		// findItem returns null when the inflated menu lacks the id, so each item is checked
		// before use.
		MenuItem recordedItem = menu.findItem(R.id.recorded);
		MenuItem ptzItem = menu.findItem(R.id.ptz);
		// Without a viewport, stream or camera both items are hidden.
		Camera camera = (m_view1x1 == null || m_view1x1.getStream() == null) ? null : m_view1x1.getStream().getCamera();
		
		if (recordedItem != null)
		{
			// Example: a camera with recorded data but no PTZ shows Recorded and hides PTZ; with
			// no camera both are hidden.
			if (camera != null && camera.hasRecordedData()) {
				recordedItem.setVisible(true);
			} else {
				recordedItem.setVisible(false);
			}
		}
		
		if (ptzItem != null)
		{
			if (camera != null && camera.isPtzAvailable()) {
				ptzItem.setVisible(true);
			} else {
				ptzItem.setVisible(false);
			}
		}
		
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean retValue;
	    if (item.getItemId() == R.id.settings)
	    {
	    	showSettings();
	    	retValue = true;
	    }
	    else if (item.getItemId() == R.id.recorded)
	    {
	    	// The recorded and PTZ activities are started without extras.
	    	Intent intent = new Intent(this, com.obtetra.accmobile.library.video.RecordedVideoActivity.class);
	    	startActivity(intent);
	    	retValue = true;
	    }
	    else if (item.getItemId() == R.id.ptz)
	    {
	    	Intent intent = new Intent(this, com.obtetra.accmobile.library.video.PTZActivity.class);
	    	startActivity(intent);
	    	retValue = true;
	    }
	    else {
	        retValue = super.onOptionsItemSelected(item);
	    }

	    return retValue;   
	}
	
	/**
	 * Objects are compared by identity: a notification carrying this stream's camera, its server
	 * or that server's gateway closes the activity, while one carrying any other camera or server
	 * is ignored.
	 */
	@Override
	public void update(final Observable observable, Object networkObject)
	{
		if(m_view1x1 == null || m_view1x1.getStream() == null)
			return;
		
		CameraStream stream = m_view1x1.getStream();
		
		if((networkObject instanceof Camera && stream.getCamera() == networkObject) ||
			(networkObject instanceof Server && stream.getCamera() != null && stream.getCamera().getServer() == networkObject) ||
			(networkObject instanceof Gateway && stream.getCamera() != null && stream.getCamera().getServer() != null && stream.getCamera().getServer().getGateway() == networkObject))
		{
			/* Go back to the list */
			MainController.getInstance().setLastVideoClass(LiveVideoActivity.class);
			
			// LiveVideoActivity is recorded as the last video class before finishing.
			finish();
		}
	}
}
