/*
 * Shows one gateway as a settings list row with a title, a status line and an icon. The
 * constructor registers a local broadcast receiver for this gateway's server-list changes and then
 * calls update once, and release must be called to unregister it. update turns the gateway status
 * into an icon and message. In the connected state it counts the gateway's servers that need
 * attention, and afterwards it notifies the item's observers.
 */
package com.obtetra.accmobile.library.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.Collection;

public class GatewayListItem extends BaseListItem {

	private static final String mk_tag = "GatewayListItem";

	private Gateway m_gateway;

	private BroadcastReceiver m_serverListReceiver;

	public GatewayListItem(Context context, Gateway gateway) {
		super(context);
		m_gateway = gateway;
		// The id is taken from the gateway only here; setGateway later swaps the gateway but keeps
		// this id.
		this.setGid(gateway.getGid());

		setShowEditButton(true);

		// The intent contents are ignored; each broadcast simply re-reads the current gateway and
		// server states through update.
		m_serverListReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				update();
			}
		};

		LocalBroadcastManager lbm = MainController.getInstance()
				.getLocalBroadcastManager();
		if (lbm != null) {
			// Only broadcasts whose action ends with this gateway's base id string reach this
			// item; with no broadcast manager nothing is registered and the row refreshes only
			// through setGateway.
			String filterAction = "SystemCatalog.ServerInfoListChanged."
					+ gateway.getGid().getBaseIdString();
			lbm.registerReceiver(m_serverListReceiver, new IntentFilter(
					filterAction));
		}

		update();
	}

	/**
	 * Drops the receiver registered in the constructor so the broadcast manager stops calling
	 * update on this item, when the adapter discards it.
	 */
	@Override
	public void release() {
		LocalBroadcastManager lbm = MainController.getInstance()
				.getLocalBroadcastManager();
		if (lbm != null) {
			lbm.unregisterReceiver(m_serverListReceiver);
		}
	}

	public void setGateway(Gateway gw) {
		// A null gateway is ignored, keeping the previous gateway and what is shown.
		if (gw == null) {
			return;
		}

		m_gateway = gw;

		update();
	}

	private void update() {
		if (m_gateway == null) {
			return;
		}

		String submsg = "";
		Drawable d = null;

		// A status without a case leaves submsg empty and d null, so the subtitle is cleared while
		// the old icon stays.
		switch (m_gateway.getStatus()) {
		case unknown:
			d = m_context.getResources().getDrawable(R.drawable.red_x);
			submsg = m_context.getResources().getString(
					R.string.GatewayStatusUnknown);
			break;
		case connecting:
			setShowSpinner(true);
			submsg = m_context.getResources().getString(
					R.string.GatewayStatusConnecting);
			break;
		case connected:
			Collection<Server> servers = MainController.getSystemCatalog()
					.getServersForGateway(m_gateway.getGid());

			// Servers that are neither connected nor unknown need attention
			int badServers = 0;
			for (Server s : servers) {
				if (s.getStatus() != Server.ServerStatus_t.connected
						&& s.getStatus() != Server.ServerStatus_t.unknown) {
					badServers++;
				}
			}

			// A single bad server among any number is enough for the warning icon, e.g. 1 of 5
			// gives yellow_warn.
			if (badServers > 0) {
				d = m_context.getResources()
						.getDrawable(R.drawable.yellow_warn);
			} else {
				d = m_context.getResources().getDrawable(R.drawable.green_check);
			}
			// The count covers every server of the gateway, healthy or not, e.g. 3 servers with
			// one failing still reports 3.
			submsg = String.format(m_context.getResources().getString(
					R.string.NumServers), servers.size());
			break;
		case incompatible:
			d = m_context.getResources().getDrawable(R.drawable.yellow_warn);
			submsg = m_context.getResources().getString(
					R.string.GatewayStatusIncompatible);
			break;
		case networkError:
			d = m_context.getResources().getDrawable(R.drawable.red_x);
			submsg = m_context.getResources().getString(
					R.string.GatewayStatusNetworkError);
			break;
		}

		setTitle(m_gateway.getName());
		setSubTitle(submsg);

		// The spinner is hidden only when a new icon is set, so in the connecting state it stays
		// visible beside the previous icon.
		if (d != null) {
			setShowSpinner(false);
			setIcon(d);
		}
		setChanged();
		// Observers receive this item as the argument after every update, even when nothing
		// visible changed.
		notifyObservers(this);
	}
}
