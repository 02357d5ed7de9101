package com.obtetra.accmobile.library.video;

import android.app.Activity;
import android.content.Intent;

import com.obtetra.accmobile.library.MainController;

/**
 * Base of the video screens.
 */
public class ACCVideoPauseResumeActivity extends Activity
{
	/**
	 * Launch the default activity and finish this one.
	 */
	protected void launchDefaultActivity()
	{
		Intent intent = new Intent(this, LiveVideoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		finish();
	}

	/**
	 * Called when memory runs low; screens that hold streams release what they can.
	 */
	public void handleMemoryWarning()
	{
	}

	/*
	 * The activity is no longer visible
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		MainController.activityStop();
	}
}
