/*
 * Builds the main settings screen: a gateway entry showing a count and health icon, and two list
 * preferences for Wi-Fi and 3G display quality. onCreate loads the preferences, seeds both lists
 * from stored settings and wires the gateway entry to navigation. onResume registers this fragment
 * as a shared-preference listener and recounts the gateways, and onPause unregisters it, so list
 * changes are written back to settings only while the screen is resumed. Each change maps the
 * chosen value text to a DisplayQuality_t constant, stores it and refreshes the summary.
 */
package com.obtetra.accmobile.library.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.webservice.Gateway;

public class GeneralSettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private IconPreference m_gatewaysPref;
	private ListPreference m_wifiPref;
	private ListPreference m_threeGPref;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		addPreferencesFromResource( R.layout.main_settings );
		
		setHeaderText( getResources().getString( R.string.Settings ) );
		
		if( MainController.getSettings().hasGateways() == false )
		{
			//Since there aren't any gateways configured, these will be null
			MainController.getInstance().setSettingsGateway( null );
			MainController.getInstance().setSettingsServer( null );
		}
		
		m_gatewaysPref = (IconPreference) findPreference( "GatewaysPref" );
		m_gatewaysPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference preference )
			{
				// The target is chosen at each tap, since gateways can be added or removed while
				// this screen stays.
				navigateToFragment( MainController.getSettings().hasGateways() ? ACCPreferenceFragmentType.Gateway : ACCPreferenceFragmentType.AddGateway );
				return true;
			}
		} );
		
		m_wifiPref = (ListPreference) findPreference( "WifiDisplayQualityPref" );
		// The stored quality is used directly as a position in the list's entries, so it must lie
		// within the entries array; the listener is not registered yet, so this does not write
		// back through onSharedPreferenceChanged.
		m_wifiPref.setValueIndex( MainController.getSettings().getWifiDisplayQuality() );
		// The summary shows the entry label of the selected value rather than its stored value
		// text.
		m_wifiPref.setSummary( m_wifiPref.getEntry() );
		
		m_threeGPref = (ListPreference) findPreference( "ThreeGDisplayQualityPref" );
		m_threeGPref.setValueIndex( MainController.getSettings().getThreeGDisplayQuality() );
		m_threeGPref.setSummary( m_threeGPref.getEntry() );
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		
		disableButton1();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
		
		// A gateway needs attention when it is neither connected nor connecting, e.g. three
		// gateways with one in networkError give the warning icon and summary "3"; with no
		// gateways the icon is the green check and the summary "0".
		int attention = 0;
		int total = 0;
		for( Gateway gw : MainController.getSettings().getGateways() )
		{
			total++;
			if( gw.getStatus() != Gateway.GatewayStatus_t.connected && gw.getStatus() != Gateway.GatewayStatus_t.connecting )
				attention++;
		}
		
		if( attention > 0 )
			m_gatewaysPref.setIcon( getResources().getDrawable( R.drawable.yellow_warn ) );
		else
			m_gatewaysPref.setIcon( getResources().getDrawable( R.drawable.green_check ) );
			
		m_gatewaysPref.setSummary( Integer.toString( total ) );
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
	}

	private int getDisplayQuality( String res )
	{
		// Any value text other than the four known names falls back to medium.
		int val = Settings.DisplayQuality_t.medium;
		if( res.equals( "Low" ) )
			val = Settings.DisplayQuality_t.low;
		else if( res.equals( "Medium" ) )
			val = Settings.DisplayQuality_t.medium;
		else if( res.equals( "High" ) )
			val = Settings.DisplayQuality_t.high;
		else if( res.equals( "Maximum" ) )
			val = Settings.DisplayQuality_t.maximum;
		
		return val;
	}

	@Override
	public void onSharedPreferenceChanged( SharedPreferences prefs, String key )
	{
		// Preferences are compared by identity, so keys other than the two quality lists are
		// ignored.
		Preference pref = findPreference( key );
		
		if( pref == m_wifiPref )
		{
			// The stored value text is translated, e.g. "High" becomes DisplayQuality_t.high,
			// before it is saved in the settings.
			int val = getDisplayQuality( m_wifiPref.getValue() );
			MainController.getSettings().setWifiDisplayQuality( val );
			m_wifiPref.setSummary( m_wifiPref.getEntry() );
		}
		else if( pref == m_threeGPref )
		{
			int val = getDisplayQuality( m_threeGPref.getValue() );
			MainController.getSettings().setThreeGDisplayQuality( val );
			m_threeGPref.setSummary( m_threeGPref.getEntry() );
		}
	}
}
