/*
 * Told when an IconPreference's disclosure image is tapped, given its pref context.
 */
package com.obtetra.accmobile.library.settings;

interface IconPreferenceCallback
{
	void detailDisclosureClicked( Object context );
}
