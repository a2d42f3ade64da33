/*
 * Drives MotionDnaApplicationService and MotionDnaForegroundService through Robolectric's service
 * controllers and checks what they do on start, bind, task removal and destroy. The headless
 * service builds or reuses a MotionDnaApplication and replays into it the settings saved in shared
 * preferences. WatchingJNI records the resulting native calls as strings. Once a bound app sets
 * its callback, the service hands results and errors to that app. Destroy broadcasts a restart
 * unless the task was removed first. The foreground service is started from the intent the
 * application queued, so each check pops that intent before building the service.
 */
package com.torbenix.motiondnaapi;

import static com.torbenix.motiondnaapi.MotionDnaApplicationTest.MOTION_DNA_PERMISSIONS;
import static com.torbenix.motiondnaapi.MotionDnaApplicationTest.idleMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.example.app.BoundApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MotionDnaServiceTest {
    /**
     * The action of the broadcast that destroy sends; the test compares the first broadcast intent
     * against it.
     */
    static final String RESTART = "com.torbenix.motiondnaapi.RestartMotionDNA";

    Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // lastKnownExternalPositioningState is static and outlives a test, so each test starts
        // from EXTERNAL_UNDEFINED; headlessStartAppliesTheSavedSettings relies on this to see the
        // saved LOW_ACCURACY arrive there.
        MotionDnaApplication.lastKnownExternalPositioningState = MotionDna.ExternalPositioningState.EXTERNAL_UNDEFINED;
    }

    @Test
    public void headlessStartBuildsAndRunsItsOwnApplication() {
        ServiceController<MotionDnaApplicationService> controller = Robolectric.buildService(MotionDnaApplicationService.class).create();
        MotionDnaApplicationService service = controller.get();

        // Called directly with no app in place, onStartCommand makes the service build its own
        // MotionDnaApplication, with itself as the callback and the device ID from Utilities, and
        // asks to be restarted sticky.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        MotionDnaApplication app = service.mDnaApp;
        assertSame(service, app.motionDna);
        assertEquals(Utilities.getDeviceID(context), app.getDeviceID());

        // A second start command keeps the application built by the first instead of building
        // another.
        controller.startCommand(0, 2);
        assertSame(app, service.mDnaApp);
    }

    @Test
    public void headlessStartAppliesTheSavedSettings() {
        // Location permissions and an enabled GPS provider let the saved location and positioning
        // settings take effect.
        shadowOf(context).grantPermissions(MOTION_DNA_PERMISSIONS);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The developer key lives in a separate preferences file from the other settings. Each
        // setting below is a flag saying it was set, plus a Value, State or EnumString key holding
        // what it was set to.
        context.getSharedPreferences("ServiceSettings", Context.MODE_PRIVATE).edit().putString("devkey", "saved-key").commit();
        context.getSharedPreferences("MotionDNAServiceSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("setLocationTorbenix", true)
                .putBoolean("setLocationGPSOnly", true)
                .putBoolean("setHeadingMagInDegrees", true)
                .putBoolean("setCallbackUpdateRateInMs", true).putFloat("setCallbackUpdateRateInMsValue", 250)
                .putBoolean("setNetworkUpdateRateInMs", true).putFloat("setNetworkUpdateRateInMsValue", 500)
                .putBoolean("setMapCorrectionEnabled", true).putBoolean("setMapCorrectionEnabledState", true)
                .putBoolean("setBinaryFileLoggingEnabled", true).putBoolean("setBinaryFileLoggingEnabledState", true)
                .putBoolean("startRemoteSensing", true)
                .putBoolean("setPowerMode", true).putString("setPowerModeEnumString", "PERFORMANCE")
                .putBoolean("setExternalPositioningState", true).putString("setExternalPositioningStateEnumString", "LOW_ACCURACY")
                .commit();
        ServiceController<MotionDnaApplicationService> controller = Robolectric.buildService(MotionDnaApplicationService.class).create();
        MotionDnaApplicationService service = controller.get();
        // An app put in place before the start command is reused, so WatchingJNI can be attached
        // before any native call happens.
        service.mDnaApp = new MotionDnaApplication(service, true);
        WatchingJNI jni = WatchingJNI.watch(service.mDnaApp);

        controller.startCommand(0, 1);

        // The service replays the settings in a fixed order, after startMotionDna with the saved
        // key and device ID, so the whole list compares exactly. The three location flags give
        // three setLocationInitializationType calls, and startRemoteSensing gives startUDP.
        assertEquals(Arrays.asList(
                "startMotionDna[saved-key, " + Utilities.getDeviceID(context) + "]",
                "setLocationInitializationType[2]",
                "setLocationInitializationType[3]",
                "setLocationInitializationType[4]",
                "setUpdateRateInMs[250.0]",
                "setNetworkUpdateRateInMs[500.0]",
                "setMapCorrectionEnabled[true]",
                "setBinaryFileLoggingEnabled[true]",
                "startUDP[]",
                "nativeSetPowerMode[2]"), jni.calls);
        // The external positioning state makes no native call here; it shows up in the static
        // field instead.
        assertEquals(MotionDna.ExternalPositioningState.LOW_ACCURACY, MotionDnaApplication.lastKnownExternalPositioningState);
        // Stops the app that the replayed settings set running.
        service.mDnaApp.stop();
    }

    @Test
    public void boundAppReceivesResultsAndErrorsInsteadOfTheService() {
        ServiceController<MotionDnaApplicationService> controller = Robolectric.buildService(MotionDnaApplicationService.class).create();
        controller.startCommand(0, 1);
        RecordingCallback appCallback = new RecordingCallback();

        // The binder from onBind leads to the service, and the callback set through it replaces
        // the service as receiver of errors and results.
        BoundApp.serviceOf(controller.get().onBind(new Intent())).setMotionDnaCallback(appCallback);
        // Error code 1 arrives as ERROR_AUTHENTICATION_FAILED, and the JSON with its single value0
        // entry yields one result.
        controller.get().mDnaApp.jni.reportError(1, "refused");
        controller.get().mDnaApp.jni.receiveResultData("{\"value0\":{}}");
        // Both reports reach the callback through posts to the main looper, so nothing is recorded
        // until the looper is idled.
        idleMainLooper();

        assertEquals(Arrays.asList(MotionDna.ErrorCode.ERROR_AUTHENTICATION_FAILED), appCallback.errors);
        assertEquals(1, appCallback.results.size());
    }

    @Test
    public void destroyAsksTheReceiverToStartTheServiceAgain() {
        // Destroying a service that was only created is enough to send the restart broadcast.
        // Idling delivers it to the receiver, which then starts the service again.
        Robolectric.buildService(MotionDnaApplicationService.class).create().destroy();
        idleMainLooper();

        assertEquals(RESTART, shadowOf(context).getBroadcastIntents().get(0).getAction());
        assertEquals(MotionDnaApplicationService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void destroyAfterTaskRemovedDoesNotRestart() {
        // priorLocation is set first, so its clearing by onTaskRemoved can be seen.
        context.getSharedPreferences("MotionDNAServiceSettings", Context.MODE_PRIVATE).edit().putBoolean("priorLocation", true).commit();
        ServiceController<MotionDnaApplicationService> controller = Robolectric.buildService(MotionDnaApplicationService.class).create();

        // Removing the task clears priorLocation and keeps the destroy that follows from
        // broadcasting a restart.
        controller.get().onTaskRemoved(new Intent());
        controller.destroy();
        idleMainLooper();

        assertFalse(context.getSharedPreferences("MotionDNAServiceSettings", Context.MODE_PRIVATE).getBoolean("priorLocation", true));
        assertTrue(shadowOf(context).getBroadcastIntents().isEmpty());
    }

    @Test
    public void serviceRunningIsReadFromTheActivityManager() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The check asks the ActivityManager for running services, and the shadow reports none
        // yet.
        assertFalse(MotionDnaApplicationService.isMotionDNAServiceRunning(context));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, MotionDnaApplicationService.class);
        // Once the shadow lists a service whose component is MotionDnaApplicationService, the
        // check turns true.
        shadowOf(activityManager).setServices(Collections.singletonList(running));

        assertTrue(MotionDnaApplicationService.isMotionDNAServiceRunning(context));
    }

    // Starts the foreground service as the host would, with the intent that the application sent.
    static ServiceController<MotionDnaForegroundService> startedForegroundService(Application context) {
        // getNextStartedService removes the intent it returns, so each call here takes the next
        // start the application asked for.
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(MotionDnaForegroundService.class.getName(), intent.getComponent().getClassName());
        // Building the service with that very intent is how the notification settings the
        // application put in it reach the service.
        return Robolectric.buildService(MotionDnaForegroundService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void foregroundServiceShowsItsNotificationUntilStopped() {
        MotionDnaApplication app = new MotionDnaApplication(new RecordingCallback());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The title, text and icon given here travel in the start intent and end up on the
        // foreground notification.
        app.startForegroundService("Navigation", "Finding your way", android.R.drawable.ic_dialog_map);
        ServiceController<MotionDnaForegroundService> controller = startedForegroundService(context);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Navigation", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Finding your way", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.ic_dialog_map, notification.getSmallIcon().getResId());
        // The service creates the notification channel it posts to, and exactly one notification
        // is showing.
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
        assertEquals(1, shadowOf(notificationManager).size());

        // Disabling asks the platform to stop the service; the notification goes away only once
        // the controller destroys it.
        app.setForegroundServiceEnabled(false);
        assertEquals(MotionDnaForegroundService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertEquals(0, shadowOf(notificationManager).size());

        // Started again with no arguments, the notification shows ic_dialog_info rather than the
        // ic_dialog_map used before.
        app.startForegroundService();
        notification = shadowOf(startedForegroundService(context).get()).getLastForegroundNotification();
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());

        // Enabled with no notification set, the service gets ICON 0 and shows the default icon.
        MotionDnaApplication unset = new MotionDnaApplication(new RecordingCallback());
        unset.setForegroundServiceEnabled(true);
        notification = shadowOf(startedForegroundService(context).get()).getLastForegroundNotification();
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
    }
}
