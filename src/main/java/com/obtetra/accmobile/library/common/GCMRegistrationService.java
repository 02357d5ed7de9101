package com.obtetra.accmobile.library.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.webservice.GCMRegistrationResult;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps pending register and unregister requests per push host, keyed by base URL. They are
 * retried on the service interval until they succeed or time out. Only unregister requests are
 * saved across restarts.
 */
public class GCMRegistrationService extends TaskService {

	private static final String mk_senderId 							 = "YOUR_FCM_SENDER_ID";
	private static final String mk_serviceName 							 = "GCMRegistrationService";
	private static final int 	k_GCMRegistrationServiceInterval 		 = 15000;
	private static final String mk_GCMRegistrationServicePrefName 		 = "gcm_registration_service_key";
	private static final String mk_unRegisterProvidersKey 				 = "unregister_providers_key";
	
	//this is the timeout for requesting (un)registering the host from GCM. If it takes longer than 12 hours
	//the request will no longer be retried later on.
	private static long k_gcmRequestTimeout								 = 60 * 60 * 12 * 1000;
	
	private BroadcastReceiver 	m_GCMRegistrationCallbackReceiver;
	private IntentFilter  		m_GCMRegistrationIntentFilter;
	
	//GCM provider reference to device token
	private String			m_fcmClientToken;

	//store a queue of tasks that will register device token with
	//and hosts. Will re-attempt if initial registration attempt
	//fails
	//use ConcurrentHashMap to catch any possible concurrent errors
	private Map<String,PushProvider> m_registerProviders;
	/**
	 * Same layout as m_registerProviders, with one entry per host. A newer request for a host
	 * replaces the older one.
	 */
	private Map<String,PushProvider> m_unRegisterProviders;
	
	/**
	 * constructor
	 */
	public GCMRegistrationService(){
		init();
	}
	
