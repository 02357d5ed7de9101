/*
 * Callbacks a host activity implements so alarm fragments can switch screens or open camera
 * playback.
 */
package com.obtetra.accmobile.library.alarm;

import com.obtetra.accmobile.library.data.gids.CameraGid;

import org.joda.time.DateTime;

public interface AlarmFragmentListener {
	public void navigateToFragment(AlarmFragmentType fragmentType, String alarmInfoId);
	public void navigateToPlayback(String alarmName, CameraGid cameraGid, DateTime dateTime);
}
