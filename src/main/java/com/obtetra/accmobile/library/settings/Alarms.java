package com.obtetra.accmobile.library.settings;

import android.preference.PreferenceActivity;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.webservice.Server;

import java.util.Observable;
import java.util.Observer;

public class Alarms extends PreferenceActivity implements Observer
{
	private Server m_server;
	
	@Override
	public void update(Observable observable, Object arg)
	{
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Registers for network updates only while a server is set and reports connected; nothing
		// in this class sets m_server. onPause deregisters every time, which does nothing if it was
		// never added.
		if(m_server != null && m_server.getStatus() == Server.ServerStatus_t.connected)
			MainController.getNetwork().addObserver(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		MainController.getNetwork().deleteObserver(this);
	}
}
