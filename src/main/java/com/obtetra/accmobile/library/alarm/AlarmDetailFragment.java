/*
 * Shows one alarm's state, activation time and camera grid, and lets the user acknowledge, assign
 * or unassign, or purge it. On each resume the alarm is looked up in the system catalog by the id
 * given to newInstance. If the alarm is absent, the fragment watches the connection manager,
 * requests the alarm once its server connects, and loads it when a catalog list broadcast reports
 * it added. Once the alarm is loaded, a per-alarm local broadcast refreshes the view, and a list
 * broadcast that reports the alarm removed closes the fragment. Two stacks of activation times let
 * the user step between past activations and the live view.
 */
package com.obtetra.accmobile.library.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.SystemCatalog;
import com.obtetra.accmobile.library.data.gids.AlarmGid;
import com.obtetra.accmobile.library.data.gids.CameraGid;
import com.obtetra.accmobile.library.data.gids.GidUtilities;
import com.obtetra.accmobile.library.webservice.AlarmAckInfo;
import com.obtetra.accmobile.library.webservice.AlarmAckPermission;
import com.obtetra.accmobile.library.webservice.AlarmInfo;
import com.obtetra.accmobile.library.webservice.AlarmInfoState;
import com.obtetra.accmobile.library.webservice.AlarmInfoType;
import com.obtetra.accmobile.library.webservice.AlarmNote;
import com.obtetra.accmobile.library.webservice.AlarmUpdate;
import com.obtetra.accmobile.library.webservice.AlarmUpdateAction;
import com.obtetra.accmobile.library.webservice.Server;
import com.obtetra.accmobile.library.webservice.ServerResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The host must be an AlarmListingActivity that also implements AlarmFragmentListener, because
 * onAttach casts the activity to both.
 */
public class AlarmDetailFragment extends Fragment implements Observer, View.OnClickListener {
	
	// UI Membership
	private GridView m_gridView;
	private TextView m_textViewAlarmState;
	private TextView m_textViewActivationTime;
	private Button m_buttonAck;
	private Button m_buttonAssign;
	private Button m_buttonPurge;
	private ImageButton m_buttonNavigateLeft;
	private ImageButton m_buttonNavigateRight;
	private ProgressBar m_progressBar;

	// Initialization Parameters
	private String m_alarmInfoId;
	
	// State Management	
	private Stack<DateTime> m_backwardStack;
	/**
	 * Works with m_backwardStack around m_activationTime. The left arrow pushes the current time
	 * here and pops the backward stack, and the right arrow does the reverse. A null entry stands
	 * for the live view.
	 */
	private Stack<DateTime> m_forwardStack;
	private AlarmInfo m_alarmInfo;
	/**
	 * The activation time being shown, where null means live. It is printed on the label, sent to
	 * the adapter, and passed to playback when a grid item is clicked.
	 */
	private DateTime m_activationTime;
	/**
	 * Set once, when the fragment object is constructed, and handed to every new grid adapter.
	 */
	private String m_currentTimeStamp = new DateTime().toString();
	private AlarmGridViewAdapter m_gridViewAdapter;

	private AlarmListingActivity m_activity;
	protected AlarmFragmentListener m_callback;

	/**
	 * The id goes under the "AlarmId" argument key, which initVariables reads in onCreate, so the
	 * fragment must be built through this method.
	 */
	public static AlarmDetailFragment newInstance(String alarmInfoId) {
		AlarmDetailFragment alarmDetailFragment = new AlarmDetailFragment();
        Bundle args = new Bundle();
        args.putString("AlarmId", alarmInfoId);
        alarmDetailFragment.setArguments(args);
        return alarmDetailFragment;
    }

	/**
	 * The ISO form is sent to the grid adapter as its time stamp, while the medium style below is
	 * used only for the on-screen label.
	 */
	DateTimeFormatter m_dateFormatter = ISODateTimeFormat.dateTime();
	DateTimeFormatter m_localdateFormatter = DateTimeFormat.mediumDateTime();

