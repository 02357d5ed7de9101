/*
 * Lists the servers of the current settings gateway, starts connecting those that are not
 * connected, and leads either to a server's resources or to editing it. The gateway is read from
 * MainController in onCreate and again in onActivityCreated; when it is absent there, the default
 * activity is launched and onResume does nothing. onResume requests fresh data for connected
 * servers, asks the connection manager to connect the others, rebuilds the list and the gid-to-row
 * map, and registers a receiver for list changes; onPause unregisters it and clears both. Every
 * path that opens a server first stores it as MainController's settings server.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ServerFragment extends BaseListFragment implements IBaseListItemListener {

    private final static String mk_tag = "ServerFragment";

    private Gateway m_gateway;

    private BaseListAdapter m_serverAdapter;

    private BroadcastReceiver m_serverListReceiver;
    private IntentFilter m_serverListFilter;
    /**
     * Maps each server gid to its row so a removal broadcast can find the row to take out; kept in
     * step with m_serverAdapter.
     */
    private Map<ServerGid, ServerListItem> m_serverListItems;


    /**
     * Unregisters the list receiver at finalization as a backstop to onPause; any Throwable from
     * super.finalize is only printed.
     */
    @Override
    public void finalize() {
        LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(m_serverListReceiver);
        }

        try {
            super.finalize();
        }
        catch (Throwable t) { t.printStackTrace(); }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null on first creation. onActivityCreated fetches the gateway again and handles the null
        // case there, so without a settings gateway no header or list filter is set here.
        if (m_gateway == null) {
            m_gateway = MainController.getInstance().getSettingsGateway();
        }
        if (m_gateway != null) {
            setHeaderText(m_gateway.getName());
        }

        // Created whether or not a gateway was found, so onResume and onPause can always clear it.
        m_serverListItems = new HashMap<ServerGid, ServerListItem>();

        // init receiver for when list changes
        m_serverListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each extra is copied into a new list. A missing extra stays null, which
                // processListChanged reads as nothing to add or nothing to remove.
                ArrayList<ServerGid> added = null;
                if (intent.hasExtra("ItemsAdded")) {
                    ArrayList<ServerGid> extraAdded = intent.getParcelableArrayListExtra("ItemsAdded");
                    Log.d(mk_tag, "Received info list changed. added=" + extraAdded.size());
                    added = new ArrayList<ServerGid>(extraAdded);
                }

                ArrayList<ServerGid> removed = null;
                if (intent.hasExtra("ItemsRemoved")) {
                    ArrayList<ServerGid> extraRemoved = intent.getParcelableArrayListExtra("ItemsRemoved");
                    Log.d(mk_tag, "Received info list changed. removed=" + extraRemoved.size());
                    removed = new ArrayList<ServerGid>(extraRemoved);
                }

                processListChanged(added, removed);
            }
        };

        if (m_gateway != null) {
            // The action ends with the gateway's base id string, so only server-list changes for
            // this gateway are delivered.
            String action = "SystemCatalog.ServerInfoListChanged." + m_gateway.getGid().getBaseIdString();
            m_serverListFilter = new IntentFilter(action);
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Passing this fragment as the listener routes the rows' edit-button clicks to
        // onListItemEditClicked.
        m_serverAdapter = new BaseListAdapter(getActivity(), null, this);
        setListAdapter(m_serverAdapter);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Long presses on the list then open the menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(m_preferenceListView);

        // Re-read here so the null check below uses the current settings gateway, overriding what
        // onCreate found.
        m_gateway = MainController.getInstance().getSettingsGateway();

        if (m_gateway == null) {
            m_callback.launchDefaultActivity();
            return;
        }

        setButton1Text(R.string.Gateways);
    }


    @Override
    public void onResume() {
        super.onResume();

        // A null gateway means onActivityCreated has already launched the default activity.
        if (m_gateway == null) {
            return;
        }

        // make sure gateway is still connected
        if (m_gateway.getStatus() != Gateway.GatewayStatus_t.connected) {
            // A gateway that is no longer connected sends the user back to the main settings page;
            // the list is not rebuilt and the receiver is not registered.
            m_callback.goBackToMainSetting();
        }
        else {
            // clear previous settings server
            MainController.getInstance().setSettingsServer(null);

            // initiate connection to servers
            ArrayList<Server> disconnectedServers = new ArrayList<Server>();
            // Connecting servers are left alone, connected ones get fresh camera and saved-view
            // requests, and every other status is collected for reconnection. For example, servers
            // in states connected, connecting and error give requests for the first, nothing for
            // the second, and the third goes to connectToServers.
            for (Server currentServer : MainController.getSystemCatalog().getServersForGateway(m_gateway.getGid())) {
                if (currentServer.getStatus() == Server.ServerStatus_t.connecting ||
                    currentServer.getStatus() == Server.ServerStatus_t.connected) {
                    if (currentServer.getStatus() == Server.ServerStatus_t.connected) {
                        // send request to get camera and saved view list from the server
                        MainController.getNetwork().getCamerasForServer(currentServer);
                        MainController.getNetwork().getSavedViewsForServer(currentServer);
                    }
                }
                else {
                    disconnectedServers.add(currentServer);
                }
            }

            // The connection manager is called only when at least one server needs connecting.
            if (disconnectedServers.size() > 0) {
                MainController.getConnectionManager().connectToServers(disconnectedServers);
            }


            // Both are emptied before the rebuild so no row or gid from an earlier pass is left
            // behind.
            m_serverAdapter.clear();
            m_serverListItems.clear();

            // populating server list
            Activity activity = getActivity();
            for (Server currentServer : MainController.getSystemCatalog().getServersForGateway(m_gateway.getGid())) {
                Log.d(mk_tag, "Added " + currentServer.getName() + " to list");
                ServerListItem currentServerItem = new ServerListItem(activity, currentServer);
                m_serverAdapter.add(currentServerItem);
                m_serverListItems.put(currentServer.getGid(), currentServerItem);
            }

            LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
            if (localBroadcastManager != null) {
                localBroadcastManager.registerReceiver(m_serverListReceiver, m_serverListFilter);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(m_serverListReceiver);
        }

        // Clearing here keeps the adapter and map in step and makes the next onResume rebuild from
        // the catalog.
        m_serverAdapter.clear();
        m_serverListItems.clear();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The position is checked against the catalog's server count for this gateway, not the
        // adapter's size. For example, with two servers in the catalog, a long press at position 2
        // returns without a menu.
        int index = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        if (index >= MainController.getSystemCatalog().getServersForGateway(m_gateway.getGid()).size()) {
            return;
        }

        BaseListItem item = m_serverAdapter.getItem(index);
        if (item != null) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.servers_context_menu, menu);

            menu.setHeaderTitle(item.getTitle());
        }
    }

    /**
     * Only the editServer entry is handled, and it returns true. Anything else, or an unknown
     * server, returns false so the selection can be handled elsewhere.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        if (index >= MainController.getSystemCatalog().getServersForGateway(m_gateway.getGid()).size()) {
            return false;
        }

        BaseListItem serverItem = m_serverAdapter.getItem(index);
        if (serverItem != null) {
            Server server = MainController.getSystemCatalog().getServer((ServerGid) serverItem.getGid());
            if (server != null && item.getItemId() == R.id.editServer) {
                startEditServer(server);
                return true;
            }
        }

        return false;
    }

    /**
     * Added gids with no server in the catalog are skipped, and removed gids without a row are
     * ignored, so a stale or unknown gid changes nothing.
     */
    private void processListChanged(ArrayList<ServerGid> added, ArrayList<ServerGid> removed) {

        Activity activity = getActivity();

        // adding new item
        if (added != null) {
            for (ServerGid currentServerGid : added) {
                Server currentServer = MainController.getSystemCatalog().getServer(currentServerGid);
                if (currentServer == null) {
                    continue;
                }

                Log.d(mk_tag, "Added " + currentServer.getName() + " to list");
                ServerListItem currentServerItem = new ServerListItem(activity, currentServer);
                m_serverAdapter.add(currentServerItem);
                m_serverListItems.put(currentServer.getGid(), currentServerItem);
            }
        }

        // removed found item
        if (removed != null) {
            for (ServerGid currentServerGid : removed) {
                if (m_serverListItems.containsKey(currentServerGid)) {
                    ServerListItem item = m_serverListItems.get(currentServerGid);
                    m_serverAdapter.remove(item);
                    m_serverListItems.remove(currentServerGid);
                }
            }
        }
    }

    /**
     * A connected server becomes the settings server and opens its resources; a server with
     * invalid credentials opens the edit page. A tap on a server with any other status does
     * nothing.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        ServerListItem item = (ServerListItem)m_serverAdapter.getItem(position);
        if (item != null) {
            Server server = MainController.getSystemCatalog().getServer((ServerGid) item.getGid());
            if (server != null) {
                // if the server is connected, move forward
                if (server.getStatus() == Server.ServerStatus_t.connected) {
                    MainController.getInstance().setSettingsServer(server);
                    navigateToFragment(ACCPreferenceFragmentType.ServerResources);
                }
                else if (server.getStatus() == Server.ServerStatus_t.invalidCredentials) {
                    // start editing the server
                    startEditServer(server);
                }
            }
        }
    }

    /**
     * Each null check returns silently, so an edit click on a row whose gid or server is gone does
     * nothing.
     */
    @Override
    public void onListItemEditClicked(BaseListItem baseItem) {
        if (baseItem == null) {
            return;
        }

        ServerGid serverGid = (ServerGid)baseItem.getGid();
        if (serverGid == null) {
            return;
        }

        Server server = MainController.getSystemCatalog().getServer(serverGid);
        if (server == null) {
            return;
        }

        startEditServer(server);
    }

    /**
     * Used by the tap, context-menu and edit-button paths. The server is stored as the settings
     * server before the edit page is opened.
     */
    private void startEditServer(Server server) {
        MainController.getInstance().setSettingsServer(server);

        navigateToFragment(ACCPreferenceFragmentType.EditServer);
    }

    /**
     * Button 1 is labelled Gateways in onActivityCreated and returns to the gateway page.
     */
    @Override
    public void onButton1Click(View view) {
        navigateToFragment(ACCPreferenceFragmentType.Gateway);
    }
}
