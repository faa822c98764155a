/*
 * Broadcast receiver whose onReceive takes no action for any intent it receives.
 */
package com.Torlarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
	}
}
