package com.torbenix.motiondnaapi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the app in the foreground while MotionDna runs, so the platform goes on delivering
 * location and sensor data. MotionDnaApplication.configureForegroundService starts it with the
 * TITLE, SUBTITLE and ICON extras, which become the notification's title, text and small icon,
 * and stops it again; the notification goes with the service.
 */
public class MotionDnaForegroundService extends Service {
    static final String CHANNEL_ID = "MotionDnaForegroundService";
    static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // From O on a notification needs a channel; creating an existing channel again changes
        // nothing, so every start may do it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "MotionDna", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // A start without extras, or with ICON 0 (no icon set), shows the default system drawable;
        // without extras there is no text either.
        int icon = intent.getIntExtra("ICON", 0);
        builder.setContentTitle(intent.getStringExtra("TITLE"))
                .setContentText(intent.getStringExtra("SUBTITLE"))
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
