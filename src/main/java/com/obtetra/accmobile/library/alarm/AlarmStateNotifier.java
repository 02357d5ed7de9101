package com.obtetra.accmobile.library.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obtetra.accmobile.library.ACCApplication;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.NotificationBannerManager;
import com.obtetra.accmobile.library.data.SystemCatalog;
import com.obtetra.accmobile.library.data.gids.AlarmGid;
import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.data.gids.GidUtilities;
import com.obtetra.accmobile.library.webservice.AlarmInfo;
import com.obtetra.accmobile.library.webservice.AlarmInfoState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * This class tracks alarm state information for alarms.  It will send out a notification
 * any time an alarm transitions to an active state.
 */
public class AlarmStateNotifier
{
    /**
	 * Logging tag
	 */
	private final static String mk_tag = "AlarmStateNotifier";
	
	/**
	 * Broadcast notification that is sent when one or more alarms transition to an
	 * active state.
	 */
	public static String k_alarmTriggerNotifierAlarmTriggered = "AlarmTriggerNotifier.AlarmTriggered";
	
	/**
	 * Broadcast notification that is sent when the number of active alarms changes.
	 */
	public static String k_alarmTriggerNotifierActiveCount = "AlarmTriggerNotifier.ActiveCount";

	/**
	 * The payload for the k_alarmTriggerNotifierAlarmTriggered notification is
	 * the alarm gid that has been triggered that this key maps to.
	 */
	public static String k_alarmTriggerNotifierAlarmTriggeredPayload = "TriggeredAlarm";
	
	/**
	 * The payload for the k_alarmTriggerNotifierActiveCount notification is the 
	 * number of active alarm in the system that the notification has value for this key. 
	 */
	public static String k_alarmTriggerNotifierActiveCountPayload = "ActiveCount";
	
	/**
	 * A map containing the various info changed notification names.  Any time a notification
	 * is received for an alarm in this map then we can assume that it is one that we are
	 * tracking.
	 */
	private Hashtable<String, BroadcastReceiver> m_infoChangedMap 			= new Hashtable<String, BroadcastReceiver>();
	
	/**
	 * A map that tracks all of the alarms that we are currently tracking the state
	 * of.
	 */
	private Hashtable<Gid, AlarmInfo> m_alarmMap 			= new Hashtable<Gid, AlarmInfo>();

	/**
	 * A map that tracks all of the active alarms that are in the system
	 */
	private HashSet<Gid> m_activeAlarms						= new HashSet<Gid>();
		
	/**
	 * Catalog used to pull up information about alarms.  Used for resolving gids.
	 */
	private SystemCatalog m_catalog = MainController.getSystemCatalog();
	
	/**
	 * Used to send notifications when alarms become active.
	 */
	private LocalBroadcastManager m_lbm = MainController.getInstance().getLocalBroadcastManager();
	
	/**
	 * Broadcast receiver used with m_lbm to receive system catalog info
	 * list change notifications.
	 */
	private BroadcastReceiver  m_infoListChangedHandler;
	
	/**
	 * Constructor.
	 * 
	 * This will hook up the broadcast manager and create any broadcast handlers for change
	 * notifications.
	 */
	public AlarmStateNotifier() {
		// Alarms already in the catalog are tracked before the list-change receiver is created and
		// registered, so that receiver only has to handle later additions and removals.
		loadAlarms();
		createInfoListBroadcaster();
		// Listen for alarms being added to or removed from the catalog
		if (m_lbm != null) {
			m_lbm.registerReceiver(m_infoListChangedHandler, new IntentFilter("SystemCatalog.AlarmInfoListChanged"));
		}
	}

	@Override
	public void finalize() {

		// Stop listening for alarm list changes
		m_lbm.unregisterReceiver(m_infoListChangedHandler);

		// Remove all of the registrations from the broadcast manager
		// from the info changed broadcasts

		for (BroadcastReceiver rcvr : m_infoChangedMap.values()) {
			m_lbm.unregisterReceiver(rcvr);
		}
		
		m_infoChangedMap.clear();
	}

	/**
	 * Whether an alarm is active in the system.
	 */
	public boolean hasActiveAlarm() {
		// True while at least one tracked alarm is in the active or assigned state.
		return !m_activeAlarms.isEmpty();
	}

	/**
	 * Close any resources used by this object.  After this is closed no notifications
	 * will be sent.
	 */
	public void close() 
	{
		// Explicit close and finalization both go through the same unregistering path.
		finalize();
	}
	
