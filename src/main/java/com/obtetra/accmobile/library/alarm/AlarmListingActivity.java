package com.obtetra.accmobile.library.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.SystemCatalog;
import com.obtetra.accmobile.library.data.gids.AlarmGid;
import com.obtetra.accmobile.library.data.gids.CameraGid;
import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.GidUtilities;
import com.obtetra.accmobile.library.video.Layout1x1VideoParams;
import com.obtetra.accmobile.library.video.Live1x1Activity;
import com.obtetra.accmobile.library.video.RecordedVideoActivity;
import com.obtetra.accmobile.library.webservice.AlarmInfo;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.CameraStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import org.joda.time.DateTime;

/***
 * The activity that will house the alarm listing. Controls both the <code>AlarmListingFragment</code>
 * and the <code>AlarmDetailFragment</code>. Implements the <code>AlarmFragmentListener</code>
 * interface.
 ***/
public class AlarmListingActivity extends Activity implements AlarmFragmentListener
{
	private SystemCatalog m_catalog;
	private AlarmListingFragment m_alarmListingFragment;
	private ProgressBar m_progressBar; // TODO:Replace with drawable?

	/**
	 * The adapter shares this same list object through getAlarms(), and shows it in its sorted
	 * order.
	 */
	private ArrayList<AlarmInfo> m_alarms = new ArrayList<AlarmInfo>();
	/**
	 * Holds one receiver per tracked alarm gid. A receiver is unregistered and removed together
	 * with its alarm in stopTrackingAlarm, and any left over are unregistered in onDestroy.
	 */
	private Map<Gid, BroadcastReceiver> m_alarmGidReceiverMap = new Hashtable<Gid, BroadcastReceiver>();
	private BroadcastReceiver m_infoListChangedHandler;
	private LocalBroadcastManager m_lbm;

	private boolean m_shouldShowErrorDialog = false;

	// constants
	public static final String k_shouldLaunchFragmentType = "ShouldLaunchFragmentType"; // The fragment we should launch in this activity
	public static final String k_shouldShowAlarmNoFoundError = "shouldShowAlarmNotFoundError";

	// tags
	public static final String k_alarmListingFragmentTag = AlarmFragmentType.AlarmListing.toString();
	public static final String k_alarmDetailFragmentTag = AlarmFragmentType.AlarmDetail.toString();
	private String mk_tag = "AlarmListingActivity";

