/*
 * Handles C2DM callbacks and turns pushed messages into status-bar notifications. A new
 * registration id is passed to NetworkService as a sticky broadcast. Each incoming message picks
 * an activity to open from its extras and shows a notification that launches it. Unregistration
 * and errors are only logged.
 */
package com.synotro.android.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

/** C2DMReceiver class handles the registration events and the messages of
 * C2DM (Android Cloud to Device Messaging) and shows the messages as notifications.
 */

public class C2DMReceiver extends C2DMBaseReceiver {
    private static final String TAG = "com.synotro.android.controller.C2DMReceiver";
    /**
     * Fetched on the first message that has extras and reused for every later notification.
     */
    private NotificationManager mNM = null;

    /**
     * Delegates to the sender-taking constructor with App.C2DM_SENDER as the sender id.
     */
    public C2DMReceiver() {
        this(App.C2DM_SENDER);
    }

    public C2DMReceiver(String senderUID) {
        super(senderUID);
    }

    @Override
    public void onRegistration(Context context, String registrationId) {
        // The broadcast carries CMD_REGISTRATION as the command, TRUE as the subject and the new
        // registration id.
        Intent intent1 = new Intent();
        intent1.setAction(NetworkService.NETWORK_ACTION);
        intent1.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_REGISTRATION);
        intent1.putExtra(Intent.EXTRA_SUBJECT, Boolean.TRUE);
        intent1.putExtra(Intent.EXTRA_UID, registrationId);
        // Restricting the broadcast to this app's package keeps the registration id from reaching
        // other apps' receivers.
        intent1.setPackage(context.getPackageName());
        // A sticky broadcast stays after delivery, so a receiver registered later still gets the
        // latest registration id.
        context.sendStickyBroadcast(intent1);
    }

    @Override
    public void onUnregistered(Context context) {
        Log.w("C2DMReceiver-onUnregistered", "got here!");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.w("C2DMReceiver-onError", errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A message without extras is dropped and shows no notification.
        if (bundle != null) {
            if (mNM == null) {
                mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            Intent target = null;
            // Keys are checked in order: guid, then url, then neither. For example, a bundle
            // holding both guid and url opens Main with ACTION_PICK and ignores the url.
            if (bundle.containsKey("guid")) {
                target = new Intent(this, Main.class);
                target.setAction(Intent.ACTION_PICK);
                target.putExtra(Intent.EXTRA_SUBJECT, bundle.getString("guid"));
            } else if (bundle.containsKey("url")) {
                target = new Intent(this, URLHandler.class);
                target.putExtra(Intent.EXTRA_TEXT, bundle.getString("url"));
            } else {
                target = new Intent(this, Main.class);
            }
            if (target != null) {
                // The optional type and action strings are copied onto whichever target was
                // chosen.
                if (bundle.containsKey("type")) {
                    target.putExtra(Intent.EXTRA_KEY_EVENT, bundle.getString("type"));
                }
                if (bundle.containsKey("action")) {
                    target.putExtra(Intent.EXTRA_INTENT, bundle.getString("action"));
                }
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The title falls back to the app name when the message has no title.
                showNotification(bundle.getString("msg"), bundle.containsKey("title") ? bundle.getString("title") : getString(R.string.app_name), target);
            }
        }
    }

    private void showNotification(CharSequence msg, CharSequence title, Intent intent) {
        Notification notification = new Notification(R.drawable.icon, msg, System.currentTimeMillis());
        // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent for the same activity has
        // its extras replaced by this message's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, title, Html.fromHtml("<p>" + msg + "</p>"), contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        // Every notification uses the same id, so each new message replaces the previous one
        // rather than stacking.
        mNM.notify(R.string.app_name, notification);
    }
}
