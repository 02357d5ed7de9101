/*
 * Callbacks through which settings fragments ask their host to switch screens, leave settings or
 * set the Back behaviour.
 */
package com.obtetra.accmobile.library.settings;

public interface PreferenceFragmentListener {
	void navigateToFragment(ACCPreferenceFragmentType fragmentType);
	void launchDefaultActivity();
	void goBackToMainSetting();
	void clickOnRightNavigateButton();
	void setShouldPopbackToPreviousActivity(boolean flag);
}
