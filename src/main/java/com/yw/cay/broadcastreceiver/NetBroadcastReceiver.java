/*
 * Passes every received broadcast on to the static listener list that callers add to and remove
 * from; the intent itself is not inspected.
 */
package com.yw.cay.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Tells each registered listener that the network connection changed. */
public class NetBroadcastReceiver extends BroadcastReceiver {

	public static List<NetworkChangeListener> listeners = new ArrayList<NetworkChangeListener>();

	public interface NetworkChangeListener {
		void onNetworkChanged();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Iterates a copy, so a listener that removes itself during the callback causes no
		// ConcurrentModificationException.
		for (NetworkChangeListener listener : new ArrayList<NetworkChangeListener>(listeners)) {
			listener.onNetworkChanged();
		}
	}
}