	/**
	 * Whether an alarm with the given gid is an active state.
	 */
	public boolean isAlarmActive(AlarmGid gid)
	{
		// Reads the current catalog record, not m_alarmMap. Both active and assigned count as
		// active, and a gid missing from the catalog counts as inactive.
		AlarmInfo info = m_catalog.getAlarm(gid);
		
		if (info == null)
			return false;
		else
			return ((info.getState() == AlarmInfoState.active) || 
					(info.getState() == AlarmInfoState.assigned));
	}

	/**
	 * This function starts tracking every alarm currently in the catalog.
	 */
	private void loadAlarms()
	{
		// This is compared after the loop. A change sends one more count notification, on top of
		// any sent per alarm by startTrackingAlarm.
		int prevCount = m_activeAlarms.size();

		for (AlarmInfo info : m_catalog.getAlarms()) {
			startTrackingAlarm(info);
		}
		
		if (prevCount != m_activeAlarms.size()) {
			sendActiveCountNotification();
		}
	}
	
	/**
	 * This sets up the broadcast receiver that will be used to listen for when
	 * any new records are added or removed.
	 */
	private void createInfoListBroadcaster()
	{
		m_infoListChangedHandler = new BroadcastReceiver() { 

		    @Override
		    public void onReceive(Context context, Intent intent) 
		    {
				// Taken before both branches, so additions and removals in one intent share a
				// single count notification.
				int prevCnt = m_activeAlarms.size();
		    	if (intent.hasExtra("ItemsAdded")) {
		    		// We have change group items added
		    		ArrayList<AlarmGid> tmpList = intent.getParcelableArrayListExtra("ItemsAdded");
			    	
			    	Log.d(mk_tag, "Received info list changed. added=" + tmpList.size());
			    	ArrayList<AlarmGid> alarms = new ArrayList<AlarmGid>(tmpList);
			    	
			    	for (AlarmGid agid : alarms) {
			    		AlarmInfo info = m_catalog.getAlarm(agid);
			    	
			    		// Gids the catalog can no longer resolve are skipped and stay untracked.
			    		if (info == null) {
			    			continue;
			    		}
			    		
			    		// isNew is false for gids already in m_alarmMap, so re-adding one sends no
			    		// trigger notification.
			    		startTrackingAlarm(info);
			    	}
		    	}
		    	
		    	
		    	if (intent.hasExtra("ItemsRemoved")) {
		    		ArrayList<AlarmGid> tmpList = intent.getParcelableArrayListExtra("ItemsRemoved");
			    	Log.d(mk_tag, "Received info list changed. removed=" + tmpList.size());
			    	
			    	ArrayList<AlarmGid> alarms = new ArrayList<AlarmGid>(tmpList);
			    	
			    	for (AlarmGid agid : alarms) {
			    		// The alarm leaves both state collections before its per-alarm receiver is
			    		// unregistered.
			    		m_alarmMap.remove(agid);
			    		m_activeAlarms.remove(agid);
			    		
			    		// This must match the name format used when registering in
			    		// startTrackingAlarm, or the receiver is not found.
			    		String infoChangedName = "SystemCatalog.AlarmInfoChanged." + agid.getBaseIdString();
			    		BroadcastReceiver infoChanged = m_infoChangedMap.get(infoChangedName);
			    		m_lbm.unregisterReceiver(infoChanged);

			    		m_infoChangedMap.remove(infoChangedName);
			    	}
		    	}
		    	
		    	if (prevCnt != m_activeAlarms.size()) {
			    	sendActiveCountNotification();
				}
			}
		};

	}
	
