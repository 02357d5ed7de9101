/*
 * Called by IconPreference on the first view request after the listener is set.
 */
package com.obtetra.accmobile.library.settings;

public interface IconPreferenceCreateListener
{
	void onIconPreferenceCreate( IconPreference iconPreference );
}
