/*
 * Shows the saved views of the current settings server as a list and opens a tapped one in live
 * video. onCreate reads the settings server from MainController. If none is set, it redirects to
 * another settings page and returns before the receiver and filter are built. onResume fills the
 * adapter and the gid-to-row map from the system catalog, then registers a local broadcast
 * receiver for list changes. onPause unregisters it and empties both, so the list is rebuilt from
 * the catalog on every resume and only broadcasts in between are applied incrementally.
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
import com.obtetra.accmobile.library.data.gids.SavedViewGid;
import com.obtetra.accmobile.library.video.LiveVideoActivity;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.SavedViewInfo;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.ArrayList;
import java.util.HashMap;

public class SavedViewsFragment extends BaseListFragment {

    private final static String mk_tag = "SavedViewFragment";

    private Server m_server;

    private BaseListAdapter m_svAdapter;

    private BroadcastReceiver m_svListReceiver;
    private IntentFilter m_svListFilter;
    /**
     * Maps each saved-view gid to its row, so a removal broadcast can find the row to take out of
     * the adapter; it changes together with m_svAdapter in onResume, processListChanged and
     * onPause.
     */
    private HashMap<SavedViewGid, SavedViewListItem> m_svListItems;


    /**
     * Unregisters the list receiver when the fragment is finalized, so a registration that
     * outlives onPause is still dropped; any Throwable from super.finalize is only printed.
     */
    @Override
    public void finalize() {
        LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(m_svListReceiver);
        }

        try {
            super.finalize();
        }
        catch (Throwable t) { t.printStackTrace(); }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the null-server check, so onPause can clear it even when onCreate returns
        // early.
        m_svListItems = new HashMap<SavedViewGid, SavedViewListItem>();

        m_server = MainController.getInstance().getSettingsServer();

        // Without a settings server nothing can be listed, so this branch records
        // LiveVideoActivity as the last video class and sends the user elsewhere.
        if (m_server == null) {
            // something went wrong!
            // navigate back to main settings page
            MainController.getInstance().setLastVideoClass(LiveVideoActivity.class);

            Gateway gateway = MainController.getInstance().getSettingsGateway();

            // With no chosen gateway, this goes to the gateway list when gateways exist and to the
            // add-gateway page when there are none; with a chosen gateway it goes to that
            // gateway's server list.
            if (gateway == null) {
                if (MainController.getSettings().hasGateways()) {
                    navigateToFragment(ACCPreferenceFragmentType.Gateway);
                }
                else {
                    navigateToFragment(ACCPreferenceFragmentType.AddGateway);
                }
            }
            else {
                navigateToFragment(ACCPreferenceFragmentType.Servers);
            }

            // don't pop back to previous activity
            setShouldPopbackToPreviousActivity(false);
            // Returning here leaves the receiver and filter null; onResume later sees the null
            // server and finishes the activity.
            return;
        }

        setHeaderText(m_server.getName());

        // init receiver for when list changes
        m_svListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each extra is copied into a new list. A missing extra leaves its list null,
                // which processListChanged treats as nothing to add or nothing to remove.
                ArrayList<SavedViewGid> added = null;
                if (intent.hasExtra("ItemsAdded")) {
                    ArrayList<SavedViewGid> extraAdded = intent.getParcelableArrayListExtra("ItemsAdded");
                    Log.d(mk_tag, "Received info list changed. added=" + extraAdded.size());
                    added = new ArrayList<SavedViewGid>(extraAdded);
                }

                ArrayList<SavedViewGid> removed = null;
                if (intent.hasExtra("ItemsRemoved")) {
                    ArrayList<SavedViewGid> extraRemoved = intent.getParcelableArrayListExtra("ItemsRemoved");
                    Log.d(mk_tag, "Received info list changed. removed=" + extraRemoved.size());
                    removed = new ArrayList<SavedViewGid>(extraRemoved);
                }

                processListChanged(added, removed);
            }
        };
        // The action ends with this server's base id string, so only list changes for this server
        // reach the receiver.
        String action = "SystemCatalog.SavedViewInfoListChanged." + m_server.getGid().getBaseIdString();
        m_svListFilter = new IntentFilter(action);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The adapter is made here rather than in onCreate; rows are added to it only in onResume
        // and processListChanged.
        m_svAdapter = new BaseListAdapter(getActivity(), null);
        setListAdapter(m_svAdapter);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setButton1Text(R.string.ServerResources);
    }


    @Override
    public void onResume() {
        super.onResume();

        // A null server ends the activity. A server that is no longer connected returns to the
        // main settings page without building the list or registering the receiver.
        if (m_server == null) {
            getActivity().finish();
        }
        else if (m_server.getStatus() != Server.ServerStatus_t.connected) {
            m_callback.goBackToMainSetting();
        }
        else {
            // The map is not cleared here because onPause already empties it; put would in any
            // case replace an entry with the same gid.
            m_svAdapter.clear();

            // populating view list
            Activity activity = getActivity();
            for (SavedViewInfo currentSavedView : MainController.getSystemCatalog().getSavedViewsForServer(m_server.getGid())) {
                Log.d(mk_tag, "Added " + currentSavedView.getName() + " to list");
                SavedViewListItem currentSvItem = new SavedViewListItem(activity, currentSavedView);
                m_svAdapter.add(currentSvItem);
                m_svListItems.put(currentSavedView.getGid(), currentSvItem);
            }

            LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
            if (localBroadcastManager != null) {
                // Registration comes after the list is filled, and changes missed while
                // unregistered are covered by the full rebuild on the next resume.
                localBroadcastManager.registerReceiver(m_svListReceiver, m_svListFilter);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(m_svListReceiver);
        }

        // Emptying both the adapter and the map here keeps them in step and forces the next
        // onResume to rebuild from the catalog.
        m_svAdapter.clear();
        m_svListItems.clear();
    }


    /**
     * Added gids are looked up in the catalog and any gid with no saved view is skipped; removed
     * gids are acted on only if they have a row. For example, added [A, B] with B unknown and
     * removed [C] with C not shown adds one row for A and removes nothing.
     */
    private void processListChanged(ArrayList<SavedViewGid> added, ArrayList<SavedViewGid> removed) {

        Activity activity = getActivity();
        SystemCatalog systemCat = MainController.getSystemCatalog();

        // adding new item
        if (added != null) {
            for (SavedViewGid currentGid : added) {
                SavedViewInfo currentSavedView = systemCat.getSavedView(currentGid);
                if (currentSavedView == null) {
                    continue;
                }

                Log.d(mk_tag, "Added " + currentSavedView.getName() + " to list");
                SavedViewListItem currentSvItem = new SavedViewListItem(activity, currentSavedView);
                m_svAdapter.add(currentSvItem);
                m_svListItems.put(currentSavedView.getGid(), currentSvItem);
            }
        }

        // removed found item
        if (removed != null) {
            for (SavedViewGid currentGid : removed) {
                if (m_svListItems.containsKey(currentGid)) {
                    SavedViewListItem item = m_svListItems.get(currentGid);
                    m_svAdapter.remove(item);
                    m_svListItems.remove(currentGid);
                }
            }
        }
    }

    /**
     * The saved view is fetched again from the catalog by the row's gid. If a live video activity
     * instance exists, the view is loaded into it directly. CLEAR_TOP with SINGLE_TOP then brings
     * an existing LiveVideoActivity to the top and reuses it instead of creating a second one.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        SavedViewListItem item = (SavedViewListItem)m_svAdapter.getItem(position);
        if (item != null) {
            SavedViewInfo savedViewInfo = MainController.getSystemCatalog().getSavedView((SavedViewGid)item.getGid());
            if (savedViewInfo != null) {
                if (LiveVideoActivity.activity != null) {
                    LiveVideoActivity.activity.loadSavedView(savedViewInfo);
                }
                Intent liveVideoActivityIntent = new Intent(getActivity(), LiveVideoActivity.class);
                liveVideoActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(liveVideoActivityIntent);
            }
        }
    }

    /**
     * Button 1, labelled in onActivityCreated, opens the server resources page and turns off
     * popping back to the previous activity.
     */
    @Override
    public void onButton1Click(View view) {
        navigateToFragment(ACCPreferenceFragmentType.ServerResources);
        setShouldPopbackToPreviousActivity(false);
    }
}
