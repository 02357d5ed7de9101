package com.obtetra.accmobile.library.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.common.DeviceUtility;
import com.obtetra.accmobile.library.video.LiveVideoActivity;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.GatewayResult;
import com.obtetra.accmobile.library.webservice.NetworkError;
import com.obtetra.accmobile.library.webservice.WebServiceError;

import java.util.Observable;
import java.util.Observer;

/**
 * Adds a gateway, or edits the one returned by getSettingsGateway() when that is non-null. The
 * gateway is passed to addGateway() only after a connection result for it arrives with no error.
 */
public class AddGatewayFragment extends BasePreferenceFragment implements Observer
{
	private static final String                   s_hostnameRegEx           = "^(([a-zA-Z]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])$";
	private static final String                   s_ipAddressRegEx          = "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){3}$";
	private Gateway                               m_gateway                 = null;
	private EditPreference                        m_hostnamePref;
	private EditPreference                        m_portnumberPref;
	private EditPreference                        m_usernamePref;
	private EditPreference                        m_passwordPref;
	private Preference                            m_deleteGatewayPref;
	private boolean                               m_attemptingConnection;
	/**
	 * Zero means no request is pending. update() ignores every result while it is zero.
	 */
	private long                                  m_connectionRequestId;
	private AlertDialog                           m_progressDialog;

