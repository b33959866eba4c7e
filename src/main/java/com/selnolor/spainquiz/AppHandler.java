/*
 * Forwards each message it handles to its AppActivity, passing the message's data bundle to
 * refresh on the thread of the handler's looper.
 */
package com.selnolor.spainquiz;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class AppHandler  extends Handler
{
	private AppActivity activity = null;
	
	public AppHandler( AppActivity activity ) 
	{
		this.activity = activity;
	}
	
	@Override
	public void handleMessage( Message msg ) 
	{
		Bundle bundle = msg.getData();
		activity.refresh( bundle );
	}
}
