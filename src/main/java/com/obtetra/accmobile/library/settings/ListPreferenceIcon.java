/*
 * Gives a list preference drawn with the preference_edit layout instead of the default row, while
 * choice handling is unchanged from ListPreference.
 */
package com.obtetra.accmobile.library.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.obtetra.accmobile.library.R;

public class ListPreferenceIcon extends ListPreference
{
	public ListPreferenceIcon( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		
		setLayoutResource( R.layout.preference_edit );
	}
}
