package com.torbenix.motiondnaapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Used to restart the MotionDNA API service. Need to define as part of your manifest
 * for your application.
 */
public class MotionDnaRestarterBroadcastReceiver extends BroadcastReceiver {

    /**
     * Starts the service with an intent that has no extras; onStartCommand then rebuilds the
     * session from shared preferences if headless start is enabled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(MotionDnaRestarterBroadcastReceiver.class.getSimpleName(), "Received Broadcast Message to Restart MotionDNAService");
        context.startService(new Intent(context, MotionDnaApplicationService.class));
    }
}
