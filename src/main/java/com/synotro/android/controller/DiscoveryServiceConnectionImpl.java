package com.synotro.android.controller;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public class DiscoveryServiceConnectionImpl implements ServiceConnection {

	private Handler parent;
	private DiscoveryService service;

	public DiscoveryServiceConnectionImpl(Handler parent) {
		this.parent = parent;
		service = null;
	}

	/**
	 * After close() the parent is null, so later callbacks update no handler.
	 */
	public void close() {
		parent = null;
		service = null;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder obj) {
		// The binder must be a DiscoveryService.DiscoveryServiceBinder, or this cast throws
		// ClassCastException.
		service = ((DiscoveryService.DiscoveryServiceBinder) obj)
				.getService();

		if (parent != null) {
			Message m = Message.obtain();
			// 1: discovery service connected
			m.what = 1;
			m.obj = this.service;
			// The message is posted with a 10 ms delay, so the handler sees it after this callback
			// returns.
			parent.sendMessageDelayed(m, 10);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
		service = null;

		if (parent != null) {
			Message m = Message.obtain();
			// 2: discovery service disconnected
			m.what = 2;
			parent.sendMessageDelayed(m, 10);
		}
	}
}
