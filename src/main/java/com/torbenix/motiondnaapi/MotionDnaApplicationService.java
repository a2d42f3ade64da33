/*
 * Hosts a MotionDnaApplication inside an Android service so that it keeps running without an
 * activity. On each start command, the service makes itself the callback, starts the app with the
 * dev key saved in the "ServiceSettings" preferences, and then replays the options saved in
 * "MotionDNAServiceSettings". Bound clients get the service instance through the binder and can
 * call setMotionDnaCallback to route results to themselves. onTaskRemoved and onDestroy share the
 * userInitiatedQuit flag, which decides whether a restart broadcast is sent. The callback methods
 * are left empty.
 */
package com.torbenix.motiondnaapi;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;

/**
 * Implementing MotionDnaInterface lets the service act as its own callback while no client is
 * bound.
 */
public class MotionDnaApplicationService extends Service implements MotionDnaInterface {
    int counter = 0;
    /**
     * Stays null until setMotionDnaCallback runs, either from onStartCommand or from a bound
     * client.
     */
    public MotionDnaApplication mDnaApp;

    /**
     * A single binder is created per service instance and returned on every bind.
     */
    private final IBinder mBinder = new MotionDnaApplicationServiceBinder();

    public class MotionDnaApplicationServiceBinder extends Binder {
        /**
         * Returns the enclosing service, so a bound client can call setMotionDnaCallback or reach
         * mDnaApp directly.
         */
        public MotionDnaApplicationService getService() {
            return MotionDnaApplicationService.this;
        }
    }

    public MotionDnaApplicationService(){
        //empty constructor is req. by the android system
    }

    /**
     * The argument is not stored, so mDnaApp stays null after this constructor just as after the
     * empty one.
     */
    public MotionDnaApplicationService(MotionDnaInterface motionDnaCallback){
    }


