/*
 * Shows a two-row list for the server held as the settings server in MainController: one row with
 * that server's camera count and one with its saved-view count, both read from the system catalog.
 * onCreate fetches the server and builds intent filters keyed on its gid, onResume rebuilds the
 * rows and registers local broadcast receivers, and onPause unregisters them. Each broadcast
 * refreshes only the matching row's title. Tapping a row stores the server back as the settings
 * server and opens the cameras or saved-views page, or the edit-server page when the server is not
 * connected.
 */
package com.obtetra.accmobile.library.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Server;

public class ServerResourcesFragment extends BaseListFragment
{
    /**
     * Tells updateResourceCount which row to refresh; each receiver passes its own value.
     */
    enum ServerPrefType
    {
        Cameras,
        SavedViews
    }

    /**
     * Receivers and filters are created in onCreate and stay null when no settings server exists.
     */
    private BroadcastReceiver m_cameraListReceiver;
    private BroadcastReceiver m_savedViewListReceiver;
    private IntentFilter m_cameraIntentFilter;
    private IntentFilter m_savedViewIntentFilter;
    
    private BaseListAdapter m_resAdapter;
    /**
     * Row references are kept so onListItemClick can tell the rows apart by identity and
     * updateResourceCount can retitle them in place.
     */
    private BaseListItem m_cameraItem;
    private BaseListItem m_savedViewItem;
    private Server m_server;    
    
    /**
     * Unregisters both receivers again when the object is collected, in addition to onPause; a
     * Throwable from super.finalize is only printed.
     */
    @Override
    public void finalize()
    {
        LocalBroadcastManager bcm = MainController.getInstance().getLocalBroadcastManager();
        if(bcm != null) 
        {
            bcm.unregisterReceiver(m_cameraListReceiver);
            bcm.unregisterReceiver(m_savedViewListReceiver);
        }

        try {
            super.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_server = MainController.getInstance().getSettingsServer();
        // Without a settings server there is nothing to show, so the default activity is launched
        // and the rest of setup is skipped, leaving m_server, the filters and the receivers null;
        // onResume checks for this.
        if (m_server == null)
        {
            m_callback.launchDefaultActivity();
            return;
        }
        setHeaderText(m_server.getName());
        
        String gidStr = m_server.getGid().getBaseIdString();
        // Action names end with the server's gid base string, so only catalog changes for this
        // server trigger a refresh; for a gid string "abc" the camera action is
        // "SystemCatalog.CameraInfoListChanged.abc".
        m_cameraIntentFilter = new IntentFilter("SystemCatalog.CameraInfoListChanged." + gidStr);
        m_savedViewIntentFilter = new IntentFilter("SystemCatalog.SavedViewInfoListChanged." + gidStr);
        
        // Code to run when camera catalog changes
        m_cameraListReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateResourceCount(ServerPrefType.Cameras);                
            }
        };
        
        // Code to run when saved view catalog changes
        m_savedViewListReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                updateResourceCount(ServerPrefType.SavedViews);
            }
        };
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter starts empty; onResume fills it.
        m_resAdapter = new BaseListAdapter(getActivity(), null);
        setListAdapter(m_resAdapter);
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setButton1Text(R.string.Servers);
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
        
        // A server that is not connected has no resources to list here.
        if (m_server.getStatus() != Server.ServerStatus_t.connected)
        {
            // server is no longer connected so navigate back to main settings page
            m_callback.goBackToMainSetting();
            
            return;
        }
        
        // clear adapter
        m_resAdapter.clear();

        Activity activity = getActivity();
        // Counts are read fresh on every resume because catalog changes made while paused arrive
        // with no receiver registered.
        int numCameras = MainController.getSystemCatalog().getCamerasForServer(m_server.getGid()).size();

        m_cameraItem = new BaseListItem(activity);
        // The count fills the placeholder in the format string; with 5 cameras the title shows 5.
        m_cameraItem.setTitle(String.format(getResources().getString(R.string.ServerStatusConnectedCameras), numCameras));
        m_cameraItem.setIcon(getResources().getDrawable(R.drawable.cameras));
        m_resAdapter.add(m_cameraItem);
         
        int numSavedViews = MainController.getSystemCatalog().getSavedViewsForServer(m_server.getGid()).size();
        
        m_savedViewItem = new BaseListItem(activity);
        m_savedViewItem.setTitle(String.format(getResources().getString(R.string.ServerStatusConnectedSavedViews), numSavedViews));
        m_savedViewItem.setIcon(getResources().getDrawable(R.drawable.saved_views));
        m_resAdapter.add(m_savedViewItem);
        
        // Receivers are registered only after both rows exist, because their handlers retitle
        // m_cameraItem and m_savedViewItem. If the broadcast manager is null, the rows refresh
        // only on the next resume.
        LocalBroadcastManager bcm = MainController.getInstance().getLocalBroadcastManager();
        if(bcm != null) 
        {
            bcm.registerReceiver(m_cameraListReceiver, m_cameraIntentFilter);
            bcm.registerReceiver(m_savedViewListReceiver, m_savedViewIntentFilter);
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Mirrors the registration done in onResume, so broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager bcm = MainController.getInstance().getLocalBroadcastManager();
        if(bcm != null) 
        {
            bcm.unregisterReceiver(m_cameraListReceiver);
            bcm.unregisterReceiver(m_savedViewListReceiver);
        }   
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        BaseListItem item = m_resAdapter.getItem(position);
        // Connection status is checked again at click time, since it may have changed after
        // onResume.
        if (m_server.getStatus() == Server.ServerStatus_t.connected)
        {
            if (item == m_cameraItem)
            {
                navigateToFragmentType(ACCPreferenceFragmentType.Cameras);
            }
            else if (item == m_savedViewItem)
            {
                navigateToFragmentType(ACCPreferenceFragmentType.SavedViews);
            }
        }
        else 
        {
            // server is not connected so navigate to the edit server page instead
            navigateToFragmentType(ACCPreferenceFragmentType.EditServer);
        }
    }
    
    /**
     * Sets the settings server before navigating so the target fragment reads this same server
     * from MainController.
     */
    private void navigateToFragmentType(ACCPreferenceFragmentType fragType)
    {
        MainController.getInstance().setSettingsServer(m_server);
        navigateToFragment(fragType);
    }

    /**
     * Recounts only the changed resource type and calls notifyItemChanged so the list redraws that
     * row; e.g. a camera broadcast leaves the saved-view title untouched.
     */
    private void updateResourceCount(ServerPrefType prefType)
    {
        if (prefType == ServerPrefType.Cameras)
        {
            int numCameras = MainController.getSystemCatalog().getCamerasForServer(m_server.getGid()).size();                
            
            m_cameraItem.setTitle(String.format(getResources().getString(R.string.ServerStatusConnectedCameras), numCameras));
            m_cameraItem.notifyItemChanged();            
        }
        else if (prefType == ServerPrefType.SavedViews)
        {
            int numSavedViews = MainController.getSystemCatalog().getSavedViewsForServer(m_server.getGid()).size();
            
            m_savedViewItem.setTitle(String.format(getResources().getString(R.string.ServerStatusConnectedSavedViews), numSavedViews));
            m_savedViewItem.notifyItemChanged();
        }
    }

    /**
     * Button 1, labeled in onActivityCreated, returns to the server list.
     */
    @Override
    public void onButton1Click(View view)
    {
        navigateToFragment(ACCPreferenceFragmentType.Servers);
    }

}
