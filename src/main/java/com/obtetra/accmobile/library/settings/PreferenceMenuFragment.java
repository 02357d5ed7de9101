/*
 * Left-pane settings menu used in two-pane layouts, with a gateways entry and Wi-Fi and 3G display
 * quality lists. Tapping gateways opens Gateway or AddGateway in the content pane, depending on
 * whether any gateways exist. Quality changes arrive through the SharedPreferences listener and
 * are written to MainController settings. The gateway count summary is refreshed on resume and on
 * each "Settings.GatewayCountChanged" local broadcast. Both listeners are registered in onResume
 * and removed in onPause, so they act only while the fragment is resumed.
 */
package com.obtetra.accmobile.library.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;

public class PreferenceMenuFragment extends BasePreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener{
	
	private IntentFilter m_intentFilter;
	private BroadcastReceiver m_gatewayCountReceiver;
	
	private ListPreference m_wifiPref;
	private ListPreference	m_threeGPref;
	private Preference m_gatewaysPref;
	

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Load the preferences from an XML resource
        addPreferencesFromResource(R.layout.preference_setting_menu);
        
        // The key must match the preference declared in preference_setting_menu.
        m_gatewaysPref = findPreference("GatewaysPref");
        m_gatewaysPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
					// The target is chosen at each tap, since a gateway added in the content pane
					// does not recreate this menu.
					ACCPreferenceFragmentType fragmentType = ACCPreferenceFragmentType.AddGateway;
					if (MainController.getSettings().hasGateways())
					{
						fragmentType = ACCPreferenceFragmentType.Gateway;
					}
					navigateToFragment(fragmentType);
					// Returning false reports the click as not consumed.
					return false;
				}
		});
        
		m_wifiPref = (ListPreference) findPreference("WifiDisplayQualityPref");
		
		// The stored quality int is used as an index into the list's entries, so each
		// DisplayQuality_t value selects the entry at that position.
		m_wifiPref.setValueIndex(MainController.getSettings().getWifiDisplayQuality());
		// The summary shows the entry label for the selected value.
		m_wifiPref.setSummary(m_wifiPref.getEntry());
		
		m_threeGPref = (ListPreference) findPreference("ThreeGDisplayQualityPref");
		m_threeGPref.setValueIndex(MainController.getSettings().getThreeGDisplayQuality());
		m_threeGPref.setSummary(m_threeGPref.getEntry());

		// The filter is kept so onResume can register the same receiver with it again each time.
		m_intentFilter = new IntentFilter("Settings.GatewayCountChanged");
		m_gatewayCountReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {	

				// Rewrites the summary with the latest count whenever a gateway is added or
				// removed.
				if (m_gatewaysPref != null) {
				m_gatewaysPref.setSummary(Integer.toString(MainController.getSettings().getGatewayCount()));
				}
			}
		};

	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
     Bundle savedInstanceState) {
        
		return inflater.inflate(R.layout.preference_menu, container, false);
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        disableButton1();
    }	
	
	@Override
    public void onResume() {
        super.onResume();

      	// Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        
        // Set the number of gateways on display
      m_gatewaysPref.setSummary(Integer.toString(MainController.getSettings().getGatewayCount()));

      // Set up a broadcast receiver to receive changes in number of gateways.
      // (Adding and removal)
      MainController.getInstance().getLocalBroadcastManager().registerReceiver(m_gatewayCountReceiver, m_intentFilter);
    }
	
	@Override
    public void onPause() {
        super.onPause();

        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        
        MainController.getInstance().getLocalBroadcastManager().unregisterReceiver(m_gatewayCountReceiver);
    }
	
	private int  getDisplayQuality(String value)
	{
		// Any value not matched below stays medium.
		int res = Settings.DisplayQuality_t.medium;
		
		// Matches the list's stored values from getValue, not the displayed entries; for example
		// "High" maps to DisplayQuality_t.high.
		if (value.equals("Low"))
		{
			res = Settings.DisplayQuality_t.low;
		}
		else if (value.equals("Medium"))
		{
			res = Settings.DisplayQuality_t.medium;
		}
		else if (value.equals("High"))
		{
			res = Settings.DisplayQuality_t.high;
		}
		else if (value.equals("Maximum"))
		{
			res = Settings.DisplayQuality_t.maximum;
		}
		
		return res;
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
        String key) {
	
		// The changed key is resolved to its preference on this screen and compared by identity
		// with the two lists; any other key is ignored.
		Preference pref = findPreference(key);
		
		if ( pref == m_wifiPref)
		{
			String value = m_wifiPref.getValue();
			int res = getDisplayQuality(value);			
			
			// Set the WifiDisplayQuality
			MainController.getSettings().setWifiDisplayQuality(res);
			// Refreshes the summary so it shows the newly chosen entry.
			m_wifiPref.setSummary(m_wifiPref.getEntry());
		}
		else if ( pref == m_threeGPref)
		{
			String value = m_threeGPref.getValue();
			int res = getDisplayQuality(value);			
			
			// Set the ThreeGDisplayQuality
			MainController.getSettings().setThreeGDisplayQuality(res);
			m_threeGPref.setSummary(m_threeGPref.getEntry());
		}

    }
	
}