    /**
     * Only the first call constructs the app, with isServiceInstance true. Later calls swap the
     * callback on the existing app. For example, after a headless start sets the service as
     * callback, a bound activity passing itself receives later MotionDna objects instead.
     */
    public void setMotionDnaCallback(MotionDnaInterface motionDnaCallback) {
        Log.i(this.getClass().getSimpleName(),"Initializing MotionDNA Service with Existing Application");

        boolean isServiceInstance = true;
        if(mDnaApp == null) {
            mDnaApp = new MotionDnaApplication(motionDnaCallback,isServiceInstance);
            Log.v(this.getClass().getSimpleName(),"creating service instance of MDNA Application");
        }else{
            mDnaApp.setMotionDnaCallback(motionDnaCallback);
            Log.v(this.getClass().getSimpleName(),"configuring existing instance of MDNA Application");
        }

    }
    public static boolean isMotionDNAServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MotionDnaApplicationService.class.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", "false");
        return false;
    }

    /**
     * Because this flag is static, it is shared by every instance of the service. While it is
     * true, each start command initializes and runs the app.
     */
    static boolean headlessServiceStart = true;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(this.getClass().getSimpleName(),"Starting MotionDNA Service");


       // The superclass return value is ignored, and START_STICKY is returned instead.
       super.onStartCommand(intent,flags,startId);

        if(headlessServiceStart){
            // This call must come before runMotionDna, because it is what creates mDnaApp on the
            // first start.
            setMotionDnaCallback(this);

            Log.v(this.getClass().getSimpleName(),"Setting Service as Callback");
            SharedPreferences sharedPref = getSharedPreferences(
                    "ServiceSettings", Context.MODE_PRIVATE);
            String key = sharedPref.getString("devkey", "");
            Log.v(this.getClass().getSimpleName(),"DEV KEY: "+key);

            // The saved options are applied only after this call, so they act on the app that is
            // already running.
            mDnaApp.runMotionDna(key);
            configureMotionDnaInitializationFromSharedPreferences();
        }


        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // passed then may be null, but it is not read here.
        return START_STICKY;
    }


    /**
     * Each option is applied only when its own boolean flag is true, and a missing flag reads as
     * false. Companion value keys fall back to 0 or false. For example, with
     * setCallbackUpdateRateInMs true and a value of 100, setCallbackUpdateRateInMs(100f) is
     * called.
     */
    private void configureMotionDnaInitializationFromSharedPreferences(){
        SharedPreferences sharedPref = getSharedPreferences(
                "MotionDNAServiceSettings", Context.MODE_PRIVATE);

        if(sharedPref.getBoolean("setLocationTorbenix",false)){
            Log.v(this.getClass().getSimpleName(),"Found saved preference for setLocationTorbenix");
            mDnaApp.setLocationTorbenix();
        }

        if(sharedPref.getBoolean("setLocationGPSOnly",false)){
            Log.v(this.getClass().getSimpleName(),"Found saved preference for setLocationGPSOnly");
            mDnaApp.setLocationGPSOnly();
        }

        if(sharedPref.getBoolean("setHeadingMagInDegrees",false)){
            Log.v(this.getClass().getSimpleName(),"Found saved preference for setHeadingMagInDegrees");
            mDnaApp.setHeadingMagInDegrees();
        }

        if(sharedPref.getBoolean("setCallbackUpdateRateInMs",false)){
            Log.v(this.getClass().getSimpleName(),"Found saved preference for setCallbackUpdateRateInMs");
            mDnaApp.setCallbackUpdateRateInMs(sharedPref.getFloat("setCallbackUpdateRateInMsValue",0));
        }

        if(sharedPref.getBoolean("setNetworkUpdateRateInMs",false)){
            Log.v(this.getClass().getSimpleName(),"Found saved preference for setNetworkUpdateRateInMs");
            mDnaApp.setNetworkUpdateRateInMs(sharedPref.getFloat("setNetworkUpdateRateInMsValue",0));
        }

        if(sharedPref.getBoolean("setMapCorrectionEnabled",false)){
            Log.v(this.getClass().getSimpleName(),"Found saved preference for setMapCorrectionEnabled");
            mDnaApp.setMapCorrectionEnabled(sharedPref.getBoolean("setMapCorrectionEnabledState",false));
        }

        if(sharedPref.getBoolean("setBinaryFileLoggingEnabled",false)){
            Log.v(this.getClass().getSimpleName(),"Found saved preference for setBinaryFileLoggingEnabled");
            mDnaApp.setBinaryFileLoggingEnabled(sharedPref.getBoolean("setBinaryFileLoggingEnabledState",false));
        }


        if(sharedPref.getBoolean("startRemoteSensing",false)){
            Log.v(this.getClass().getSimpleName(),"Found saved preference for startRemoteSensing");
            mDnaApp.startRemoteSensing();
        }

        if(sharedPref.getBoolean("setPowerMode",false)){
            Log.v(this.getClass().getSimpleName(),"Found saved preference for setPowerMode: "+sharedPref.getString("setPowerModeEnumString",""));
            // The stored string must match a PowerConsumptionMode constant name exactly, otherwise
            // valueOf throws IllegalArgumentException.
            mDnaApp.setPowerMode(MotionDna.PowerConsumptionMode.valueOf(sharedPref.getString("setPowerModeEnumString","")));
        }

        if(sharedPref.getBoolean("setExternalPositioningState",false)){
            Log.v(this.getClass().getSimpleName(),"Found saved preference for setExternalPositioningState: "+sharedPref.getString("setExternalPositioningStateEnumString",""));
            // The same exact-name rule applies to ExternalPositioningState.
            mDnaApp.setExternalPositioningState(MotionDna.ExternalPositioningState.valueOf(sharedPref.getString("setExternalPositioningStateEnumString","")));
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Set by onTaskRemoved and read by onDestroy to skip the restart.
     */
    boolean userInitiatedQuit = false;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.v(this.getClass().getSimpleName(), "onTaskRemoved called for motionDNAservice!!");
        SharedPreferences sharedPref = getSharedPreferences(
                "MotionDNAServiceSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // apply writes to disk asynchronously, so onTaskRemoved does not block on the write.
        editor.putBoolean("priorLocation",false);
        editor.apply();
        userInitiatedQuit=true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v(this.getClass().getSimpleName(), "onDestroy called for motionDNAservice!!");
        if(userInitiatedQuit) {
            Log.v(this.getClass().getSimpleName(), "User initiated quit. Will not restart");
        }else {
            // MotionDnaRestarterBroadcastReceiver, declared in the manifest, reacts to this action
            // by calling startService for this class.
            Intent broadcastIntent = new Intent("com.torbenix.motiondnaapi.RestartMotionDNA");
            sendBroadcast(broadcastIntent);
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    ////region MotionDna Application Callback
    @Override
    public void receiveMotionDna(MotionDna motionDna) {
        //insert user's code for processing MotionDna Object
    }

    @Override
    public void receiveNetworkData(MotionDna motionDna) {
        // insert user's code for processing other user's MotionDna Objects
    }

    /**
     * While the service is its own callback, errors are dropped here.
     */
    @Override
    public void reportError(MotionDna.ErrorCode errorCode, String errorDescription) {

    }

    @Override
    public void receiveNetworkData(MotionDna.NetworkCode opcode, Map<String, ?> payload) {

    }

    @Override
    public Context getAppContext() {
        // Returns the application context rather than the service itself.
        return getApplicationContext();
    }

    @Override
    public PackageManager getPkgManager() {
        return getPackageManager();
    }
    ////endregion
}
