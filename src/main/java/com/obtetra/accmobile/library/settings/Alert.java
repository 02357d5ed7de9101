package com.obtetra.accmobile.library.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtetra.accmobile.library.R;

/**
 * A dialog-styled message with an OK button that closes it. Extras: "Title" and "Body".
 */
public class Alert extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert);

		setTitle(getIntent().getStringExtra("Title"));
		((TextView) findViewById(R.id.message)).setText(getIntent().getStringExtra("Body"));
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