	/**
	 * init necessary objects for successfully functioning
	 */
	private void init(){
		// Concurrent maps, so removing an entry while the task iterates does not throw
		// ConcurrentModificationException.
		m_registerProviders 	= new ConcurrentHashMap<String,PushProvider>();
		m_unRegisterProviders 	= new ConcurrentHashMap<String,PushProvider>();
		m_serviceInterval 		= k_GCMRegistrationServiceInterval;
		m_serviceName			= GCMRegistrationService.mk_serviceName;
		// Null means no token yet, and executeServiceTask then requests one.
		m_fcmClientToken			= null;
		m_GCMRegistrationIntentFilter = new IntentFilter("Network.GCMRegistrationResult");
		m_GCMRegistrationCallbackReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle b = intent.getExtras();
				// Results from the network layer arrive by local broadcast under the action
				// filtered above.
				GCMRegistrationResult result = b.getParcelable("gcm_registration_result_key");
				handleRegisterResult(result);				
			}
		};
	}
	
	/**
	 * archive the object
	 */
	public static void saveResources(){
		// Only unregister requests are saved. Register requests are lost on restart.
		JSONObject json = MainController.getGCMRegistrationService().archive();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainController.getInstance().getApplicationContext());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(GCMRegistrationService.mk_GCMRegistrationServicePrefName, json.toString());
		// commit writes synchronously, so the state is stored when this returns.
		prefsEditor.commit();
	}
	
	/**
	 * load the object
	 */
	public static void loadResources(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainController.getInstance().getApplicationContext());
		// With nothing saved, the queues are left as they are.
		String jsonStr = prefs.getString(GCMRegistrationService.mk_GCMRegistrationServicePrefName, null);
		
		if(jsonStr != null){
			try {
				JSONObject json = new JSONObject(jsonStr);
				MainController.getGCMRegistrationService().load(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * archive device tokens that have received un-registration request
	 * @return the archived un-registration requests
	 */
	public JSONObject archive(){
		JSONObject json = new JSONObject();
		try{
			JSONArray unregistrationTasks = new JSONArray();
			for(Map.Entry<String, PushProvider> entry : m_unRegisterProviders.entrySet()){
				unregistrationTasks.put(entry.getValue().archive());
				}
			
			json.put(GCMRegistrationService.mk_unRegisterProvidersKey, unregistrationTasks);
			
		}catch(JSONException e){
			e.printStackTrace();
		}

		return json;
	}
	
	/**
	 * load the archive and re-create un-registration requests
	 * @param json
	 */
	public void load(JSONObject json){
		try {
			JSONArray registrationTasks = json.getJSONArray(mk_unRegisterProvidersKey);

			for(int i = 0; i < registrationTasks.length(); i++){
				JSONObject jsonProvider = registrationTasks.getJSONObject(i);
				// Reloaded requests go through unRegisterProvider, so their start time resets to
				// now and the timeout starts over. Each one also triggers a run.
				unRegisterProvider(new PushProvider(jsonProvider));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * start the task
	 */
	public void startServiceTask(Context context){
		// The receiver is registered before the first run so that replies to it are handled.
		MainController.getInstance().getLocalBroadcastManager().registerReceiver(m_GCMRegistrationCallbackReceiver, m_GCMRegistrationIntentFilter);
		super.startServiceTask();
	}
	
	/**
	 * stop the service
	 */
	public void stopServiceTask(){
		MainController.getInstance().getLocalBroadcastManager().unregisterReceiver(m_GCMRegistrationCallbackReceiver);
		super.stopServiceTask();
	}
	
	/**
	 * just remove requests for push
	 * @param provider
	 */
	public void removeRequestForProvider(PushProvider provider){
		// Invalid providers are ignored. Otherwise any pending request of either kind for this
		// host is dropped.
		if(provider.isValid()){
			m_registerProviders.remove(provider.getBaseUrl());
			m_unRegisterProviders.remove(provider.getBaseUrl());
		}	
	}
	
	/**
	 * queue a request to register the device with the push provider host
	 * @param provider
	 */
	public void registerProvider(PushProvider provider){
		// The start time is reset on every call, so queuing a host again restarts its timeout.
		provider.setInitialRequestTime(System.currentTimeMillis());
		m_registerProviders.put(provider.getBaseUrl(),provider);
		executeServiceTask();
	}
	
	/**
	 * queue a request to un-associate the device from the push provider host
	 * @param provider (un)registration requests
	 */
	public void unRegisterProvider(PushProvider provider){
		provider.setInitialRequestTime(System.currentTimeMillis());
		m_unRegisterProviders.put(provider.getBaseUrl(),provider);
		executeServiceTask();
	}
	
	/**
	 * request the device token if missing, then run the queued (un)registration requests
	 */
	@Override
	public void executeServiceTask(){
		// The token is fetched on another thread, so this run usually starts before it arrives.
		// Nothing is sent until a later run finds the token.
		if(m_fcmClientToken == null){
			requestGCMToken();
		}
		// The task gets the live maps, so it sees requests added or removed after it was created.
		m_currentRunnable = new GCMRegistrationTask(m_registerProviders, m_unRegisterProviders);
		super.executeServiceTask();
	}
	
	/**
	 * request the device token from FCM
	 */
	public void requestGCMToken(){

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Log.i("TaskService_" + m_serviceName, "Attempting to obtain client token from FCM");
				// getToken can return null while no token is ready. The next executeServiceTask
				// call then asks again.
				m_fcmClientToken = FirebaseInstanceId.getInstance().getToken();
				if (m_fcmClientToken != null) {
					Log.i("TaskService_" + m_serviceName, "Successfully obtained client token from FCM");
				} else {
					Log.i("TaskService_" + m_serviceName, "Failed to obtain client token from FCM");
				}
			}
		});
		thread.start();
	}
	
	/**
	 * handle result received by the callback function
	 * @param result
	 */
	private void handleRegisterResult(GCMRegistrationResult result){
        // Success removes the request of the matching kind for that host. A failure keeps it
        // unless it has timed out.
        if(result.getError() == null){
	        if(result.isRegistering()){
	        	Log.d("TaskService_" + m_serviceName, "Push registration task SUCCEEDED, host: " + result.getPushProvider().getBaseUrl());
	        
	        	m_registerProviders.remove(result.getPushProvider().getBaseUrl());
	        	
	        }else{
	        	Log.d("TaskService_" + m_serviceName, "Push unregistration task SUCCEEDED, host: " + result.getPushProvider().getBaseUrl());
	        	
	        	m_unRegisterProviders.remove(result.getPushProvider().getBaseUrl());
	        }
        }else{
        	handlePossibleTimeout(result);
        }
	}
	
	/**
	 * drop the request once it has been pending longer than the timeout,
	 * otherwise keep it queued for another attempt
	 * @param result
	 */
	private void handlePossibleTimeout(GCMRegistrationResult result){
		// Measured from the time the request was queued, with a timeout of 60 * 60 * 12 * 1000 =
		// 43,200,000 ms. A request queued 13 hours ago is dropped on its next failure.
		boolean timeout = (System.currentTimeMillis() - result.getPushProvider().getInitialRequestTime()) > k_gcmRequestTimeout;
        if(timeout){
			if(result.isRegistering()){
				Log.d("TaskService_" + m_serviceName, "Request timeout, removing registration task in queue, host: " + result.getPushProvider().getBaseUrl());
				m_registerProviders.remove(result.getPushProvider().getBaseUrl());
			}else{
				Log.d("TaskService_" + m_serviceName, "Request timeout, removing unregistration task in queue, host: " + result.getPushProvider().getBaseUrl());
				m_unRegisterProviders.remove(result.getPushProvider().getBaseUrl());
			}
	        
        }else{
			// Not timed out, so the entry stays queued and the next run sends it again.
			if(result.isRegistering()){
				Log.d("TaskService_" + m_serviceName, "Failed to register, host: " + result.getPushProvider().getBaseUrl());
			}else{
				Log.d("TaskService_" + m_serviceName, "Failed to unregister, host: " + result.getPushProvider().getBaseUrl());
			}
        }
	}
	
	/**
	 * the device token will be (un)registered with the host providers queued
	 */
	public class GCMRegistrationTask implements Runnable{
		private Map<String,PushProvider> m_registerProviders;
		private Map<String,PushProvider> m_unRegisterProviders;
		
		public GCMRegistrationTask(Map<String,PushProvider> registerTasks, Map<String,PushProvider> unRegisterTasks){
			m_registerProviders = registerTasks;
			m_unRegisterProviders = unRegisterTasks;
		}
		
		
		
		public void run() {
			// Without a token nothing is sent and both queues are left unchanged.
			if(m_fcmClientToken != null){
				
				
				if(m_registerProviders.size() > 0){
					for(Map.Entry<String, PushProvider> entry : m_registerProviders.entrySet()){
						PushProvider provider = entry.getValue();
						MainController.getNetwork().registerPushDevice(provider, m_fcmClientToken);
						Log.d("TaskService_" + m_serviceName, "Attempting to register push with host: " + provider.getBaseUrl());
					}
				}
				
				if(m_unRegisterProviders.size() > 0){
					for(Map.Entry<String, PushProvider> entry : m_unRegisterProviders.entrySet()){
						PushProvider provider = entry.getValue();
						MainController.getNetwork().unRegisterPushDevice(provider, m_fcmClientToken);
						Log.d("TaskService_" + m_serviceName, "Attempting to unregister push with host: " + provider.getBaseUrl());
					}
				}

		
			}

		}
		
	}
}
