package com.pritetec.cipclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts MainCip whenever any registered broadcast is received.
 */
public class Boot extends BroadcastReceiver {

	// Opens the main activity when the broadcast is received
	@Override
	public void onReceive(Context context, Intent received) {

		Intent intent = new Intent(context, MainCip.class);
		// Needed because a BroadcastReceiver context has no activity task to start into.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	    
	}

}
