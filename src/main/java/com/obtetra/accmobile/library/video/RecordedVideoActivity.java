/*
 * Drives playback of recorded video for one camera. onCreate builds a ladder of signed seek speeds
 * and wires the toolbar. onResume switches the stream to record mode at the stored playback time
 * and subscribes to network updates, and onPause undoes all of that. Toolbar buttons become
 * updateRecordData calls that carry either a speed or a single-frame step, and update() shows the
 * timestamp of each recorded image for this stream. The shown time is saved to settings, so it
 * survives pause/resume and is where the calendar picker's result is read from.
 */
package com.obtetra.accmobile.library.video;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.NotificationBanner;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.StreamImageResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Activity for playback of recorded video
 */
public class RecordedVideoActivity extends SingleVideoActivity implements Observer {
	/**
	 * Intent extra keys, read in configureRecordedMode to pick the title and the options menu.
	 */
	public static final String k_alarmTitle = "AlarmTitle";
	public static final String k_shouldLaunchAlarmPlayback = "ShouldLaunchAlarmPlayback";
	/**
	 * Request code for the calendar picker, matched in onActivityResult.
	 */
	private static final int k_changeDateTime = 1;
	/**
	 * Used when the gateway reports a max speed of zero or less.
	 */
	static final double k_defaultMaxSeekSpeed = 8.0;
	private int m_optionMenuResourceId;
	ViewGroup m_controls;
	ViewGroup m_controlsMini;
	ImageButton m_stepBackButton;
	ImageButton m_stepForwardButton;
	ImageButton m_playButton;
	ImageButton m_pauseButton;
	ImageButton m_rewindButton;
	ImageButton m_forwardButton;
	TextView m_seekSpeedText;
	TextView m_seekSpeedTextMini;
	ImageView m_seekSpeedPausedMini;
	TextView m_timestamp;
	ProgressBar m_timestampSpinner;

	double m_maxSeekSpeed;
	/**
	 * Index into m_seekSpeedSteps; getCurrentSpeed clamps it into range before reading.
	 */
	int m_seekSpeedIndex = 0;
	/**
	 * Sorted signed speeds where a negative value means reverse, e.g. {-8,-4,-2,-1,1,2,4,8}; there
	 * is no zero step.
	 */
	private ArrayList<Integer> m_seekSpeedSteps = new ArrayList<Integer>();
	/**
	 * Two spaces separate the date from the time.
	 */
	SimpleDateFormat m_dateFormatter = new SimpleDateFormat("yy-MM-dd  HH:mm:ss.SSS");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before super.onCreate, because the parent looks up
		// imageViewLayout in it.
		setContentView(R.layout.video_1x1_recorded);
		super.onCreate(savedInstanceState);

		configureRecordedMode();

		m_notificationBanner = (NotificationBanner) findViewById(R.id.notification_banner);
		// The viewport stays null when the parent found no selected stream and launched the
		// default activity instead.
		if (m_view1x1 == null) {
			return;
		}

		m_view1x1.setViewportClickListener(new Viewport.onViewportClickListener() {

			@Override
			public void onSingleClickOnViewport(Viewport p_view) {
				onSingleClick();
			}

			@Override
			public void onDoubleClickOnViewport(Viewport p_view) {
			}

		});

		m_view1x1.setStream(m_activity1x1VideoParams.getCameraStream(), true);
		enableLongPressGesture(m_view1x1, this);

		m_maxSeekSpeed = m_view1x1.getStream().getCamera().getServer().getGateway().getMaxSpeed();
		if (m_maxSeekSpeed <= 0) {
			m_maxSeekSpeed = k_defaultMaxSeekSpeed;
		}
		// The ladder is rebuilt when it is empty or when its top step no longer equals the gateway
		// max.
		if (m_seekSpeedSteps.isEmpty() || (!m_seekSpeedSteps.isEmpty() && m_seekSpeedSteps.get(m_seekSpeedSteps.size() - 1) != m_maxSeekSpeed)) {
			m_seekSpeedSteps.clear();
			// Powers of two up to the max, each added with both signs: max 8 gives ±1, ±2, ±4, ±8;
			// max 6 stops after 4, because 8 > 6.
			for (int i = 0, v = 1; v <= m_maxSeekSpeed; i++, v = 1 << i) {
				m_seekSpeedSteps.add(v);
				m_seekSpeedSteps.add(-v);
			}
			Collections.sort(m_seekSpeedSteps);
		}
		setDefaultSpeed();

