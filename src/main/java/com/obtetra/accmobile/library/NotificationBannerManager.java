package com.obtetra.accmobile.library;

import com.obtetra.accmobile.library.data.gids.Gid;
import com.obtetra.accmobile.library.webservice.AlarmInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton that feeds alarms to the registered banner one at a time. The notification queue holds
 * waiting alarms with duplicate Gids dropped. The processing queue holds at most the alarm
 * currently on screen and serves as the busy flag.
 */
public class NotificationBannerManager {
	
	/** 
	 * this class manages the notification queue and process notifications
	 	
	 *	there are two data queues:
	 * 	A processing queue
	 * 	A notification queue. 	 			
 	 */
	
	// Singleton instance and its related fields
	private static NotificationBannerManager instance;
	
	// Manager related fields	 
	private boolean m_bIsPausing = false;	
	// * Notification Queue Related Fields			
	private static final int k_queueCapacity = 50;	
	/**
	 * Insertion order makes the first entry the oldest waiting alarm. 50 is only the initial
	 * capacity; the map is not bounded.
	 */
	private Map<Gid, Object> m_notificationQueue = Collections.synchronizedMap(new LinkedHashMap<Gid, Object>(k_queueCapacity));
	
	// * Processing Queue Related Fields
	private final Queue<AlarmInfo> m_processingQueue = new LinkedBlockingQueue<AlarmInfo>();
	private NotificationBanner m_notificationBanner;
	
	private NotificationBannerManager(){}

	public static synchronized NotificationBannerManager getInstance() {
		return (instance == null) ? instance = new NotificationBannerManager() : instance;
	}
	
	public void registerNotificationBanner(NotificationBanner notificationBanner) {
		m_notificationBanner = notificationBanner;
		m_notificationBanner.setCurrentDisplayBanner(true);
		// Starts dispatching only if no alarm is already being shown.
		if(isProcessingQueueEmpty()) {
			triggerAnimationDispatcher();
		}
	}
	
	/**
	 * Clears the busy flag so a later banner can dispatch. Queued alarms are kept.
	 */
	public void unRegisterNotificationBanner(){
		// Under the dispatcher's lock, so the banner does not go away while it is dispatching.
		synchronized(m_notificationQueue){
			removeNotificationFromProcessingQueue();	
			m_notificationBanner.setCurrentDisplayBanner(false);
			m_notificationBanner.resetNotificationBanner();
			m_notificationBanner = null;
		}
	}
		
	/**
	 * Puts the AlarmInfo into the notification queue unless one with the same Gid is already queued,
	 * and triggers the animation dispatcher if it is the only notification. 
	 */
	public void addNotification(AlarmInfo alarmInfo) {  	
		synchronized(m_notificationQueue){			
			if(!m_notificationQueue.containsKey(alarmInfo.getGid())) {
				// Dispatch is triggered only on the empty-to-one transition. Otherwise the banner
				// pulls the next alarm when the current one finishes.
				if(isNotificationQueueEmpty()) {				
					m_notificationQueue.put(alarmInfo.getGid(), alarmInfo);				
					triggerAnimationDispatcher();
				}
				else {				
					m_notificationQueue.put(alarmInfo.getGid(), alarmInfo);
				}									
			}
		}		
	}
	
	/**
	 * The method takes the AlarmInfo from the notification queue head,
	 * puts it into the processing queue and displays it.
	 */
	public void triggerAnimationDispatcher() {	
		// With no banner registered, alarms stay queued until a banner registers or resume() is
		// called.
		if(m_notificationBanner != null) {				
			synchronized(m_notificationQueue){			
				if(m_notificationQueue.isEmpty()){
					return;
				}

				// Nothing new is taken while an alarm is on screen or the manager is paused.
				// The banner is checked again under the lock that unregistering takes.
				if(m_processingQueue.isEmpty() && !m_bIsPausing && m_notificationBanner != null){
					final Iterator<Map.Entry<Gid, Object>> iterator = m_notificationQueue.entrySet().iterator();
					final AlarmInfo alarmInfo = (AlarmInfo) iterator.next().getValue();
					// Removed from the map before display, so a new alarm with the same Gid can be
					// queued again while this one is showing.
					iterator.remove();
					m_processingQueue.add(alarmInfo);
					displayNotificationOnScreen(alarmInfo);        		    					
				}
			}		
		}
	}
	
	/**
	 * Pushes an AlarmInfo to the NotificationBanner object
	 */
	public void displayNotificationOnScreen(AlarmInfo alarmInfo) {			
		m_notificationBanner.pushNotificationToScreen(alarmInfo);    	
	}
	
	public void clearNotificationQueue() {
		synchronized(m_notificationQueue) {
			m_notificationQueue.clear();	
		}		
	}		
	
	/**
	 * This method clears the processing queue
	 */
	public void removeNotificationFromProcessingQueue(){
		m_processingQueue.clear();
	}
	
	public boolean isNotificationQueueEmpty(){
		synchronized(m_notificationQueue){
			return m_notificationQueue.isEmpty();
		}
	}
	
	public boolean isProcessingQueueEmpty(){
		return m_processingQueue.isEmpty();
	}
	
	/*
	 *  While paused, the dispatcher takes no new notification from the queue;
	 *  resuming dispatches again if a banner is registered.
	 */			
	
	public void pause() {    		
		// Only stops new dispatches. An alarm already on screen keeps running.
		m_bIsPausing = true;    			
	}    
	
	public void resume() {    			
		m_bIsPausing = false;    			
		if(m_notificationBanner != null) {     				
			triggerAnimationDispatcher();     			
		}    	
	}
}
