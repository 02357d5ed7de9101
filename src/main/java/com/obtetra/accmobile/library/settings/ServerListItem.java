/*
 * One row of the server list for a single server, showing its name, a status line and either an
 * icon or a spinner. The constructor stores the server, shows the edit button and registers two
 * local broadcast receivers keyed on the server's base id: one for changes to the server's info
 * and one for changes to its camera list. It then draws the row once. Either broadcast calls
 * update, which rebuilds the title, subtitle and icon from the server's status and notifies
 * observers. release unregisters both receivers.
 */
package com.obtetra.accmobile.library.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.data.SystemCatalog;
import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.webservice.Server;

public class ServerListItem extends BaseListItem {

    private final static String mk_tag = "ServerListItem";

    private Server m_server;

    /**
     * Changes to the server info trigger the first receiver, and changes to the camera list
     * trigger the second; both lead to update.
     */
    private BroadcastReceiver m_serverListChangedReceiver;
    private BroadcastReceiver m_cameraListChangedReceiver;


    public ServerListItem(Context context, Server server) {
        super(context);
        m_server = server;

        // The gid lets the fragments look the server up again in the catalog when the row is
        // clicked, long-pressed or edited.
        setGid(server.getGid());
        setShowEditButton(true);

        m_serverListChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The current Server is fetched from the catalog by the broadcast gid and replaces
                // m_server, so update reads the new object. A missing gid or unknown server is
                // logged and leaves the row as it was.
                ServerGid changedServerGid = intent.getParcelableExtra("ItemChanged");
                if (changedServerGid == null) {
                    Log.d(mk_tag, "ServerListItem received info update with no gid!");
                    return;
                }

                SystemCatalog systemCatalog = MainController.getSystemCatalog();
                Server changedServer = systemCatalog.getServer(changedServerGid);
                if (changedServer == null) {
                    Log.d(mk_tag, "ServerListItem wasn't able to retrieve server from system catalog with gid:" + changedServerGid.toString());
                    return;
                }
                Log.d(mk_tag, "Server Info update received for: " + changedServer.getName());

                m_server = changedServer;
                update();
            }
        };

        // The connected status line includes the camera count, so a camera-list change only needs
        // a redraw.
        m_cameraListChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        };

        // Without a local broadcast manager, no receivers are registered and the row keeps the
        // state drawn at construction.
        LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
        if (localBroadcastManager != null) {
            String action = "SystemCatalog.ServerInfoChanged." + server.getGid().getBaseIdString();
            localBroadcastManager.registerReceiver(m_serverListChangedReceiver, new IntentFilter(action));

            String actionCamera = "SystemCatalog.CameraInfoListChanged." + server.getGid().getBaseIdString();
            localBroadcastManager.registerReceiver(m_cameraListChangedReceiver, new IntentFilter(actionCamera));
        }

        update();
    }


    /**
     * The two receivers are private and unregistered only here, when the adapter discards the row.
     */
    @Override
    public void release() {
        LocalBroadcastManager localBroadcastManager = MainController.getInstance().getLocalBroadcastManager();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(m_serverListChangedReceiver);
            localBroadcastManager.unregisterReceiver(m_cameraListChangedReceiver);
        }
    }


    private void update() {

        if (m_server == null) {
            return;
        }

        Log.d(mk_tag, "Updating server list item: " + m_server.getName());

        setTitle(m_server.getName());

        String status = "";
        Drawable pic = null;
        boolean showSpinner = false;
        // Each status chooses a subtitle and an icon; connecting shows a spinner instead of an
        // icon.
        switch (m_server.getStatus()) {

            case unknown:
                pic = m_context.getResources().getDrawable(R.drawable.red_x);
                status = m_context.getString(R.string.ServerStatusUnknown);
                break;

            case connecting:
                showSpinner = true;
                status = m_context.getString(R.string.ServerStatusConnecting);
                break;

            case connected:

                pic = m_context.getResources().getDrawable(R.drawable.unlocked);
                // The count is read from the catalog at redraw time; for example, three cameras
                // fill the connected format string with 3.
                int cameraCount = MainController.getSystemCatalog().getCamerasForServer(m_server.getGid()).size();
                status = String.format(m_context.getResources().getString(R.string.ServerStatusConnectedCameras), cameraCount);
                break;

            case licenseIssue:

                pic = m_context.getResources().getDrawable(R.drawable.yellow_warn);
                status = m_context.getString(R.string.ServerStatusLicense);
                break;

            case invalidCredentials:

                // When credentials are present but rejected, the row shows a red lock with the
                // invalid-username text; when there are none, it shows a black lock with the
                // no-username text.
                if (m_server.hasValidCredentials()) {
                    pic = m_context.getResources().getDrawable(R.drawable.red_lock);
                    status = m_context.getString(R.string.ServerStatusInvalidUsername);
                }
                else {
                    pic = m_context.getResources().getDrawable(R.drawable.black_lock);
                    status = m_context.getString(R.string.ServerStatusNoUsername);
                }
                break;

            case error:

                pic = m_context.getResources().getDrawable(R.drawable.red_x);
                status = m_context.getString(R.string.ServerStatusError);
                break;
        }

        setSubTitle(status);
        setShowSpinner(showSpinner);
        // While the spinner shows, the icon is left as it was rather than being set to null.
        if (!showSpinner) {
            setIcon(pic);
        }

        // setChanged has to come first because, in the observer pattern these calls follow,
        // notifyObservers sends nothing unless the item is marked changed.
        setChanged();
        notifyObservers(this);
    }
}