		m_controls = (ViewGroup) findViewById(R.id.toolbarRecorded);
		m_controls.bringToFront();  // make sure normal toolbar is on top
		m_controlsMini = (ViewGroup) findViewById(R.id.toolbarRecordedMini);
		m_controlsMini.bringToFront();
		m_seekSpeedTextMini = (TextView) findViewById(R.id.seekSpeedMini);
		m_seekSpeedPausedMini = (ImageView) findViewById(R.id.seekSpeedPausedMini);
		m_playButton = (ImageButton) findViewById(R.id.play);
		m_pauseButton = (ImageButton) findViewById(R.id.pause);
		m_rewindButton = (ImageButton) findViewById(R.id.rewind);
		m_forwardButton = (ImageButton) findViewById(R.id.forward);
		m_stepBackButton = (ImageButton) findViewById(R.id.stepBack);
		m_stepForwardButton = (ImageButton) findViewById(R.id.stepForward);
		m_seekSpeedText = (TextView) findViewById(R.id.seekSpeed);
		m_timestamp = (TextView) findViewById(R.id.recTimestamp);
		m_timestampSpinner = (ProgressBar) findViewById(R.id.recTimestampProgress);
		
		// Buttons are set before the label, because updateSpeedLabel decides between paused and
		// playing by the play button's visibility.
		setPlayButtons();
		setDefaultSpeed();
		updateSpeedLabel();
	}

	private void configureRecordedMode() {
		boolean shouldLaunchAlarmPlayback = false;
		String alarmTitle = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			shouldLaunchAlarmPlayback = extras.getBoolean(RecordedVideoActivity.k_shouldLaunchAlarmPlayback);
			alarmTitle = extras.getString(k_alarmTitle);
			if (alarmTitle != null) {
				setTitle(alarmTitle);
			}
		}
		// Alarm playback gets its own menu; without the extra, the normal recorded menu is used.
		m_optionMenuResourceId = shouldLaunchAlarmPlayback ? R.menu.video_1x1_alarm_playback_menu : R.menu.video_1x1_recorded_menu;
	}

	@Override
	protected void onSingleClick() {
		final ActionBar actionBar = getActionBar();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_controls == null || m_controlsMini == null) {
					return;
				}

				// Toggles between the full toolbar with the action bar and the mini toolbar alone;
				// one of the two is always visible.
				if (m_controls.getVisibility() == View.INVISIBLE) {                    
					if (actionBar != null) {
						actionBar.show();
					}
					m_controls.setVisibility(View.VISIBLE);
					m_controlsMini.setVisibility(View.INVISIBLE);
				} else {                                                                
					if (actionBar != null) {
						actionBar.hide();
					}
					m_controls.setVisibility(View.INVISIBLE);
					m_controlsMini.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		updateStatusBarVisibilityForOrientation(config);
	}

	@Override
	protected void onResume() {
		super.onResume();
		stopHideActionBar();

		if (m_view1x1 != null) {
			m_view1x1.getStream().setRecordMode(true);
			// Resumes at the time saved by setDateTime, so playback continues where it stopped or
			// where the calendar set it.
			setNewPlaybackTime(MainController.getSettings().getRecordedVideoDateTime());
			MainController.getNetwork().addObserver(this);

			m_view1x1.start();
		}               
	}

	@Override
	protected void onPause() {
		if (m_view1x1 != null) {
			// pause(null) sends speed 0 and resets the buttons before the stream stops and the
			// observer is removed.
			pause(null);
			m_view1x1.stop();
			MainController.getNetwork().deleteObserver(this);
			m_view1x1.getStream().setRecordMode(false);
			m_view1x1.getStream().clearCachedImageResult();
		}
		super.onPause();
	}

	private void setNewPlaybackTime(Date timestamp) {
		// The spinner stays up until update() receives a recorded image for this stream.
		m_timestampSpinner.setVisibility(View.VISIBLE);
		setDateTime(timestamp);
		m_view1x1.getStream().setPlaybackTime(timestamp);
		// Seeks by sending the new time with zero speed and zero step.
		MainController.getNetwork().updateRecordData(m_view1x1.getStream(), 0, 0, m_view1x1.getStream().getPlaybackTime());
	}

	/**
	 * Play always restarts at 1x: setDefaultSpeed moves the index back to the step whose value is
	 * 1.
	 */
	public void play(View v) {
		setPauseButtons();
		setDefaultSpeed();
		updateSpeedLabel();
		MainController.getNetwork().updateRecordData(m_view1x1.getStream(), getCurrentSpeed(), 0, null);
	}
	public void pause(View v) {
		setPlayButtons();
		setDefaultSpeed();
		updateSpeedLabel();
		MainController.getNetwork().updateRecordData(m_view1x1.getStream(), 0, 0, null);
	}
	/**
	 * Sends only when the index actually moved; at the lowest step nothing goes out. With max 8,
	 * one rewind from 1x selects -1, which is reverse at 1x.
	 */
	public void rewind(View v) {
		if (seekSpeedDecrement()) {
			MainController.getNetwork().updateRecordData(m_view1x1.getStream(), getCurrentSpeed(), 0, null);
		}
	}
	public void forward(View v) {
		if (seekSpeedIncrement()) {
			MainController.getNetwork().updateRecordData(m_view1x1.getStream(), getCurrentSpeed(), 0, null);
		}
	}
	/**
	 * Single-frame moves go in the third argument with speed 0; these buttons are visible only
	 * while paused.
	 */
	public void stepBack(View v) {
		MainController.getNetwork().updateRecordData(m_view1x1.getStream(), 0, -1, null);
	}
	public void stepForward(View v) {
		MainController.getNetwork().updateRecordData(m_view1x1.getStream(), 0, 1, null);
	}

	/**
	 * Paused state: play and the step buttons are shown, the seek buttons are hidden.
	 */
	private void setPlayButtons() {
		m_playButton.setVisibility(View.VISIBLE);
		m_pauseButton.setVisibility(View.GONE);
		m_rewindButton.setVisibility(View.GONE);
		m_forwardButton.setVisibility(View.GONE);
		m_stepBackButton.setVisibility(View.VISIBLE);
		m_stepForwardButton.setVisibility(View.VISIBLE);
	}
	/**
	 * Playing state: pause and the seek buttons are shown, the step buttons are hidden.
	 */
	private void setPauseButtons() {
		m_playButton.setVisibility(View.GONE);
		m_pauseButton.setVisibility(View.VISIBLE);
		m_rewindButton.setVisibility(View.VISIBLE);
		m_forwardButton.setVisibility(View.VISIBLE);
		m_stepBackButton.setVisibility(View.GONE);
		m_stepForwardButton.setVisibility(View.GONE);
	}

	private boolean seekSpeedDecrement() {
		boolean speedChanged = false;
		if (m_seekSpeedIndex > 0) {
			m_seekSpeedIndex--;
			speedChanged = true;
		}
		updateSpeedLabel();
		return speedChanged;
	}
	private boolean seekSpeedIncrement() {
		boolean speedChanged = false;
		if (m_seekSpeedIndex < m_seekSpeedSteps.size() - 1) {
			m_seekSpeedIndex++;
			speedChanged = true;
		}
		updateSpeedLabel();
		return speedChanged;
	}
	private int getCurrentSpeed() {
		if (m_seekSpeedIndex < 0) {
			m_seekSpeedIndex = 0;
		}
		else if (m_seekSpeedIndex > m_seekSpeedSteps.size() - 1) {
			m_seekSpeedIndex = m_seekSpeedSteps.size() - 1;
		}
		return m_seekSpeedSteps.get(m_seekSpeedIndex);
	}
	private void setDefaultSpeed() {
		Integer defaultSpeed = new Integer(1);
		// Finds the step with value 1, e.g. index 4 in the 8-step ladder for max 8.
		m_seekSpeedIndex = m_seekSpeedSteps.indexOf(defaultSpeed);
	}

	private void updateSpeedLabel() {
		int speed = getCurrentSpeed();
		// A visible play button means paused, so the speed is hidden and the mini bar shows the
		// paused icon and the Recorded label.
		if (m_playButton.getVisibility() == View.VISIBLE) {
			m_seekSpeedText.setText(" ");
			m_seekSpeedTextMini.setVisibility(View.GONE);
			m_seekSpeedTextMini.setText(getResources().getString(R.string.Recorded));
			m_seekSpeedPausedMini.setVisibility(View.VISIBLE);
		}
		else {
			m_seekSpeedText.setText(String.format("%dx", speed));
			m_seekSpeedTextMini.setVisibility(View.VISIBLE);
			m_seekSpeedTextMini.setText(String.format("%dx", speed));
			m_seekSpeedPausedMini.setVisibility(View.GONE);
		}
	}
	
	private void setDateTime(Date timestamp) {
		String currentTimestamp = m_dateFormatter.format(timestamp);
		m_timestamp.setText(currentTimestamp);
		// Persisting the time here keeps it available to onResume and onActivityResult.
		MainController.getSettings().setRecordedVideoDateTime(timestamp);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(m_optionMenuResourceId, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.calendar) {
			showEventsSearch();
			return true;
		} else if (item.getItemId() == R.id.done) {
			Intent intent = new Intent(this, Live1x1Activity.class);
			// Returns to an existing live activity, clearing the activities above it, instead of
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onSearchRequested() {
		showEventsSearch();

		// Returning false signals that the search request was handled here by opening the
		// calendar.
		return false;
	}

	public void showEventsSearch()
	{	
		Intent searchIntent = new Intent(this, CalendarActivity.class);        
		startActivityForResult(searchIntent, k_changeDateTime);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == k_changeDateTime) {
			// Any result other than cancel re-seeks; the new time is read from settings, not from
			// the returned data.
			if (resultCode != RESULT_CANCELED) {
				setNewPlaybackTime(MainController.getSettings().getRecordedVideoDateTime());
			}
		}        
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof StreamImageResult) {
			StreamImageResult imageResult = (StreamImageResult) data;

			// Only images for this viewport's own stream that are recorded and non-null update the
			// timestamp.
			if (imageResult != null && m_view1x1.getStream() == imageResult.getStream() && imageResult.getImage() != null && imageResult.isRecorded()) {
				setDateTime(imageResult.getTimestamp());
				if(m_timestampSpinner != null){
					m_timestampSpinner.setVisibility(View.GONE);
				}
			}
		}                
	}
}