	private LocalBroadcastManager m_lbm;
	private BroadcastReceiver m_infoListChangedHandler;
	private BroadcastReceiver m_infoItemChangedHandler;
	private SystemCatalog m_systemCatalog;

	// ----------------------------------------------------------------------------------------------------------------
	// Perform any initialisation that’s relative to the fragment’s own lifecycle.
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept as AlarmListingActivity for the title, resources, runOnUiThread and
		// fragment-manager calls; a host of any other type fails on this cast.
		m_activity = (AlarmListingActivity) getActivity();
	    // Assign the callback to the hosting activity
	    try {
	        m_callback = (AlarmFragmentListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + "Must implement AlarmFragmentListener");
	    }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    	
        // Since setRetainInstance(true) keeps this instance when the activity is re-created,
        // onCreate is not called again then, so the stacks and id are built once.
        initVariables();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View myView = inflater.inflate(R.layout.alarm_detail_fragment, container, false);
		initUi(myView);
		setRetainInstance(true);
		return myView;		
	}

	// Perform any initialisation that’s relative to the containing Activity’s lifecycle.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Listeners and the loading state are set only after the views exist, and every action
		// button starts disabled until an alarm is loaded.
		initButtonListeners();
		initLoadingState();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Network results such as thumbnails, server results and alarm info reach update() only
		// while the fragment is resumed.
		MainController.getNetwork().addObserver(this);
		// Reloading on every resume rebuilds the adapter and refills the stacks, so any stepping
		// through past activations returns to live.
		loadAlarmWithId(m_alarmInfoId);
		trackAlarmInfoList();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MainController.getNetwork().deleteObserver(this);
		// This observer is removed as well, since loadAlarmWithId adds it while waiting for the
		// alarm's server.
		MainController.getConnectionManager().deleteObserver(this);
		if(m_lbm != null) {
			m_lbm.unregisterReceiver(m_infoListChangedHandler);
			m_lbm.unregisterReceiver(m_infoItemChangedHandler);
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	private void initLoadingState() {
		// With both stacks still empty, the two navigation arrows start hidden.
		disableAllButtons();
		updateNavigationButtons();
	}

	private void initUi(View myView) {
		m_gridView = (GridView) myView.findViewById(R.id.alarm_detail_gridview);
		m_textViewAlarmState = (TextView) myView.findViewById(R.id.alarm_detail_textview_alarmstate);
		m_textViewActivationTime = (TextView) myView.findViewById(R.id.alarm_activation_time);
		m_buttonAck = (Button) myView.findViewById(R.id.alarm_detail_button_ack);
		m_buttonAssign = (Button) myView.findViewById(R.id.alarm_detail_button_assign);
		m_buttonPurge = (Button) myView.findViewById(R.id.alarm_detail_button_purge);
		m_buttonNavigateLeft = (ImageButton) myView.findViewById(R.id.alarm_detail_button_navigate_left);
		m_buttonNavigateRight = (ImageButton) myView.findViewById(R.id.alarm_detail_button_navigate_right);
		m_progressBar = (ProgressBar) myView.findViewById(R.id.alarm_detail_loading_hud);
	}

	private void initButtonListeners() {
		m_buttonAck.setOnClickListener(this);
		m_buttonAssign.setOnClickListener(this);
		m_buttonPurge.setOnClickListener(this);
			
		m_buttonNavigateLeft.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// The current time, which is null when live, is saved before the older one is
		    	// popped. Only the label, grid and arrows refresh; the action bar is left alone.
		    	if(m_backwardStack.isEmpty() == false)  {
		    		m_forwardStack.add(m_activationTime);
		    		m_activationTime = m_backwardStack.pop();
		    		updateContentViews(false);
		    	}
		    }
		});

		m_buttonNavigateRight.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Worked example: after one left press from live, the forward stack holds [null].
		    	// A right press then puts t1 back on the backward stack and returns to live. If
		    	// nothing is ahead, the view falls back to live.
		    	if(m_forwardStack.isEmpty() == false)  {
		    		m_backwardStack.add(m_activationTime);
		    		m_activationTime = m_forwardStack.pop();
		    	}
		    	else {
		    		m_activationTime = null;
		    	}
		    	updateContentViews(false);
		    }
		});		
	}

	private void initVariables() {
		// stacks are for navigation
		m_backwardStack = new Stack<DateTime>();
		m_forwardStack = new Stack<DateTime>();
        m_alarmInfoId = getArguments().getString("AlarmId");	
        // Every receiver call below first checks m_lbm for null before using it.
        m_lbm = MainController.getInstance().getLocalBroadcastManager();
        m_systemCatalog = MainController.getSystemCatalog();
	}

	private void loadAlarmWithId(String alarmInfoId) {
        // A null result means the catalog does not hold the alarm yet, so the else branch waits
        // for the server instead.
        m_alarmInfo = MainController.getSystemCatalog().getAlarmFromAlarmIdString(alarmInfoId);
        if(m_alarmInfo != null) {	        	
        	updateVariables();
        	updateContentViews(true);
        	// Tracking starts only after a successful load, because the per-alarm broadcast name
        	// is built from the alarm's gid.
        	trackAlarm();
        	m_progressBar.setVisibility(View.GONE);
        } else {  
        	// wait for the server connection before the alarm can be fetched
           MainController.getConnectionManager().addObserver(this);
        }
	}

	private void trackAlarmInfoList() {
		createInfoListBroadcaster();
		if (m_lbm != null) {
			// The receiver closes this fragment when the alarm is removed from the catalog and
			// loads it when the alarm is added.
			m_lbm.registerReceiver(m_infoListChangedHandler, new IntentFilter(
					"SystemCatalog.AlarmInfoListChanged"));
		}
	}
	
	private void trackAlarm() {

		startTrackingAlarm();

		if (m_lbm != null) {
			// The action name ends with this alarm's base id, so only changes to this alarm reach
			// onNewData.
			String id = m_alarmInfo.getGid().getBaseIdString();
			m_lbm.registerReceiver(m_infoItemChangedHandler, new IntentFilter(
					"SystemCatalog.AlarmInfoChanged." + id));
		}
	}
	
	private void updateVariables() {
    	// Runs on every load and every data update, so navigation always restarts from live and a
    	// new adapter replaces the old one.
    	m_backwardStack.clear();
    	m_forwardStack.clear();
        // Worked example: activations [t1, t2, t3] become the stack [t3, t2, t1]. Pop returns t1
        // first, so the first left press from live shows t1.
        m_backwardStack.addAll(m_alarmInfo.getActivations());
        Collections.reverse(m_backwardStack);
        m_activationTime = null;
        Server server = GidUtilities.getServerFromGid(m_alarmInfo.getGid());
        m_gridViewAdapter = new AlarmGridViewAdapter(m_activity, m_alarmInfo, null, server, AlarmGridViewAdapterType.AlarmDetail, m_currentTimeStamp);
        m_gridView.setAdapter(m_gridViewAdapter);
        
		m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick (final AdapterView<?> parent,
		            final View view, final int position, final long id) {
		        // Each grid item is a camera id string. It is joined with the alarm's server gid,
		        // and the current activation time (null for live) sets the playback point.
		        final String value = (String)parent.getItemAtPosition(position);
		        CameraGid cameraGid = new CameraGid(value, m_alarmInfo.getGid().getServerGid());
		        m_callback.navigateToPlayback(m_alarmInfo.getName(), cameraGid, m_activationTime);
		    }
		});
	}
	
	private void updateContentViews(boolean forceActionsUpdate) {
		
		// Only loads and data updates pass true. Navigation passes false, so button states and the
		// adapter's devices stay as they are.
		if(forceActionsUpdate == true) {
			updateActionButtonsBarWithState(m_alarmInfo);
			AlarmInfoState state = m_alarmInfo.getState();
			if(AlarmInfoState.purged == state) {
				m_gridViewAdapter.clearAssociateDevices();
			}	
		}
		
		m_activity.setTitle(m_alarmInfo.getName());
		updateActivationTimeLabel();
		updateGridView();
		updateNavigationButtons();

	}

	private void updateActivationTimeLabel() {
		
	    if(m_activationTime != null ) {
	    	// Converted to the device's default zone and printed in medium style for the default
	    	// locale; when the time is null, the localized Live text is shown.
	    	DateTime localActivationTime = m_activationTime.toDateTime(DateTimeZone.getDefault());
	    	m_textViewActivationTime.setText(m_localdateFormatter.withLocale(Locale.getDefault()).print(localActivationTime));
	    } else {
	    	m_textViewActivationTime.setText(m_activity.getResources().getString(R.string.Live));
	    }
	}
	
	private void updateGridView() {
		
	    // Each refresh fades the grid in from 30% opacity over 300 ms.
	    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.3F, 1.0F);
	    fadeInAnimation.setDuration(300L);
	    m_gridView.setAnimation(fadeInAnimation);
					    
	    if(m_activationTime != null ) {
	    	m_gridViewAdapter.setTimeStamp(m_dateFormatter.print(m_activationTime));
	    } else {
	    	// A null time stamp tells the adapter to show live content.
	    	m_gridViewAdapter.setTimeStamp(null);
	    }
	}
	
	private void updateNavigationButtons() {
		
		int leftbuttonVisibility = View.VISIBLE;
		int rightButtonVisibility = View.VISIBLE;
				
		// An arrow becomes INVISIBLE rather than GONE when its stack is empty, so the layout keeps
		// its space.
		if(m_backwardStack.isEmpty()) leftbuttonVisibility = View.INVISIBLE;
		if(m_forwardStack.isEmpty()) rightButtonVisibility = View.INVISIBLE;
		m_buttonNavigateLeft.setVisibility(leftbuttonVisibility);
		m_buttonNavigateRight.setVisibility(rightButtonVisibility);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	// State Based Methods
	private void updateActionButtonsBarWithState(AlarmInfo alarm) {
		
		AlarmInfoState state = alarm.getState();
		
		String labelText = "";
		int labelColor;
		int backgroundColor;
		
		Resources res = m_activity.getResources();

		// All three actions start enabled, and each case then turns off the ones its state does
		// not allow.
		m_buttonPurge.setEnabled(true);
		m_buttonAck.setEnabled(true);
		m_buttonAssign.setEnabled(true);

		switch (state) {
		case assigned:
		{
			// If the alarm is assigned to the current user, it gets the self colours and an
			// Unassign label; otherwise it gets the Assign label. Purge is off in both cases.
			boolean assignedToCurrentUser = alarm.getIsAssignedToCurrentUser();
    
			labelText = res.getString(R.string.AlarmAssigned);
			String assignLabelText = "";
    
			if(assignedToCurrentUser == true) {
				backgroundColor = res.getColor(R.color.alarm_state_view_assign_self);
				labelColor = res.getColor(R.color.alarm_state_text_assign_self);
				// Update Assign button Text
				assignLabelText = res.getString(R.string.AlarmUnAssign);
			} else {
				backgroundColor = res.getColor(R.color.alarm_state_view_assign);
				labelColor = res.getColor(R.color.alarm_state_text_assign);
				assignLabelText = res.getString(R.string.AlarmAssign);
			}

			m_buttonAssign.setEnabled(true);
			m_buttonAssign.setText(assignLabelText);
			m_buttonPurge.setEnabled(false);
    
			break;
		}
		case active:
			labelText = res.getString(R.string.AlarmStateActive);
			backgroundColor = res.getColor(R.color.alarm_state_view_active);
			labelColor = res.getColor(R.color.alarm_state_text_active);
			// An active alarm can be acknowledged or assigned but not purged.
			m_buttonPurge.setEnabled(false);
			m_buttonAssign.setText(res.getString(R.string.AlarmAssign));
    
			break;
		// Automatic and manual acknowledgement look the same: ack and assign are turned off, and
		// purge stays on.
		case acknowledgedAutomatic:
			labelText = res.getString(R.string.AlarmAcked);
			backgroundColor = res.getColor(R.color.alarm_state_view_ack);
			labelColor = res.getColor(R.color.alarm_state_text_ack);
			m_buttonAck.setEnabled(false);
			m_buttonAssign.setEnabled(false);
    
			break;
		case acknowledged:
			labelText = res.getString(R.string.AlarmAcked);
			backgroundColor = res.getColor(R.color.alarm_state_view_ack);
			labelColor = res.getColor(R.color.alarm_state_text_ack);
			m_buttonAck.setEnabled(false);
			m_buttonAssign.setEnabled(false);
    
			break;
		// A purged alarm allows no actions at all.
		case purged:
			labelText = res.getString(R.string.AlarmPurged);
			backgroundColor = res.getColor(R.color.alarm_state_view_purged);;
			labelColor = res.getColor(R.color.alarm_state_text_purged);
			m_buttonAssign.setEnabled(false);
			m_buttonPurge.setEnabled(false);
			m_buttonAck.setEnabled(false);
    
			break;
		// Any other state shows an empty label in the assign colours, with every action off.
		default:
	    	labelColor = res.getColor(R.color.alarm_state_text_assign);
	    	    	
	    	backgroundColor = res.getColor(R.color.alarm_state_view_assign);
	    	labelText = "";
			disableAllButtons();
    
			break;
	    }
	    
	    m_textViewAlarmState.setTextColor(labelColor);
	    m_textViewAlarmState.setText(labelText);
	    m_textViewAlarmState.setBackgroundColor(backgroundColor);
	}
	
	/**
	 * The positive slot is labelled Cancel and does nothing, the negative slot grants and the
	 * neutral slot denies; each choice sends an ack.
	 */
	private void handleGrantDenyAlarm(final Server server, final String alarmInfoId) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
		final AlertDialog alertDialog = builder.create();
		
		alertDialog.setTitle(getResources().getString(R.string.GrantAccess));
		alertDialog.setMessage(getResources().getString(R.string.GrantDenyAccessQuery));
    
		// Cancel
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Grant
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Grant), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				updateGrantDenyAlarm(AlarmAckPermission.grant, server, alarmInfoId);
			}
		});
		// Deny
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.Deny), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				updateGrantDenyAlarm(AlarmAckPermission.deny, server, alarmInfoId);
			}
		});
    
		alertDialog.show();
	}
	
	private void updateGrantDenyAlarm(AlarmAckPermission permission, Server server, String alarmInfoId) {
		
		String ackLowerCase = getResources().getString(R.string.AlarmAcknowledgedLowercase);
		// Fills the AlarmNote format with the alarm name and the lowercase acknowledged word, the
		// same header the normal ack path in onClick builds.
		String noteAckHeader = String.format(getResources().getString(R.string.AlarmNote), m_alarmInfo.getName(), ackLowerCase);
    
		AlarmAckInfo ackInfo = new AlarmAckInfo(noteAckHeader, permission);
		AlarmUpdate alarmUpdate = new AlarmUpdate(AlarmUpdateAction.ack, ackInfo);
		MainController.getNetwork().alarmUpdate(server, alarmInfoId,  alarmUpdate);
	}
	
	private void createInfoListBroadcaster() {
		m_infoListChangedHandler = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Removals are checked first: if this alarm is among them, the fragment closes and
				// the added list is ignored.
				if (intent.hasExtra("ItemsRemoved")) {
					ArrayList<Parcelable> infoRemovedParcelables = intent
							.getParcelableArrayListExtra("ItemsRemoved");
					// Each parcelable is cast to AlarmGid, so both lists must hold only AlarmGid
					// items.
					ArrayList<AlarmGid> list = new ArrayList<AlarmGid>(
							infoRemovedParcelables.size());
					for (Parcelable p : infoRemovedParcelables) {
						list.add((AlarmGid) p);
					}

					for (AlarmGid gid : list) {
						if(gid.getBaseIdString().equals(m_alarmInfoId))
						{
							closeFragment();
							return;
						}
					}					
				}
				
				if (intent.hasExtra("ItemsAdded")) {
				    ArrayList<Parcelable> infoAddedParcelables = intent.getParcelableArrayListExtra(
				                  "ItemsAdded");
				    ArrayList<AlarmGid> list = new ArrayList<AlarmGid>(infoAddedParcelables.size());
				    for(Parcelable p : infoAddedParcelables) {
				    	list.add((AlarmGid)p);
				    }
				    
				    for (AlarmGid gid : list) {
						// Matched against the id the fragment was created with, because
						// m_alarmInfo may still be null while waiting.
						if(gid.getBaseIdString().equals(m_alarmInfoId))
						{
							
							m_alarmInfo = m_systemCatalog.getAlarm(gid);
							
							if(m_alarmInfo != null) {
								// Repeats the steps of a successful loadAlarmWithId on the UI
								// thread: rebuild state and views, start per-alarm tracking and
								// hide the loading bar.
								m_activity.runOnUiThread(new Runnable() {
						            @Override
						            public void run() {
						            	updateVariables();
						            	updateContentViews(true);
						            	trackAlarm();
									   	m_progressBar.setVisibility(View.GONE);				        	        
						            }
								});
							}
							
							// Stops at the first match, whether or not the catalog returned the
							// alarm.
							return;
						}
				    }
				}

			}
		};
	}

	private void startTrackingAlarm() {
		// A new receiver is made on every load; the one it replaces is unregistered first, as
		// the alarm can be loaded again before onPause.
		if (m_lbm != null) {
			m_lbm.unregisterReceiver(m_infoItemChangedHandler);
		}
		// Every broadcast for this alarm re-reads it from the catalog through onNewData.
		m_infoItemChangedHandler = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onNewData();
			}
		};
	}

	private void onNewData() {
		
		// An alarm the catalog no longer holds keeps its last known info.
		AlarmInfo alarmInfo = MainController.getSystemCatalog().getAlarm(
				m_alarmInfo.getGid());

		// The update is dropped when there is no activity to run it on.
		if (alarmInfo != null && getActivity() != null) {
			m_alarmInfo = alarmInfo;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {		
					// A data update rebuilds the navigation too, so a past activation being viewed
					// returns to live.
					updateVariables();
	            	updateContentViews(true);
				}
			});
			}
	}
	
	private void closeFragment() {
	    // With an empty fragment back stack, the activity treats this as a back press; otherwise
	    // the top entry is popped.
	    getActivity().runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	if(m_activity.getFragmentManager().getBackStackEntryCount() == 0) {
	        		m_activity.onBackPressed();
	        	}
	        	else
	        	{
	        		m_activity.getFragmentManager().popBackStack();
	        	}
	        }
	    });
	}
		
	@Override
	public void update(Observable observable, Object data) {
		
		if(data instanceof AlarmThumbnailResult) {
			AlarmThumbnailResult result = (AlarmThumbnailResult)data;
			if(result.getData() != null) {
				BitmapDataConvertor conv = new BitmapDataConvertor(m_activity, result);
				// Thumbnail data, when present, is decoded on the shared thread-pool executor
				// rather than on the calling thread.
				conv.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result.getData());
			}
		} else if(data instanceof ServerResult){
			ServerResult serverResult = (ServerResult)data;
			// The server is looked up in the catalog by gid rather than taken as sent, and a
			// result with no server is ignored.
			Server server = serverResult.getServer() == null ? null : m_systemCatalog.getServer(serverResult.getServer().getGid());
			// request the alarm once its server is connected, until it has come
			if(server != null && m_alarmInfo == null) {
				if(Server.ServerStatus_t.connected == server.getStatus()) {
					MainController.getNetwork().alarmGet(server, m_alarmInfoId);
				}
			}
		} else if(data instanceof AlarmInfo) {
			// Once info for this alarm arrives, waiting on the connection manager is no longer
			// needed, so that observer is removed.
			if(m_alarmInfo != null) {
				AlarmInfo alarmInfo = (AlarmInfo)data;
				String alarmId = alarmInfo.getGid().getBaseIdString();
				String key = m_alarmInfo.getGid().getBaseIdString();
				if(alarmId.equals(key)) {
					MainController.getConnectionManager().deleteObserver(this);	  
				}
			}
		}
		
	}

	@Override
	public void onClick(View v) {

		// Shared by all three action buttons, which are enabled only after an alarm is loaded, so
		// m_alarmInfo is set here.
		AlarmGid gid = m_alarmInfo.getGid();
    	String stringGid = gid.getBaseIdString();
    	Server server = GidUtilities.getServerFromGid(gid);
    	// If the alarm's gid yields no server, nothing is sent and the buttons keep their state.
    	if(server == null) {
    		return;
    	}
    	AlarmUpdate alarmUpdate = null;
    	
    	if(v == m_buttonAck) {
    		AlarmAckInfo ackInfo = null;
    		// Grant/deny alarms go through the dialog instead. Types other than normal send an ack
    		// whose ack info is null.
    		if(m_alarmInfo.getType() == AlarmInfoType.grantDeny) {
    			handleGrantDenyAlarm(server, stringGid);
    			return;
    		} else if(m_alarmInfo.getType() == AlarmInfoType.normal) {
    			String ackLowerCase = getResources().getString(R.string.AlarmAcknowledgedLowercase);
    			String noteAckHeader = String.format(getResources().getString(R.string.AlarmNote), m_alarmInfo.getName(), ackLowerCase);

    			ackInfo = new AlarmAckInfo(noteAckHeader, AlarmAckPermission.normal);
    		}
    		alarmUpdate = new AlarmUpdate(AlarmUpdateAction.ack, ackInfo);
            
    	} else if(v == m_buttonAssign) {
			// Assign toggles: an alarm assigned to the current user is unassigned, and any other
			// alarm is assigned.
			if(m_alarmInfo.getState() == AlarmInfoState.assigned && m_alarmInfo.getIsAssignedToCurrentUser() == true) {
				alarmUpdate = new AlarmUpdate(AlarmUpdateAction.unassign, null);
			} else {
				alarmUpdate = new AlarmUpdate(AlarmUpdateAction.assign, null);
			}
    	} else {    		
    		String purgedLowerCase = getResources().getString(R.string.AlarmPurgedLowercase);
			String noteHeader = String.format(getResources().getString(R.string.AlarmNote), m_alarmInfo.getName(), purgedLowerCase);
			AlarmNote alarmNote = new AlarmNote(noteHeader);
			alarmUpdate = new AlarmUpdate(AlarmUpdateAction.purge, alarmNote);
    	}

    	MainController.getNetwork().alarmUpdate(
				server, stringGid,  alarmUpdate);

		// The buttons stay disabled until the next full update rebuilds the action bar.
		disableAllButtons();
	}

	private void disableAllButtons() {
		m_buttonAck.setEnabled(false);
		m_buttonAssign.setEnabled(false);
		m_buttonPurge.setEnabled(false);
	}
}
