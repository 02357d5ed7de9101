/*
 * Base for full-screen single-camera activities. It takes the selected 1x1 parameters from
 * MainController and binds the first child of imageViewLayout as the viewport. It registers the
 * subclass-supplied notification banner while resumed, and on stop saves the viewport state back
 * into the video cell when the parameters persist.
 */
package com.obtetra.accmobile.library.video;

import android.os.Bundle;
import android.view.ViewGroup;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.NotificationBanner;
import com.obtetra.accmobile.library.NotificationBannerManager;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Camera;

public class SingleVideoActivity extends ACCVideoActivity  {
	protected Layout1x1VideoParams m_activity1x1VideoParams;
	protected Viewport m_view1x1;
	protected NotificationBanner m_notificationBanner;
	protected Camera m_updatedCamera;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ViewGroup activityLayout = (ViewGroup) findViewById(R.id.imageViewLayout);
        m_activity1x1VideoParams = MainController.getInstance().getSelected1x1VideoParams();
        
        // Without a stream it launches the default activity and leaves m_view1x1 null; subclasses
        // must check for this.
        if (m_activity1x1VideoParams == null || m_activity1x1VideoParams.getCameraStream() == null) {
        	launchDefaultActivity();
        	return;
        }
        
        m_view1x1 = (Viewport)activityLayout.getChildAt(0);
        m_view1x1.setFullscreen(true);

		m_updatedCamera = MainController.getSystemCatalog().getCamera(m_activity1x1VideoParams.getCamera().getGid());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// m_notificationBanner is assigned by subclasses after super.onCreate, before this runs.
		NotificationBannerManager.getInstance().registerNotificationBanner(m_notificationBanner);
	}

	@Override
	protected void onPause() {
		super.onPause();
		NotificationBannerManager.getInstance().unRegisterNotificationBanner();
	}
	
	@Override
	protected void onStop() {
		// The video cell is taken from the controller's current selection, not from the cached
		// field.
		if (m_activity1x1VideoParams != null && m_activity1x1VideoParams.persistence()) {
			VideoGroup.updateVideoCellFromViewport(m_view1x1, MainController.getInstance().getSelected1x1VideoParams().getVideoCell());
		}
		super.onStop();
	}
}
