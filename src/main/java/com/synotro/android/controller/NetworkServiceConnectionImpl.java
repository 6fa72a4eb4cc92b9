/*
 * Passes the bind state of NetworkService to a Handler: a connection posts message 1 with the
 * service as obj, a disconnection posts message 2, each after 10 ms. close() drops the handler and
 * service, so later callbacks still update the service field but post nothing.
 */
package com.synotro.android.controller;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public class NetworkServiceConnectionImpl implements ServiceConnection {

  private NetworkService service;
  private Handler parent;

  public NetworkServiceConnectionImpl(Handler parent) {
    this.parent = parent;
    this.service = null;
  }

  void close() {
    this.parent = null;
    this.service = null;
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder boundService ) {
    // The binder must be a NetworkService.NetworkServiceBinder, so this connection only suits
    // binds to that service.
    service = ((NetworkService.NetworkServiceBinder)boundService).getService();
    if(parent != null) {
      Message m = Message.obtain();
      m.what = 1;
      m.obj = service;
      parent.sendMessageDelayed(m, 10);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    service = null;
    if(parent != null)
      parent.sendEmptyMessageDelayed(2, 10);
  }
}
