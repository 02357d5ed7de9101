/*
 * Hosts the settings screens: single-pane layouts show one content fragment, and two-pane layouts
 * show the left PreferenceMenuFragment next to a content fragment. Each screen is named by the
 * string form of ACCPreferenceFragmentType. That string is the fragment tag, the key in
 * fragmentWithStringFragmentTag and the value of m_currentFragment. Fragments call back through
 * PreferenceFragmentListener to switch screens, go to a video activity or set the pop-back flag.
 * The current tag and that flag are saved on state save and used to rebuild the screen on
 * recreation. Back is handled by a fixed parent map in onBackPressed, because content changes are
 * never added to a back stack.
 */
package com.obtetra.accmobile.library.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.R;
import com.obtetra.accmobile.library.alarm.AlarmListingFragment;
import com.obtetra.accmobile.library.video.LiveVideoActivity;

public class PreferenceBaseActivity extends Activity implements
		PreferenceFragmentListener {

	/**
	 * Bundle keys written in onSaveInstanceState and read back in
	 * configureUIOnConfigurationChanged.
	 */
	private final static String k_currentDisplayFragmentType = "CURRENT_DISPLAY_FRAGMENTTYPE";
	private final static String k_shouldPopbackToPreviousActivity = "shouldPopbackToPreviousActivity";

	/**
	 * Each tag is the enum's toString, so it compares equal to the tags built in
	 * navigateToFragment and matched in fragmentWithStringFragmentTag.
	 */
	public static final String k_preferenceFragmentGeneralSettings = ACCPreferenceFragmentType.GeneralSettings.toString();
	public static final String k_preferenceFragmentSavedViews = ACCPreferenceFragmentType.SavedViews.toString();
	public static final String k_preferenceFragmentCameras = ACCPreferenceFragmentType.Cameras.toString();
	public static final String k_preferenceFragmentServers = ACCPreferenceFragmentType.Servers.toString();
	public static final String k_preferenceFragmentGateways = ACCPreferenceFragmentType.Gateway.toString();
	public static final String k_preferenceFragmentAddGateways = ACCPreferenceFragmentType.AddGateway.toString();
	public static final String k_preferenceFragmentServerResources = ACCPreferenceFragmentType.ServerResources.toString();
	public static final String k_preferenceFragmentEditServer = ACCPreferenceFragmentType.EditServer.toString();
	public static final String k_FragmentAlarmListing = ACCPreferenceFragmentType.AlarmListing.toString();
	/**
	 * Used only to tag and find the left menu fragment; fragmentWithStringFragmentTag has no case
	 * for it.
	 */
	private	static final String k_preferenceFragmentMenu = ACCPreferenceFragmentType.Menu.toString();
	
	/**
	 * Tag of the content fragment on display, set after each add or replace so onBackPressed and
	 * onSaveInstanceState see the shown screen.
	 */
	private String 	m_currentFragment = PreferenceBaseActivity.k_preferenceFragmentGeneralSettings;
	/**
	 * When true, Back from SavedViews or Cameras finishes the activity instead of moving to
	 * ServerResources; it is set when the activity is started directly on one of those screens.
	 */
	private boolean	m_bShouldPopbackToPreviousActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainController.getInstance().startupSettings();
		
		setContentView(R.layout.preference_activity);

		// A null bundle means a fresh start driven by the intent; otherwise the activity is being
		// recreated, for example after rotation, and the saved tag decides the screen.
		if (savedInstanceState == null) {
			configureUi();
		}
		else {
			configureUIOnConfigurationChanged(savedInstanceState);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MainController.getInstance().startupSettings();
	}
	
	/*
	 * The activity is no longer visible
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		MainController.activityStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The tag stored here is the one configureUIOnConfigurationChanged restores.
		savedInstanceState.putString(k_currentDisplayFragmentType, m_currentFragment.toString());
		savedInstanceState.putBoolean(k_shouldPopbackToPreviousActivity, m_bShouldPopbackToPreviousActivity);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		// Default target; every branch below either overrides it or finishes and returns before
		// navigating.
		ACCPreferenceFragmentType destinationFragment = ACCPreferenceFragmentType.GeneralSettings;
		
        	// Special back handling based on the preference fragment currently on display.
        	if (m_currentFragment.equals(PreferenceBaseActivity.k_preferenceFragmentGeneralSettings))
            {
        		// Finish at the root of the settings hierarchy
        		finish();
        		return;
            }
        	else if (m_currentFragment.equals(PreferenceBaseActivity.k_preferenceFragmentGateways))
            {
        		// Finish unless it's a tablet in landscape mode
        		if (isPortrait())
        		{
        			destinationFragment = ACCPreferenceFragmentType.GeneralSettings;
        		}
        		else
        		{
        			finish();
        			return;
        		}
        		
            }
        	else if (m_currentFragment.equals(PreferenceBaseActivity.k_preferenceFragmentAddGateways))
            {
        		destinationFragment = ACCPreferenceFragmentType.Gateway;
            }
        	else if (m_currentFragment.equals(PreferenceBaseActivity.k_preferenceFragmentServers))
            {
        		destinationFragment = ACCPreferenceFragmentType.Gateway;
     
            }
        	else if (m_currentFragment.equals(PreferenceBaseActivity.k_preferenceFragmentServerResources))
            {
        		destinationFragment = ACCPreferenceFragmentType.Servers;
            }
        	else if (m_currentFragment.equals(PreferenceBaseActivity.k_preferenceFragmentEditServer))
            {
        		destinationFragment = ACCPreferenceFragmentType.Servers;
            }
        	else if (m_currentFragment.equals(PreferenceBaseActivity.k_preferenceFragmentSavedViews))
            {
        		// Set when the activity was started on this screen, so Back returns to the calling
        		// activity.
        		if (m_bShouldPopbackToPreviousActivity) {
        			finish();
        			return;
        		} else {
        			destinationFragment = ACCPreferenceFragmentType.ServerResources;
        		}

            }
        	else if (m_currentFragment.equals(PreferenceBaseActivity.k_preferenceFragmentCameras))
            {

        		if (m_bShouldPopbackToPreviousActivity) {
        			finish();
        			return;
        		} else {
        			destinationFragment = ACCPreferenceFragmentType.ServerResources;
        		}	
            }
            else
            {
            	// Just like the settings root, if it's a tablet in landscape mode, it displays
            	// The Gateways by default
            	if (  ! isPortrait())
                {
                      destinationFragment = ACCPreferenceFragmentType.Gateway;
                }
            }
        	
        	// navigateToFragment replaces the content without a back stack entry, so this mapping
        	// is the only Back history.
        	navigateToFragment(destinationFragment);
	}
	
	public void onButtonNextClicked(View view) {
		
		// Returns to the last video activity if one is known. CLEAR_TOP with SINGLE_TOP brings an
		// existing instance in the task forward instead of stacking a new one. Settings finish in
		// both cases.
		Class playerClass = MainController.getInstance().getLastVideoClass();

        if (null != playerClass)
        {
            Intent intent = new Intent(this, playerClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        finish();		
	}
	
	@Override
	public void navigateToFragment(ACCPreferenceFragmentType fragmentType)
	{
		// The enum string is both the lookup key and the fragment tag, so later findFragmentByTag
		// calls use this same value.
		String fragmentTag = fragmentType.toString();
		
		Fragment fragment = fragmentWithStringFragmentTag(fragmentTag);
		FragmentManager fm = getFragmentManager();
		// replace removes whatever is in the content container, which keeps one content fragment
		// on screen; the commit runs asynchronously.
		fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.preference_content_fragment_container, fragment, fragmentTag)
				.commit();
		
		// Set straight after scheduling the commit, so the tag names the target even before the
		// transaction runs.
		m_currentFragment = fragmentTag;
	}

	@Override
	public void launchDefaultActivity()
	{
		// Launch the default activity and finish the settings activity
		
        Intent intent = new Intent(this, LiveVideoActivity.class);
        // Reuses an existing LiveVideoActivity in the task and clears the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        
		finish();
	}
	
	@Override
	public void goBackToMainSetting()
	{
		// When getLaunchedSettings is true the root is GeneralSettings; otherwise Back to main
		// lands on Gateway.
		if (MainController.getInstance().getLaunchedSettings())
        {
			navigateToFragment(ACCPreferenceFragmentType.GeneralSettings);
        }
        else
        {
        	// Make sure to come back to the gateways if extra level was added from hamburger menu
        	navigateToFragment(ACCPreferenceFragmentType.Gateway);
        }
	}
	
	@Override
	public void clickOnRightNavigateButton()
	{
		// Same path as onButtonNextClicked, reached through the listener interface.
		Class playerClass = MainController.getInstance().getLastVideoClass();

        if (null != playerClass)
        {
            Intent intent = new Intent(this, playerClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        finish();
	}
	
	@Override
	public void setShouldPopbackToPreviousActivity(boolean flag)
	{
		m_bShouldPopbackToPreviousActivity = flag;
	}
	
	/*
	 * 
	 * PRIVATE METHODS
	 * 
	 */
	
	private Fragment fragmentWithStringFragmentTag(String fragmentTag) {
		// Returns null for any tag without a case here, including the menu tag.
		Fragment fragment = null;
		
		if (fragmentTag.equals(ACCPreferenceFragmentType.GeneralSettings.toString())) {
			fragment = new GeneralSettingsFragment();
		}
		else if (fragmentTag.equals(ACCPreferenceFragmentType.Gateway.toString())) {
			fragment = new GatewayFragment();
		}
		else if (fragmentTag.equals(ACCPreferenceFragmentType.Cameras.toString())) {
			fragment = new CamerasFragment();
		}
		else if (fragmentTag.equals(ACCPreferenceFragmentType.ServerResources.toString())) {
			fragment = new ServerResourcesFragment();
		}
		else if (fragmentTag.equals(ACCPreferenceFragmentType.Servers.toString())) {
			fragment = new ServerFragment();
		}
		else if (fragmentTag.equals(ACCPreferenceFragmentType.EditServer.toString())) {
			fragment = new EditServerFragment();
		}
		else if (fragmentTag.equals(ACCPreferenceFragmentType.SavedViews.toString())) {
			fragment = new SavedViewsFragment();
		}
		else if (fragmentTag.equals(ACCPreferenceFragmentType.AddGateway.toString())) {
			fragment = new AddGatewayFragment();
		}
		else if (fragmentTag.equals(ACCPreferenceFragmentType.AlarmListing.toString())) {
			fragment = new AlarmListingFragment();
		}

		return fragment;
	}
	
	/**
	 * Runs only on a fresh start; recreation goes through configureUIOnConfigurationChanged.
	 */
	private void configureUi() {
		if (isPortrait()) {
			configurePortraitUi();
		}
		else {
			configureLandscapeUi();
		}
	}
	
	private void configurePortraitUi() {
		Intent receivedIntent = getIntent();
		// Default used only without an intent; otherwise the ShouldLaunchPreferenceFragment extra
		// decides the screen.
		String bundleType = k_preferenceFragmentGeneralSettings;
		if (null != receivedIntent) {
			bundleType = receivedIntent.getStringExtra("ShouldLaunchPreferenceFragment");	
			boolean shouldPopbackToPreviousActivity = false;
			// Starting directly on SavedViews or Cameras sets the pop-back flag, so Back leaves
			// settings instead of walking up to ServerResources.
			if (bundleType.equals(k_preferenceFragmentSavedViews)) {
				shouldPopbackToPreviousActivity = true;
			} else if (bundleType.equals(k_preferenceFragmentCameras)) {
				shouldPopbackToPreviousActivity = true;
			}
			m_bShouldPopbackToPreviousActivity = shouldPopbackToPreviousActivity;
		}
		
		FragmentManager fm = getFragmentManager();
		// add is used because the container is empty on a fresh start.
		fm.beginTransaction().add(R.id.preference_content_fragment_container, fragmentWithStringFragmentTag(bundleType), bundleType)
				.commit();
		
		m_currentFragment = bundleType;
	}
	
	private void configureLandscapeUi() {
		
		Intent rcvdIntent = getIntent();
		String bundleType = PreferenceBaseActivity.k_preferenceFragmentGateways;
		
		if (null != rcvdIntent)
		{
			bundleType = rcvdIntent.getStringExtra("ShouldLaunchPreferenceFragment");
			
			boolean shouldPopbackToPreviousActivity = false;
			if (bundleType.equals(k_preferenceFragmentSavedViews)) {
				shouldPopbackToPreviousActivity = true;
			} else if (bundleType.equals(k_preferenceFragmentCameras)) {
				shouldPopbackToPreviousActivity = true;
			}
			
			m_bShouldPopbackToPreviousActivity = shouldPopbackToPreviousActivity;
		}
		
		// In two-pane, a request for GeneralSettings shows Gateway in the content pane.
		if (bundleType.equals(PreferenceBaseActivity.k_preferenceFragmentGeneralSettings))
		{
			bundleType = PreferenceBaseActivity.k_preferenceFragmentGateways;
		}
		
		// This override applies whatever the extra asked for, so with no gateways even a Cameras
		// request opens AddGateway.
		if (! MainController.getSettings().hasGateways())
		{
			// Without gateways, show the add gateway fragment instead.
			
			bundleType = k_preferenceFragmentAddGateways;			
		}
		
		// Setup the Landscape Mode (Two Fragments)
		FragmentManager fm = getFragmentManager();
		// Content and menu are added in separate transactions, each with its own tag; the menu tag
		// lets configureLeftMenuFragment find it after recreation.
		fm.beginTransaction()
				.add(R.id.preference_content_fragment_container, fragmentWithStringFragmentTag(bundleType), bundleType)
				.commit();
		
		fm.beginTransaction()
		.add(R.id.preference_menu_fragment_container, new PreferenceMenuFragment(), k_preferenceFragmentMenu)
		.commit();
		
		m_currentFragment = bundleType;


	}
	
	
	private void configureUIOnConfigurationChanged(Bundle savedInstanceState) {
		// Values written by onSaveInstanceState; the flag is restored before the content is
		// rebuilt.
		String currentDisplayFragment = savedInstanceState.getString(k_currentDisplayFragmentType);
		boolean shouldPopbackToPreviousActivity = savedInstanceState.getBoolean(k_shouldPopbackToPreviousActivity);
		m_bShouldPopbackToPreviousActivity = shouldPopbackToPreviousActivity;
		configureContentFragment(currentDisplayFragment);
		configureLeftMenuFragment();
	}
	
	private void configureLeftMenuFragment() {
		if (isPortrait()) {
			return;
		}
		
		// A menu fragment restored by the framework is reused; a new one is added only when none
		// carries the menu tag.
		PreferenceMenuFragment preferenceMenuFragment = (PreferenceMenuFragment)getFragmentManager().findFragmentByTag(PreferenceBaseActivity.k_preferenceFragmentMenu);
		
		if (preferenceMenuFragment == null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction()
			.add(R.id.preference_menu_fragment_container, new PreferenceMenuFragment(), PreferenceBaseActivity.k_preferenceFragmentMenu)
			.commit();
		}
	}
	
	private void configureContentFragment(String currentDisplayFragment) {
		// Android restores fragments from the saved state by itself. Removing the restored content
		// fragment before adding a new one keeps a single content fragment in the container.
		removeFragmentIfNeeded(currentDisplayFragment);
		String fragmentTag = currentDisplayFragment;
		Fragment fragment;
		
		// Landscape mode
		boolean bLaunchLandscape = !isPortrait();
		// After rotating from single pane on GeneralSettings into two-pane, the content becomes
		// Gateway if gateways exist, else AddGateway, as in configureLandscapeUi.
		if (currentDisplayFragment.equals(ACCPreferenceFragmentType.GeneralSettings.toString()) && bLaunchLandscape)
        {
            if (MainController.getSettings().hasGateways())
            {
                fragment = new GatewayFragment();
                fragmentTag = ACCPreferenceFragmentType.Gateway.toString();
            }
            else
            {
			    fragment = new AddGatewayFragment();
			    fragmentTag = ACCPreferenceFragmentType.AddGateway.toString();
            }
    	}
		else {
			fragment = fragmentWithStringFragmentTag(currentDisplayFragment);
		}
		
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction()
		.add(R.id.preference_content_fragment_container, fragment, fragmentTag)
		.commit();
		
		m_currentFragment = fragmentTag;
	}
	
	private void removeFragmentIfNeeded(String currentDisplayFragment) {
		Fragment currentFragment = getFragmentManager().findFragmentByTag(currentDisplayFragment);
		
		if (currentFragment != null) {
			FragmentManager fm = getFragmentManager();
			fm.beginTransaction()
			.remove(currentFragment)
			.commit();
		}
	}
	
	private boolean isPortrait() {
			
		// Single- or two-pane is decided by whether the loaded layout has the menu container, so
		// "portrait" here means the single-pane layout was chosen.
		return (findViewById(R.id.preference_menu_fragment_container) == null);		
	}
}