	// Bitmap DataCache - a LruCache will be used to cache the bitmaps of the alarm thumbnails
	private LruCache<String, Bitmap> m_bitmapCache;
	/**
	 * Holds each URL once, so adding a URL twice and then removing it once leaves it absent.
	 */
	private HashSet<String> m_requestSet;
	private Map<String, ArrayList<ImageView>> m_imageViewsWaitingForUrlsMap;
	private final Object m_synchronizer = new Object();  // for synhronizing the adding, removing of the imageViews inside m_imageViewsWaitingForUrlsMap.

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alarm_listing_activity);

		// init UI
		m_progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		commonInit();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// clean up our broadcast receivers
		if(m_lbm != null)
		{
			m_lbm.unregisterReceiver(m_infoListChangedHandler);
			for(Gid gid : m_alarmGidReceiverMap.keySet())
			{
				m_lbm.unregisterReceiver(m_alarmGidReceiverMap.get(gid));
			}

		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Display the alarm not found error dialog - we want to wait because 
		// onCreate is too early in the chain to show an alert dialog.
		if(m_shouldShowErrorDialog)
		{
			showErrorDialog(getResources().getString(R.string.ServerError), getResources().getString(R.string.AlarmNotFound));
			// Shown once, not again on each return to this screen.
			m_shouldShowErrorDialog = false;
		}
	}

	private void commonInit()
	{
		// bitmap datacache
		configureBitmapMemoryCache();

		// bitmap thumbnail list
		m_requestSet = new HashSet<String>();

		m_imageViewsWaitingForUrlsMap = new Hashtable<String, ArrayList<ImageView>>();

		// so the back button works 
		getActionBar().setDisplayHomeAsUpEnabled(true);

		m_catalog = MainController.getSystemCatalog();

		Intent intent = getIntent();

		// Check to see if we should launch the alarm detail fragment
		// We will do this by comparing the k_shouldLaunchFragmentType extra on the Intent with 
		// k_alarmDetailFragmentTag variable. They are equal if the fragment we are
		// trying to launch is the Alarm Detail Fragment
		if (k_alarmDetailFragmentTag.equals(intent.getStringExtra(k_shouldLaunchFragmentType))) 
		{
			// This path copies the catalog's alarms once and registers no receivers. m_alarms is
			// not updated afterwards, and m_alarmListingFragment stays null.
			configureAlarmDetailFragment(intent.getStringExtra("AlarmInfoId"));
		}
		else // If k_shouldLaunchFragmentType extra didn't equal k_alarmDetailFragmentTag value then we 
		{	 // should launch the Alarm Listing Fragment
			configureAlarmListingFragment();
		}

		// Check to see if we should show the Alarm Not Found error dialog
		m_shouldShowErrorDialog = intent.getBooleanExtra(k_shouldShowAlarmNoFoundError, false);
	}

	private void configureAlarmDetailFragment(String alarmInfoId)
	{
		// get all the alarms from the catalog
		m_alarms.addAll(m_catalog.getAlarms());

		// Show the detail page
		showAlarmDetailFragment(alarmInfoId);

		// don't show the progress bar
		m_progressBar.setVisibility(View.GONE);
	}

	private void configureAlarmListingFragment()
	{
		// Broadcasting
		m_lbm = MainController.getInstance().getLocalBroadcastManager();

		// initialize our list of alarms from the catalog as they come in
		loadAndTrackAlarms();

		createInfoListBroadcaster();

		m_progressBar.setVisibility(View.GONE);

		// m_alarmListingFragment has to be assigned before the list-changed receiver is
		// registered, because that receiver calls refreshData on it.
		showAlarmListingFragment();

		if (m_lbm != null)
		{
			m_lbm.registerReceiver(m_infoListChangedHandler, new IntentFilter("SystemCatalog.AlarmInfoListChanged"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every item is reported as handled. Home acts as back, which pops the detail back-stack
		// entry when one exists.
		if (item.getItemId() == android.R.id.home)
		{
			super.onBackPressed(); 
		}
		return true;
	}

	/***
	 * Method to configure bitmap memory cache. Reads the app's max memory, and allocates the cache size; 
	 ***/
	private void configureBitmapMemoryCache() 
	{
		// Dividing by 1024 gives kilobytes, so the limit matches the kilobyte units of sizeOf. For
		// example, a 64 MB heap is 65536 KB, which gives a 16384 KB cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); // memory from the memory manager is in bytes
		final int cacheSize = maxMemory / 4; // we use 1/4 of the total amount of memory availble to our application. 
		
		m_bitmapCache = new LruCache<String, Bitmap>(cacheSize) 
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// cache size is measured in kilobytes
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/***
	 * Method to show the AlarmListingFragment. Check to see if AlarmListingFragment has already been launched
	 * If it has not, add the AlarmListingFragment to the fragment container, and start the transaction    
	 ***/	
	private void showAlarmListingFragment() {
		// Find the AlarmListingFragment by the k_alarmListingFragmentTag defined in this class
		m_alarmListingFragment = (AlarmListingFragment)getFragmentManager().findFragmentByTag(k_alarmListingFragmentTag);

		// If we didn't find the AlarmListingFragment, show it by adding it in a new fragment transaction
		if (m_alarmListingFragment == null) {
			m_alarmListingFragment = new AlarmListingFragment();

			getFragmentManager().beginTransaction().add(R.id.alarm_listing_fragment_container, 
					m_alarmListingFragment, 
					k_alarmListingFragmentTag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
		}
	}

	/***
	 * Method to show the AlarmDetailFragment. Check to see if an AlarmDetailFragment has already been launched
	 * If it has not, replace the fragment in the fragment container with it, and start the transaction    
	 ***/	
	private void showAlarmDetailFragment(String alarmInfoId) {
		// Find the AlarmDetailFragment by the k_alarmDetailFragmentTag defined in this class
		AlarmDetailFragment alarmDetailFragment = (AlarmDetailFragment)getFragmentManager().findFragmentByTag(k_alarmDetailFragmentTag);

		// If a detail fragment is already present, it is left as is, even when alarmInfoId names a
		// different alarm.
		if (alarmDetailFragment == null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			// replace any fragment that was previously loaded with the AlarmDetailFragment
			transaction.replace(R.id.alarm_listing_fragment_container, 
					AlarmDetailFragment.newInstance(alarmInfoId), 
					k_alarmDetailFragmentTag);

			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			// only allow going back when the listing is shown underneath
			if (m_alarmListingFragment != null) {
				// When the activity was launched straight into detail, there is no back-stack
				// entry, so back leaves the activity.
				transaction.addToBackStack(k_alarmDetailFragmentTag); 
			}

			transaction.commit();

		}

	}

	/***
	 * Adding a Bitmap to the cache
	 * @param key - the string key to access the Bitmap
	 * @param bitmap - the Bitmap to add to the cache
	 ***/
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) 
	{
		// The first bitmap stored under a key is kept. A later put with the same key is ignored.
		if (getBitmapFromMemoryCache(key) == null) 
		{
			m_bitmapCache.put(key, bitmap);
		}
	}

	/***
	 * Getting a Bitmap from the cache
	 * @param key - the string key to access the Bitmap
	 * @return the Bitmap that is associated with the key
	 ***/
	public Bitmap getBitmapFromMemoryCache(String key) 
	{
		return m_bitmapCache.get(key);
	}

	/***
	 * Getter method for m_imageViewsWaitingForUrlsMap, Also used to check 
	 * if the map contains a specific value.
	 * @return the map of ImageViews waiting for thumbnail urls.
	 ***/
	public Map<String, ArrayList<ImageView>> getimageViewsWaitingForUrlsMap() 
	{
		// Returns the live map itself, not a copy.
		return m_imageViewsWaitingForUrlsMap;
	}

	/***
	 * Setter method to add ImageViews to m_imageViewsWaitingForUrlsMap.
	 * @param thumbnailUrl - a wcs key uses to group imageViews together
	 * @param imageView - an imageView that has a thumbnail request
	 ***/
	public void addToimageViewsWaitingForUrlsMap(String thumbnailUrl, ImageView imageView) 
	{
		// failsafe in case we call this method with a null key or imageView. we do not want to store null entries
		if ((thumbnailUrl == null)||(imageView == null))
		{
			return;
		}
		else
		{
			// Put the object in its place in the list in a synchronized way.
			synchronized (m_synchronizer) 
			{
				ArrayList<ImageView> imageViewsList;

				// need to initialize the list of images for a certain key. look to see if there are any entries for it yet
				if (!m_imageViewsWaitingForUrlsMap.containsKey(thumbnailUrl))
				{
					// Views are grouped per URL. The same view added twice appears twice in its
					// list.
					imageViewsList = new ArrayList<ImageView>();
					m_imageViewsWaitingForUrlsMap.put(thumbnailUrl, imageViewsList);
				}
				// or grab the existing list otherwise 
				else
				{
					imageViewsList = m_imageViewsWaitingForUrlsMap.get(thumbnailUrl);
				}

				// double checks to see if we have added the imageViewList to m_imageViewsWaitingForUrlsMap 
				if (imageViewsList != null)
				{
					// Add the imageView to the list
					imageViewsList.add(imageView);
				}
			}
		}
	}

	/***
	 * Setter method to remove ImageViews to m_imageViewsWaitingForUrlsMap.
	 * @param thumbnailUrl
	 ***/
	public void removeToimageViewsWaitingForUrlsMap(String thumbnailUrl) 
	{
		// failsafe in case we call this method with a null key. we do not want to do a removal with a null key
		if (thumbnailUrl == null) 
		{
			return;
		}

		// Now that the Bitmap is loaded, the imageView(s) associated with the key should be removed from our map.
		// so that if the thumbnailUrls get called again, it does not require a complete reload of the Bitmap
		else
		{

			synchronized (m_synchronizer) // Remove the object in its place in the list 
			{
				// Drops the whole list of views waiting on this URL.
				m_imageViewsWaitingForUrlsMap.remove(thumbnailUrl);
			}
		}

	}

	/***
	 * Adds a video recording URL to the hashset of url requests. Used so we know if a thumbnail has been
	 * requested for a particular URL yet
	 * @param url the url to add
	 ****/
	public void addToRequestSet(String url) {
		m_requestSet.add(url);
	}

	public void removeFromRequestSet(String url) {
		m_requestSet.remove(url);
	}

	/***
	 * @param url the url to check if it has a request made for it
	 * @return true if url is in the list. false otherwise
	 **/
	public boolean requestSetContains(String url) {
		return m_requestSet.contains(url);
	}

	/***
	 * Shows the alarm detail fragment for the given alarm
	 * @param launchFragmentTag
	 * @param alarmInfoId
	 ***/
	@Override
	public void navigateToFragment(AlarmFragmentType launchFragmentTag, String alarmInfoId) 
	{
		// launchFragmentTag is ignored, so this always opens the detail fragment.
		showAlarmDetailFragment(alarmInfoId);
	}

	@Override
	public void navigateToPlayback(String alarmTitle, CameraGid cameraGid, DateTime timeStamp)
	{
		Camera camera = MainController.getSystemCatalog().getCamera(cameraGid);
		// Without a camera or its server, nothing is launched and the user gets no message.
		if(camera == null || camera.getServer() == null)
		{
			//If we were unable to get an associated camera we won't be able to play or jump to a recording
			return;
		}
		else //we seem to have a camera so lets jump to that
		{
			//set the arguments so that live1x1 activity knows what to show
			CameraStream stream = new CameraStream(camera);
			Layout1x1VideoParams videoParams = new Layout1x1VideoParams(null, stream, false);
			// The video activities read the stream from MainController, not from the intent, so
			// this must be set before startActivity.
			MainController.getInstance().setSelected1x1VideoParams(videoParams);
			//Launch activity based of whether there is a timestamp or not
			if(timeStamp != null)
			{
				//Set the globalTime for foward and backward playback
				MainController.getSettings().setRecordedVideoDateTime(timeStamp.toDate());
				Intent launchPlaybackActivity = new Intent(this, RecordedVideoActivity.class);

				//Add extras to send to recorded video activity
				launchPlaybackActivity.putExtra("ShouldLaunchAlarmPlayback", true);
				launchPlaybackActivity.putExtra("AlarmTitle", alarmTitle);
				startActivity(launchPlaybackActivity);
			}
			else //no timestamp, launch live video playback
			{
				Intent launchLiveActivity = new Intent(this, Live1x1Activity.class);
				startActivity(launchLiveActivity);
			}
		}
	}

	/***
	 * Load the existing alarms from the system catalog and start tracking each of them.
	 ***/
	private void loadAndTrackAlarms()
	{
		// Grab the initial system catalog when we launch the fragment
		for(AlarmInfo alarmInfo : m_catalog.getAlarms())
		{
			startTrackingAlarm(alarmInfo);
		}
	}

	/***
	 * Create a broadcast receiver that will listen for when the list of alarms has changed on the system catalog
	 * ie, if the enable property of an alarm has changed.
	 ***/
	private void createInfoListBroadcaster()
	{
		m_infoListChangedHandler = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(intent.hasExtra("ItemsAdded"))
				{
					ArrayList<AlarmGid> addedAlarms = intent.getParcelableArrayListExtra("ItemsAdded");
					Log.d(mk_tag, "Received info list changed. added=" + addedAlarms.size());
					// start tracking each of the added alarms
					for(AlarmGid gid : new ArrayList<AlarmGid>(addedAlarms))
					{
						AlarmInfo alarm = m_catalog.getAlarm(gid);
						// Gids that are no longer in the catalog are skipped.
						if(alarm == null)
							continue;

						startTrackingAlarm(alarm);
					}
				}

				if(intent.hasExtra("ItemsRemoved"))
				{
					ArrayList<AlarmGid> removedAlarms = intent.getParcelableArrayListExtra("ItemsRemoved");
					Log.d(mk_tag, "Received info list changed. removed=" + removedAlarms.size());
					// check to see if any of these alarms has previously been added
					for(AlarmGid gid : new ArrayList<AlarmGid>(removedAlarms))
					{
						// remove tracking for the disabled alarm
						for(int i=0; i<m_alarms.size(); i++)
						{
							if(m_alarms.get(i).getGid().equals(gid))
							{
								stopTrackingAlarm(m_alarms.get(i));
								// stopTrackingAlarm removes one element, so i steps back to
								// re-examine the item that shifted into slot i. This removes every
								// match.
								--i;
							}
						}
					}
				}

				// Runs whether or not either extra was present. refreshData posts the update to
				// the UI thread.
				m_alarmListingFragment.refreshData();
			}
		};
	}

	/**
	 * Begin tracking alarm information
	 * @param alarm     The alarm to be tracked
	 */
	private void startTrackingAlarm(AlarmInfo alarm)
	{
		if(alarm == null)
			return;

		// An alarm that is already tracked is untracked first, so it keeps one entry and one receiver.
		if(m_alarmGidReceiverMap.containsKey(alarm.getGid()))
			stopTrackingAlarm(alarm);
		m_alarms.add(alarm);

		Log.i(mk_tag, "Starting to track alarm " + alarm.getName());

		// Sort the alarms
		Collections.sort(m_alarms);

		// need a unique broadcaster per alarm gid since we will track all the alarms individually in a hash map
		String action = "SystemCatalog.AlarmInfoChanged." + alarm.getGid().getBaseIdString();

		// Subscribe to system catalog events
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				AlarmGid gid = intent.getParcelableExtra("ItemChanged");
				if(gid == null) return;

				// A gid whose server can no longer be resolved means the server was removed.
				if(GidUtilities.getServerFromGid(gid) != null)
				{
					// Update our alarm
					AlarmInfo newAlarm = m_catalog.getAlarm(gid);
					if(newAlarm != null)
					{
						Log.d(mk_tag, "Alarm " + newAlarm.getName() + " has been modified");
						// indexOf uses equals, so the catalog's fresh instance must compare equal
						// to the tracked one for the replacement to happen.
						int origIndex = m_alarms.indexOf(newAlarm);
						if(origIndex > -1)  // do not do anything if the alarm is not found in out list
						{
							m_alarms.set(origIndex, newAlarm);
							Collections.sort(m_alarms);
						}
					}
					// Refreshes even when the alarm was not found in the list.
					m_alarmListingFragment.refreshData();
				}
				else {
					// The server has been removed, stop tracking the alarm and delete the receiver from our map
					stopTrackingAlarm(alarm);
					m_alarmListingFragment.refreshData();
				}
			}
		};

		m_lbm.registerReceiver(receiver, new IntentFilter(action));
		m_alarmGidReceiverMap.put(alarm.getGid(), receiver);
	}

	/**
	 * Stop tracking the alarm specified
	 * @param alarm  The alarm to stop tracking
	 */
	private void stopTrackingAlarm(AlarmInfo alarm)
	{
		if(alarm == null)
			return;

		// Removes the first element that equals this alarm.
		m_alarms.remove(alarm);

		Log.d(mk_tag, "Stopped tracking alarm " + alarm.getName());

		// Get the broadcast receiver to unregister
		AlarmGid gid = alarm.getGid();
		BroadcastReceiver receiver = m_alarmGidReceiverMap.get(gid);
		// The receiver is null when the gid was never tracked or is already untracked.
		if(receiver != null){
			m_lbm.unregisterReceiver(receiver);
			m_alarmGidReceiverMap.remove(gid);
		}

	}

	private void showErrorDialog(String title, String message)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		if(message != null)
		{
			alertDialog.setMessage(message);
		}
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.OK), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// do nothing
			}
		});
		alertDialog.show();
	}

	public ArrayList<AlarmInfo> getAlarms()
	{
		// Returns the live shared list, not a copy.
		return m_alarms;
	}
}
