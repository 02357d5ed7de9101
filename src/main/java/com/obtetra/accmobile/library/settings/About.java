/*
 * Shows the about layout and fills its version field with the installed package's versionName.
 */
package com.obtetra.accmobile.library.settings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.obtetra.accmobile.library.R;

/**
 * The About screen: the app's version, copyright and support contacts.
 */
public class About extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		try
		{
			// If the lookup throws NameNotFoundException, only the stack trace is printed and the
			// version view keeps the layout's own text.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.version)).setText(version);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
