/*
 * Shows the gesture PTZ hint and, however it is closed, marks the hint as shown in the settings so
 * PTZActivity stops opening it.
 */
package com.obtetra.accmobile.library.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;

public class PTZHintActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ptz_hint);
	}
	
    public void onDismiss(View view)
    {
        // Dismiss goes through onBackPressed so the flag is set on both exit paths.
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
    	MainController.getSettings().setDisplayedGesturePtzHint(true);
    	super.onBackPressed();
    }

}