	@Override
	public void finalize()
	{
		// Fallback unregistration, in case the fragment is collected without onPause() having run.
		MainController.getNetwork().deleteObserver(this);

		try
		{
			super.finalize();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.add_gateway_settings);

		// We need this in order to receive notification of connections.
		MainController.getNetwork().addObserver(this);

		m_gateway = MainController.getInstance().getSettingsGateway();

		String addGatewayTitle = getResources().getString(R.string.AddGateway);
		if(m_gateway == null)
		{
			// Adding a gateway.
			setHeaderText(addGatewayTitle);
		}
		else
		{
			// Editing gateway settings.
			if(m_gateway.getName() != null && !m_gateway.getName().isEmpty())
			{
				// We have a name for the gateway, use it.
				setHeaderText(m_gateway.getName());
			}
			else if(m_gateway.getIpAddress() != null && !m_gateway.getIpAddress().isEmpty())
			{
				// Use the hostname as the title.
				setHeaderText(m_gateway.getIpAddress());
			}
			else
			{
				// The user has not yet entered a name and we have nothing else to use as a title.
				setHeaderText(addGatewayTitle);
			}
		}

		m_hostnamePref = (EditPreference)findPreference("hostnamePref");
		m_hostnamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				showTextDialog(m_hostnamePref, m_hostnamePref.getTitle(), EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI, R.string.Required);
				return true;
			}
		});

		m_portnumberPref = (EditPreference)findPreference("portnumberPref");
		m_portnumberPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				showTextDialog(m_portnumberPref, m_portnumberPref.getTitle(), EditorInfo.TYPE_CLASS_NUMBER, R.string.Required);
				return true;
			}
		});
		// Sets the default port first. When editing, the stored port below replaces it.
		updateTextPreference(m_portnumberPref, "443");

		m_usernamePref = (EditPreference)findPreference("usernamePref");
		m_usernamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				showTextDialog(m_usernamePref, m_usernamePref.getTitle(), EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS, R.string.Optional);
				return true;
			}
		});

		m_passwordPref = (EditPreference)findPreference("passwordPref");
		m_passwordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				showTextDialog(m_passwordPref, m_passwordPref.getTitle(), EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD, R.string.Optional);
				return true;
			}
		});

		if(m_gateway == null)
		{
			PreferenceCategory removeGatewayCatList = (PreferenceCategory)findPreference("deleteGatewayCategory");
			getPreferenceScreen().removePreference(removeGatewayCatList);
		}
		else
		{
			m_deleteGatewayPref = findPreference("deleteGatewayPref");
			m_deleteGatewayPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{

				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// The RemoveGateway string is a format string that takes the gateway name.
					String title = String.format((getResources().getString(R.string.RemoveGateway)), m_gateway.getName());
					String message = getResources().getString(R.string.RemoveGatewayExplanation);
					showCancelAlertDialog(title, message, m_gateway);
					return true;
				}
			});
		}

		if(m_gateway != null)
		{
			// Editing a gateway.
			updateTextPreference(m_hostnamePref, m_gateway.getIpAddress());
			updateTextPreference(m_portnumberPref, m_gateway.getPortNumber());
			updateTextPreference(m_usernamePref, m_gateway.getUsername());

			// The password summary is masked, so the password is set separately rather than
			// through updateTextPreference().
			String password = m_gateway.getPassword();
			m_passwordPref.setText(password);
			if(!MainController.isStringEmpty(password))
			{
				m_passwordPref.setSummary("****");
			}
			else
			{
				m_passwordPref.setSummary(R.string.Optional);
			}
		}
		else
		{
			// Creating a new gateway.
			m_hostnamePref.setText("");
			m_hostnamePref.setSummary(R.string.Required);

			updateTextPreference(m_portnumberPref, "443");

			updateTextPreference(m_usernamePref, "operator");

			m_passwordPref.setText("");
			m_passwordPref.setSummary(R.string.Optional);
		}

		configurePreferenceEditState();
	}

	// The hostname and port of an existing gateway cannot be changed.
	private void configurePreferenceEditState()
	{
		if(m_gateway != null)
		{
			// Editing an existing gateway, do not allow editing of hostname or port.
			m_hostnamePref.setEnabled(false);
			m_portnumberPref.setEnabled(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setButton2Text(R.string.Save);
		setButton1Text(R.string.Cancel);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// We need this in order to receive notification of connections.
		MainController.getNetwork().addObserver(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// We no longer need this in order to receive notification of connections.
		MainController.getNetwork().deleteObserver(this);
	}

	/**
	 * Shows the value itself as the summary. Do not use this for the password.
	 */
	private void updateTextPreference(EditPreference textPref, String string)
	{
		textPref.setText(string);
		textPref.setSummary(string);
	}

	@Override
	protected void onDialogOkClick(Object o)
	{
		// Only the remove-gateway confirmation passes a Gateway here. Listeners are notified
		// before the gateway is removed from settings.
		if(o instanceof Gateway)
		{
			Gateway gateway = (Gateway)o;

			MainController.getInstance().notifyNetworkObjectChange(gateway);

			// Remove from settings.
			MainController.getSettings().removeGateway(gateway);

			onCancelButtonPressed();
		}
	}

	@Override
	public void onButton1Click(View view)
	{
		onCancelButtonPressed();
	}

	@Override
	public void onButton2Click(View view)
	{
		if(m_gateway != null)
		{
			// This is set before validation, so it stays set even when no connection attempt
			// follows.
			m_gateway.setShouldShowHttpFallbackWarning(true);
		}

		// A false return covers invalid input, a duplicate, or the "nothing changed" case, which
		// has already navigated away. In each of these no progress dialog is shown.
		if(saveAndValidateGatewayCredentials())
		{
			// Display a activity indicator so the user can cancel this if they want.
			DeviceUtility.lockActivityOrientation(getActivity());

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View messageView = inflater.inflate(R.layout.spinner_message, null);
			TextView textView = (TextView)messageView.findViewById(R.id.spinner_message_text);
			if(textView != null)
			{
				textView.setText(getResources().getString(R.string.GatewayStatusConnecting));
			}
			builder.setView(messageView).setCancelable(false);
			m_progressDialog = builder.create();

			m_progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					m_progressDialog.dismiss();

					// Clearing the id makes a late result for the cancelled request fail the id
					// check in update().
					m_connectionRequestId = 0;

					DeviceUtility.unlockActivityOrientation(getActivity());

					m_attemptingConnection = false;
				}
			});
			m_progressDialog.show();
			// Cleared again by cancel or by a matching result. Until then, update() processes
			// results.
			m_attemptingConnection = true;
		}
	}

	// Observer implementation.
	@Override
	public void update(Observable observable, Object data)
	{
		// Results are ignored unless Save started a connection that has not yet finished or been
		// cancelled.
		if(m_attemptingConnection == false)
		{
			return;
		}

		if(data instanceof GatewayResult)
		{
			GatewayResult gatewayResult = (GatewayResult)data;

			// Is this one of our requests? 
			if(gatewayResult.getRequestId() != m_connectionRequestId || 0 == m_connectionRequestId)
			{
				return;
			}

			Gateway gateway = gatewayResult.getGateway();
			if(gateway == null)
			{
				return;
			}

			// m_gateway is always non-null here, because saveAndValidateGatewayCredentials()
			// creates it before any request id is stored.
			if(matchGatewayHostAndPort(m_gateway, gateway) == false)
			{
				// These are the results from a different gateway, return.
				return;
			}
			else
			{
				m_attemptingConnection = false;
				m_connectionRequestId = 0;
				DeviceUtility.unlockActivityOrientation(getActivity());
				if(null != m_progressDialog)
				{
					m_progressDialog.dismiss();
				}

				if(gatewayResult != null && gatewayResult.getError() != null)
				{
					// Default to the generic failure.
					String message = getResources().getString(R.string.GatewayConnectionFailure);
					NetworkError error = gatewayResult.getError();
					if(error != null)
					{
						// Pick a more specific message for known error codes.
						if(error.getCode() == WebServiceError.gatewayIncompatible)
						{
							message = getResources().getString(R.string.GatewayConnectionIncompatible);
						}
						else if(error.getCode() == WebServiceError.authenticationFailureMaxClients)
						{
							message = getResources().getString(R.string.GatewayConnectionMaxClients);
						}
					}

					// The gateway is not available. Present the failure message.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getResources().getString(R.string.ConnectionFailure)).setMessage(message);

					AlertDialog dialog = builder.create();
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});

					dialog.show();
				}
				else
				{
					// The gateway connected: stop observing, save it and return to the gateway list.
					MainController.getNetwork().deleteObserver(this);
					MainController.getSettings().addGateway(m_gateway);
					navigateToFragment(ACCPreferenceFragmentType.Gateway);
				}
			}
		}
	}

	/**
	 * Returns false if either gateway is null. The comparison is exact and case-sensitive, unlike
	 * the duplicate check in saveAndValidateGatewayCredentials().
	 */
	private boolean matchGatewayHostAndPort(Gateway g1, Gateway g2)
	{
		boolean result = false;

		if(g1 != null && g2 != null)
		{
			boolean bMatchIP = (0 == g1.getIpAddress().compareTo(g2.getIpAddress()));
			boolean bMatchPort = (0 == g1.getPortNumber().compareTo(g2.getPortNumber()));

			if(bMatchIP && bMatchPort)
			{
				result = true;
			}
		}

		return result;
	}

	private void onCancelButtonPressed()
	{
		// Phone in portrait: navigate within the settings screens.
		if(DeviceUtility.isLandscape(getActivity()) == false && DeviceUtility.isTabletSizedDisplay(getActivity()) == false)
		{
			if(MainController.getSettings().getGateways().size() == 0)
			{
				navigateToFragment(ACCPreferenceFragmentType.GeneralSettings);
			}
			else
			{
				navigateToFragment(ACCPreferenceFragmentType.Gateway);
			}
		}
		else
		{
			if(MainController.getSettings().getGateways().size() > 0)
			{
				navigateToFragment(ACCPreferenceFragmentType.Gateway);
			}
			else
			{
				// No gateways configured: return to the live video screen.
				Intent intent = new Intent(getActivity(), LiveVideoActivity.class);
				// CLEAR_TOP with SINGLE_TOP returns to an existing LiveVideoActivity, if one is in
				// the task, and removes the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}
	}

	// Returns: boolean - True if state validates, else there was an error and the user can try again.
	private boolean saveAndValidateGatewayCredentials()
	{
		// Validate the entries. The hostname must be a non-empty IPv4 address or hostname.
		String hostname = m_hostnamePref.getText();

		if(MainController.isStringEmpty(hostname) == false && (hostname.matches(s_ipAddressRegEx) || hostname.matches(s_hostnameRegEx)))
		{
			// Valid hostname.
		}
		else
		{
			showAlertDialog(R.string.HostnameInvalid);
			return false;
		}

		String portnumber = m_portnumberPref.getText();
		// This stays -1 when the text is null or not an integer, so the range check below rejects
		// it.
		int port = -1;
		if(portnumber != null)
		{
			try
			{
				port = Integer.parseInt(portnumber);
			}
			catch(NumberFormatException e)
			{
				// Port number will be -1 if this fails.
			}
		}

		// The port must be 1-65535. "70000" parses but is rejected here, and so are "0" and "-1".
		if(port > 0 && port <= 65535)
		{
			// Valid port number.
		}
		else
		{
			showAlertDialog(R.string.PortNumberInvalid);
			return false;
		}

		// We shall not store two gateways with the same hostname and port.
		for(Gateway gateway : MainController.getSettings().getGateways())
		{
			// Ignore the current gateway.
			if(gateway == m_gateway)
			{
				continue;
			}

			if(gateway.getIpAddress().equalsIgnoreCase(m_hostnamePref.getText()) && gateway.getPortNumber().equalsIgnoreCase(m_portnumberPref.getText()))
			{
				showAlertDialog(R.string.GatewayAlreadyExists);
				return false;
			}
		}

		String username = m_usernamePref.getText();
		String password = m_passwordPref.getText();

		// If nothing has changed on a stored gateway, go back. A new gateway whose connection failed
		// or was cancelled is not stored yet, so Save tries it again.
		if(m_gateway != null && MainController.getSettings().getGateways().contains(m_gateway) && m_gateway.getIpAddress().equals(hostname) && m_gateway.getPortNumber().equals(portnumber) && m_gateway.getUsername().equals(username) && m_gateway.getPassword().equals(password))
		{
			navigateToFragment(ACCPreferenceFragmentType.Gateway);
			return false;
		}

		if(m_gateway == null)
		{
			m_gateway = new Gateway();
		}
		else
		{
			// The gateway has changed, reset its existing session.
			MainController.getConnectionManager().resetSessionForGateway(m_gateway);
		}

		m_gateway.setIpAddress(hostname);
		m_gateway.setPortNumber(portnumber);
		m_gateway.setUsername(username);
		m_gateway.setPassword(password);
		// The status is reset to unknown before connecting, so no status from before the edit
		// remains.
		MainController.getConnectionManager().setGatewayStatus(m_gateway, Gateway.GatewayStatus_t.unknown);

		// The returned id is what update() uses to pick out this request's result.
		m_connectionRequestId = MainController.getConnectionManager().connectToGateway(m_gateway);

		return true;
	}
}
