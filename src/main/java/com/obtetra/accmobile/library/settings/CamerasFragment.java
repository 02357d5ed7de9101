/*
 * Shows the cameras of the server chosen in settings as a list, and keeps that list in step with
 * catalog change broadcasts while the fragment is resumed. onCreate picks up the settings server
 * and builds a receiver and a filter whose action ends with that server's base id, and
 * onCreateView installs the adapter. onResume rebuilds the rows from the system catalog and
 * registers the receiver; onPause unregisters it and empties both the adapter and the gid-to-row
 * map, so rows exist only between those two calls. Tapping a row hands the camera to the live
 * video screen, and the first button moves on to the server resources screen.
 */
package com.obtetra.accmobile.library.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.SystemCatalog;
import com.obtetra.accmobile.library.data.gids.CameraGid;
import com.obtetra.accmobile.library.video.LiveVideoActivity;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CamerasFragment extends BaseListFragment 
{
	//==========================================================================
	// Fields
	//==========================================================================
	private static final String mk_tag = "CameraFragment";
	
	/**
	 * Set once in onCreate. A null value means no settings server was found, and onResume then
	 * returns at once.
	 */
	private Server m_server;
	/**
	 * Created in onCreateView, so it is only usable once the view exists.
	 */
	private BaseListAdapter m_cameraAdapter;
	/**
	 * Maps each camera gid to its row so that a removal broadcast can find the row to take out of
	 * the adapter. It is filled and cleared together with the adapter and must hold the same
	 * items.
	 */
	private Map<CameraGid, CameraListItem> m_cameraListItems;
	
	/**
	 * Built only in onCreate's path with a server, together with the filter below.
	 */
	private BroadcastReceiver m_cameraListReceiver;
	private IntentFilter m_cameraListFilter;
	
	//==========================================================================
	// Constructors/Finalizers
	//==========================================================================
	@Override
	public void finalize()
	{
		// Unregisters the receiver again when the object is collected; onPause already does this
		// on every pause.
		LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
        if (localBroadcastManager != null)
        {
        	localBroadcastManager.unregisterReceiver(m_cameraListReceiver);
        }
        
		try 
		{
			// super.finalize is declared to throw Throwable, so it is caught and printed and this
			// override never throws.
			super.finalize();
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
	
	//==========================================================================
	// Methods
	//==========================================================================
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Made first, so that onPause can clear it when there is no settings server.
        m_cameraListItems = new HashMap<CameraGid, CameraListItem>();
        
       	m_server = MainController.getInstance().getSettingsServer();
       	
        // If we don't have a settings server then go back to the main activity
        if (m_server == null)
        {
        	// Returns before the receiver and filter are created, so nothing else in onCreate runs
        	// without a settings server.
        	m_callback.launchDefaultActivity();
        	// Turns off popping back to the previous activity, because the default activity has
        	// just been launched instead.
        	setShouldPopbackToPreviousActivity(false);
        	return;
        }
        // Uses the server's name as the header.
        setHeaderText(m_server.getName());
        
        // BroadcastReceiver for receiving notifications that the camera info list has been updated
        m_cameraListReceiver = new BroadcastReceiver()
        {
			@Override
			public void onReceive(Context context, Intent intent) 
			{	
				// Received notification that the camera info list has changed
				ArrayList<CameraGid> itemsAdded = null;
				ArrayList<CameraGid> itemsRemoved = null;
				
				// Pull out the lists of items that have changed
				if (intent.hasExtra("ItemsAdded") == true)
				{
					ArrayList<CameraGid> addedGids = intent.getParcelableArrayListExtra("ItemsAdded");
					
					Log.d(mk_tag, "Received info list changed. added=" + addedGids.size());
					
					// Copies the extra's list into a new list before handing it on.
					itemsAdded = new ArrayList<CameraGid>(addedGids);
				}
				
				if (intent.hasExtra("ItemsRemoved") == true)
				{
					ArrayList<CameraGid> removedGids = intent.getParcelableArrayListExtra("ItemsRemoved");
					
					Log.d(mk_tag, "Received info list changed. removed=" + removedGids.size());
					
					itemsRemoved = new ArrayList<CameraGid>(removedGids);
				}
				
				// Either list stays null when its extra is absent, and processListChanged skips a
				// null list.
				processListChanged(itemsAdded, itemsRemoved);
			}
        };
        // The action is per server. For a base id string "S1", the filter matches only
        // "SystemCatalog.CameraInfoListChanged.S1", so changes on other servers are ignored.
        String infoCameraList = "SystemCatalog.CameraInfoListChanged." + m_server.getGid().getBaseIdString();
        m_cameraListFilter = new IntentFilter(infoCameraList);	
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Call the super's onCreateView so that we inherit the correct formatting
		View view = super.onCreateView(inflater, container, savedInstanceState);

		Activity activity = getActivity();
		
		// Set the list adapter
		m_cameraAdapter = new BaseListAdapter(activity, null);
		
		// Set the thumbnail size
		m_cameraAdapter.setThumbnailDimensions(activity.getResources().getDimension(R.dimen.camera_thumbnail_width), activity.getResources().getDimension(R.dimen.camera_thumbnail_height));
		
		setListAdapter(m_cameraAdapter);
		
		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);
    	
        setButton1Text(R.string.ServerResources);
    }

	@Override
	public void onResume()
	{
		super.onResume();
		
		// A null server means onCreate has already launched the default activity.
		if (m_server == null)
		{
			return;
		}
		
		// If we're not connected then go back
		if (m_server.getStatus() != Server.ServerStatus_t.connected)
		{
    		m_callback.goBackToMainSetting();
    		return;
		}
		
		// Clearing first keeps a resume from stacking a second copy of each row.
		m_cameraAdapter.clear();
		Activity activity = getActivity();
		
		Collection<Camera> cameras = MainController.getSystemCatalog().getCamerasForServer(m_server.getGid());
		
		for (Camera camera : cameras)
		{
			Log.d(mk_tag, "Added " + camera.getName() + " to list");
			
			CameraListItem item = new CameraListItem(activity, camera);
			m_cameraAdapter.add(item);
			
			m_cameraListItems.put(camera.getGid(), item);
		}
		
		LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
        if (localBroadcastManager != null)
        {
        	// The receiver is registered only after the initial rows are built, so each change
        	// broadcast is applied to the full list.
        	localBroadcastManager.registerReceiver(m_cameraListReceiver, m_cameraListFilter);
        }
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
        if (localBroadcastManager != null)
        {
        	localBroadcastManager.unregisterReceiver(m_cameraListReceiver);
        }
        
        // Rows are dropped on pause and rebuilt from the catalog on resume, so changes missed
        // while paused are still reflected.
        m_cameraAdapter.clear();
		m_cameraListItems.clear();
	}
	
	/**
	 * Each added gid is looked up in the catalog, and a gid with no camera is skipped. A removed
	 * gid is only acted on if it has a row in the map. Example: added [A, B] where B has no
	 * catalog entry, and removed [C] with no row, results in only A's row being appended.
	 */
	private void processListChanged(ArrayList<CameraGid> added, ArrayList<CameraGid> removed)
	{
		Activity activity = getActivity();
		SystemCatalog sysCatalog = MainController.getSystemCatalog();
		
		if (added != null)
		{
			for (CameraGid gid : added)
			{
				Camera camera = sysCatalog.getCamera(gid);
				if (camera == null)
				{
					continue;
				}
				
				Log.d(mk_tag, "Added +" + camera.getName() + " to list");
				CameraListItem item = new CameraListItem(activity, camera);
				m_cameraAdapter.add(item);
				
				m_cameraListItems.put(camera.getGid(), item);
			}
		}
		
		if (removed != null)
		{
			for (CameraGid gid : removed)
			{
				if (m_cameraListItems.containsKey(gid) == true)
				{
					CameraListItem item = m_cameraListItems.get(gid);
					
					m_cameraAdapter.remove(item);
					m_cameraListItems.remove(gid);
				}
			}
		}
	}
	
	//==========================================================================
	// Event Handlers
	//==========================================================================
	@Override
	public void onListItemClick (ListView l, View v, int position, long id)
	{
		// The position indexes the adapter, which holds the rows in insertion order.
		CameraListItem item = (CameraListItem)m_cameraAdapter.getItem(position);
		if (item != null)
		{
			Camera camera = MainController.getSystemCatalog().getCamera((CameraGid)item.getGid());
			if (camera != null)
			{
				// When a live video instance exists, the camera is placed into an empty viewport
				// on it before that activity is brought forward.
				if (LiveVideoActivity.activity != null)
				{
					LiveVideoActivity.activity.addCameraToEmptyViewport(camera);
				}
				
				Intent intent = new Intent(getActivity(),LiveVideoActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing LiveVideoActivity in the task.
				// Activities above it are finished, and it gets onNewIntent instead of a new
				// instance being created.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onButton1Click(View v)
	{
		// Goes to the server resources screen without popping back to the previous activity.
		navigateToFragment(ACCPreferenceFragmentType.ServerResources);
		setShouldPopbackToPreviousActivity(false);
	}
}
