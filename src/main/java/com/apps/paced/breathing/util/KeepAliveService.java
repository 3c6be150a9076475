/*
 * A bound service that, once a client binds, runs in the foreground with a notification that
 * reopens MainActivity, and leaves the foreground when the client unbinds. onBind returns a plain
 * Binder, which exposes no methods.
 */
package com.apps.paced.breathing.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.apps.paced.breathing.MainActivity;
import com.apps.paced.breathing.R;

public class KeepAliveService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    // startForeground posts the notification under this id, and stopForeground(true) later removes
    // it.
    int notificationId = 131243;
    Intent returnedIntent = new Intent(this, MainActivity.class);
    // Request code 0 and flags 0 make a tapped notification start MainActivity through this
    // intent.
    PendingIntent returnedPendingIntent = PendingIntent.getActivity(this, 0,
            returnedIntent, 0);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    builder.setSmallIcon(R.drawable.ic_stat_notif)
            .setColor(getResources().getColor(R.color.notification_color))
            .setContentIntent(returnedPendingIntent)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_text));
    Notification n = builder.build();
    startForeground(notificationId, n);
    return new Binder();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Removes the notification; returning false means onRebind is not called when a client binds
    // again.
    stopForeground(true);
    return false;
  }
}
