/*
 * Lists the preset names passed in the launching intent and returns the tapped row, offset by one,
 * as the activity result before finishing.
 */
package com.obtetra.accmobile.library.video;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obtetra.accmobile.library.MainController;

public class PresetsActivity extends ListActivity
{
	/**
	 * Extra key under which PTZActivity sends the names array.
	 */
	public static final String kPresetsKey = "com.obtetra.accmobile.Presets";

	String [] m_presets = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		Bundle extras = i.getExtras();	
		m_presets = extras.getStringArray(kPresetsKey);		
		// With no array under the key, no adapter is set and the list stays empty.
		if ( m_presets != null )
		{
			setListAdapter(new ArrayAdapter<>( this, android.R.layout.simple_list_item_1, m_presets ));
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {		
		ACCVideoActivity.showCenteredToast(this, m_presets[position]);
	
		// Tapping the first row returns 1, which PTZActivity turns back into index 0.
		setResult(position + 1 /* don't return zero */);		
		finish();
	}
    
    @Override
    protected void onStop()
    {
        super.onStop();
        MainController.activityStop();
    }
}
