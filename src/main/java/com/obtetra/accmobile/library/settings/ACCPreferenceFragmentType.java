package com.obtetra.accmobile.library.settings;

// One entry per settings screen that can be navigated to with navigateToFragment().
enum ACCPreferenceFragmentType
{
	/**
	 * Gateway is the destination after a gateway is saved, left unchanged or cancelled.
	 */
	GeneralSettings,
	SavedViews,
	Cameras,
	Servers,
	Gateway,
	AddGateway,
	ServerResources,
	EditServer,
	Menu,
	AlarmListing,
}