	/**
	 * Starts tracking an alarm.  This will register an event handler if any changes are
	 * received to this alarm.
	 * If info is null then this method will do nothing.
	 */
	private void startTrackingAlarm(final AlarmInfo info)
	{
		if (info == null) {
			return;
		}
		
		final AlarmGid agid = info.getGid();
		// This is checked before the put below. Otherwise every alarm would look already tracked
		// and no trigger would fire for it.
		final boolean isNew = !m_alarmMap.containsKey(info.getGid());
		
		m_alarmMap.put(agid, info);
		Log.d(mk_tag, "Starting to track alarm " + info.getName());
		
		// Create a notification that will be posted when the alarm info is changed.
		String infoChangedName = "SystemCatalog.AlarmInfoChanged." + agid.getBaseIdString();

		BroadcastReceiver rcvr = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
		    	int prevCnt = m_activeAlarms.size();
				AlarmGid changedGid = intent.getParcelableExtra("ItemChanged");
				
				// An intent without an ItemChanged extra is ignored, and no count notification is
				// sent.
				if (changedGid == null) {
					return;
				}

				AlarmInfo newInfo = m_catalog.getAlarm(changedGid);
				// oldInfo is the last state this object saw. It is read before m_alarmMap is
				// updated below, so the transition can be compared.
				AlarmInfo oldInfo = m_alarmMap.get(changedGid);
				
				// Updates apply only to gids whose server resolves. Otherwise the stored info and
				// the active set are left unchanged.
				if ((newInfo != null) && (GidUtilities.getServerFromGid(changedGid) != null)) 
				{
					if ((newInfo.getState() == AlarmInfoState.active) || (newInfo.getState() == AlarmInfoState.assigned))
					{
						
						m_activeAlarms.add(newInfo.getGid());
					}
					else
					{
						m_activeAlarms.remove(newInfo.getGid());
					}
						
					
					// An alarm with no previous record that is already active or assigned counts
					// as a first trigger.
					if ((oldInfo == null) && ((newInfo.getState() == AlarmInfoState.active) || (newInfo.getState() == AlarmInfoState.assigned))) {
						// This is a new alarm and it is in the triggered state.  Send out a notification
						sendTriggerNotification(newInfo);
					} else if (oldInfo != null) {
						// Moving between active and assigned is treated as the same trigger, so it
						// raises no new notification even if the state-change time moves.
						boolean isGoingFromActiveOrAssignedState = 
								(oldInfo.getState() == AlarmInfoState.active && newInfo.getState() == AlarmInfoState.assigned) || 
										(oldInfo.getState() == AlarmInfoState.assigned && newInfo.getState() == AlarmInfoState.active);
						boolean isTriggerActiveState = (newInfo.getState() == AlarmInfoState.assigned || 
								newInfo.getState() == AlarmInfoState.active);
								
						// Check to see if the time of the state changed.  If it has then we should send a
						// notification because the alarm has been retriggered.
						// Check to see that we are not transitioning from an active to assigned state or vice-versa
						if (!oldInfo.getTimeOfLastStateChange().equals(newInfo.getTimeOfLastStateChange()) &&
							isTriggerActiveState && !isGoingFromActiveOrAssignedState) {
							sendTriggerNotification(newInfo);
						}
					}
	
					// Stored after the comparison, so the next change is compared against this
					// one.
					m_alarmMap.put(changedGid, newInfo);
				}
				
		    	if (prevCnt != m_activeAlarms.size()) {
			    	sendActiveCountNotification();
				}
			}
			
		};
		
		// A receiver left from tracking this alarm before is unregistered, so only one handles it.
		m_lbm.unregisterReceiver(m_infoChangedMap.put(infoChangedName, rcvr));
		// This is registered before the initial active check, so changes that arrive afterwards
		// are handled by the receiver.
		m_lbm.registerReceiver(rcvr, new IntentFilter(infoChangedName));

		// If this is a new alarm and it is currently active then we need to fire the
		// trigger notification
		boolean isActive = isAlarmActive(agid);
		// Only a newly tracked alarm that is active joins the active set here. It sends both the
		// count and the trigger notifications, and a re-tracked alarm sends neither.
		if (isNew && isActive) {

			if (isActive) {
				m_activeAlarms.add(info.getGid());
			}

			sendActiveCountNotification();
			sendTriggerNotification(info);
		}
	}
	
	/**
	 * Sends out a notification that includes the count of active alarms in the system.
	 */
	private void sendActiveCountNotification() {
		Log.d(mk_tag, "Sending out active count notification ActiveCnt:" + m_activeAlarms.size());
		Intent active_notification = new Intent(k_alarmTriggerNotifierActiveCount);
		// The payload is the int size of m_activeAlarms at send time.
		active_notification.putExtra(k_alarmTriggerNotifierActiveCountPayload, m_activeAlarms.size());
		m_lbm.sendBroadcast(active_notification);
	}
	
	/**
	 * Sends out a notification that this alarm has just been triggered.
	 */
	private void sendTriggerNotification(AlarmInfo info) 
	{
		if (info == null) {
			return;
		}
		
		// Alarms whose gid resolves to no server are never announced.
		if (GidUtilities.getServerFromGid(info.getGid()) == null) {
			return;
		}
		
		Log.d(mk_tag, "Sending out activation notification for:" + info.getName());
		
		AlarmGid agid = info.getGid();

		// The action name is suffixed with the alarm's base id, so receivers must register once
		// per alarm under that full name.
		String triggerAlarmSpecific = k_alarmTriggerNotifierAlarmTriggered + "." + agid.getBaseIdString();
		
		// Create the notification
		Intent notification = new Intent(triggerAlarmSpecific);
		notification.putExtra(k_alarmTriggerNotifierAlarmTriggeredPayload, agid);

		m_lbm.sendBroadcast(notification);
	
		if (ACCApplication.isApplicationInForeground()) {
			// Only send out a notification banner if the application is in the foreground.
			NotificationBannerManager.getInstance().addNotification(info);
		}
	}
	
}
