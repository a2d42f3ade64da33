package com.torbenix.motiondnaapi;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.wifi.ScanResult;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entry API MotionDna supports for Android developers.
 */
public class MotionDnaSDK extends MotionDnaSDK_ext implements LocationListener, SensorEventListener, WifiScanner.Listener {
    public static final String TAG = "MotionDnaSDK";

    /**
     * Sent as the reason with Status.PermissionsFailure when starting location updates throws and
     * fine location is not granted.
     */
    public static final String ERROR_DESCRIPTION_GPS_PERMISSION = "ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission not granted";

    private static long LOW_ACCURACY_MIN_TIME_IN_MILLISECONDS = 10000;
    private static float LOW_ACCURACY_MIN_DISTANCE_IN_METERS = 20;

    /**
     * Plain mutable data holder for a named geographic point with a number and a threshold; it has
     * no behavior of its own.
     */
    static public class MotionDnaWaypoint{
        public double latitude;
        public double longitude;
        public int number;
        public double thresh;
        public String name;
    }

    /**
     * Returns true only when all four of network state, coarse location, fine location and Wi-Fi
     * state are granted; any single denial makes the whole result false.
     */
    static public boolean checkMotionDnaPermissions(Context context){
        boolean networkStatePermission = false,
                coarseLocationPermission = false,
                fineLocationPermission = false,
                wifiStatePermission = false;

        networkStatePermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED);
        coarseLocationPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        fineLocationPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        wifiStatePermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED);

        return fineLocationPermission && coarseLocationPermission && networkStatePermission && wifiStatePermission;
    }

    /**
     * Lists the same four permissions that checkMotionDnaPermissions tests, in a form a caller can
     * pass to a runtime permission request; a new array is built on each call, so callers may
     * modify it.
     */
    static public String[] getRequiredPermissions(){
        return new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE
        };
    }

    /**
     * These static helpers forward straight to static MotionDnaJNI methods, so they need no SDK
     * instance.
     */
    static public String checkSDKVersion(){
        return MotionDnaJNI.checkSDKVersion();
    }

    static public String SDKBuild(){
        return MotionDnaJNI.SDKBuild();
    }

    static public String SDKVersion(){
        return MotionDnaJNI.SDKVersion();
    }

    /**
     * Returns the full path name of the active log file.
     *
     * @return the log file path
     */
    static public String activeLogFilePath() {
        return MotionDnaJNI.activeLogFilePath();
    }

    /**
     * Returns just the file name (without a directory path) of the active log file.
     *
     * @return the log file filename in the log file path
     */
    static public String activeLogFilename() {
        return MotionDnaJNI.activeLogFilename();
    }


    /**
     * Below API 23 permissions are granted at install time, so only newer releases are checked at
     * runtime.
     */
    private boolean checkPermissionsAndVersion(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return checkMotionDnaPermissions(getApplicationContext());
        }
        return true;
    }

    //the location manager for GPS coordinates
    Context applicationContext_;
    LocationManager locationManager;

    public MotionDnaSDKListener motionDnaSDKListener;

    /**
     * Only stores the context and listener and hands the listener to the superclass; no sensors,
     * jni object or threads exist until a start call.
     */
    public MotionDnaSDK(Context context, MotionDnaSDKListener motionDnaSDKListener) {
        super(motionDnaSDKListener);

        this.applicationContext_ = context;
        this.motionDnaSDKListener = motionDnaSDKListener;
    }

    /**
     * Copies the first four rotation-vector components into a reusable buffer and builds the
     * rotation matrix from them; mRotationMatrix has 16 entries, so the result is a 4x4 matrix.
     */
    private void getRotationMatrixFromTruncatedVector(float[] vector) {
        System.arraycopy(vector, 0, mTruncatedRotationVector, 0, 4);
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, mTruncatedRotationVector);
    }

    /**
     * Rotation-vector events produce a screen-corrected azimuth that is sent to jni; legacy
     * orientation events send their first value directly; magnetometer events only store the field
     * vector that the other two paths attach to each updateMag call, so heading updates before the
     * first magnetometer event carry zeros.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            if (event.values.length > 4) {
                // Only the first four values of the rotation vector are used.
                getRotationMatrixFromTruncatedVector(event.values);
            } else {
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            }

            // The values returned from SensorManager.getOrientation will be affected by
            // device orientation. To figure out which way is north when device is not flat on
            // a table for all rotations we have to remap the axes.
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            // Remapping keeps azimuth measured relative to the displayed screen: for ROTATION_90
            // the device Y axis becomes the new X and minus X the new Y. Unknown rotation values
            // fall back to the unremapped matrix.
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                default:
                    SensorManager.getOrientation(mRotationMatrix, mOrientation);
                    break;
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(mRotationMatrix,
                            SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRemappedMatrix);
                    SensorManager.getOrientation(mRemappedMatrix, mOrientation);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(mRotationMatrix,
                            SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mRemappedMatrix);
                    SensorManager.getOrientation(mRemappedMatrix, mOrientation);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(mRotationMatrix,
                            SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mRemappedMatrix);
                    SensorManager.getOrientation(mRemappedMatrix, mOrientation);
                    break;
            }

            // The x-axis is azimuth, y-axis is pitch, and z-axis is roll.
            // Azimuth is normalized to degrees in the range [0, 360).
            double azimuth = Math.toDegrees(mOrientation[0]);
            // Java's % keeps the sign of the dividend, so adding 360 and applying % again maps
            // negatives into range: -90 gives -90, then 270, then 270; 450 gives 90, then 450,
            // then 90.
            azimuth = (azimuth % 360 + 360) % 360;

            // Cached so gpsLocationToJni can send the latest heading with each location fix.
            mMagneticHeading = (float)azimuth;
            // Guarded because jni is only assigned in configureSensors.
            if (jni != null)
            {
                jni.updateMag(azimuth, mHeadingAccuracy, mHeadingMagneticField[0], mHeadingMagneticField[1], mHeadingMagneticField[2]);
            }
        }
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION){
            // The orientation sensor already reports azimuth in degrees in values[0], so no matrix
            // work or normalization is done.
            double azimuth = event.values[0];
            if (jni != null)
            {
                jni.updateMag(azimuth, mHeadingAccuracy, mHeadingMagneticField[0], mHeadingMagneticField[1], mHeadingMagneticField[2]);
            }
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            // Stores the latest field vector for the next updateMag call; this branch sends
            // nothing itself.
            mHeadingMagneticField = event.values;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetometer and orientation accuracy are tracked. The value is a SensorManager
        // accuracy constant, or -1 before any report, and it is forwarded with every heading and
        // location update.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD || sensor.getType() == Sensor.TYPE_ORIENTATION) {
            mHeadingAccuracy = accuracy;
        }
    }

    /**
     * Called by WifiScanner with the results of one scan. Every access point becomes a JSON
     * object, and the whole list is sent as one JSON array string. Channel width and center
     * frequencies are added only on API 23+, timestamps only on API 17+. Any exception, from JSON
     * building or from the jni call, is printed and that batch is dropped.
     */
    @Override
    public void onScanResult(final List<ScanResult> results) {
        try{
            JSONArray resultsJson = new JSONArray();
            for(ScanResult result : results){
                JSONObject resultJson = new JSONObject();
                resultJson.put("SSID", result.SSID);
                resultJson.put("BSSID", result.BSSID);
                resultJson.put("capabilities", result.capabilities);
                resultJson.put("level", result.level);
                resultJson.put("frequency", result.frequency);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    resultJson.put("channelWidth", result.channelWidth);
                    resultJson.put("centerFreq0", result.centerFreq0);
                    resultJson.put("centerFreq1", result.centerFreq1);
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    resultJson.put("timestamp", result.timestamp);
                }
                resultsJson.put(resultJson);
            }
            jni.sendWifiScanResults(resultsJson.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Battery level taken from the intent's level extra; it starts at 100 and becomes 0 when the
     * extra is missing.
     */
    protected int currentBatteryState_ = 100;
    public void onReceive(Context context, Intent intent) {
        currentBatteryState_ = intent.getIntExtra("level", 0);
    }

    /**
     * Replaces the listener used by configureSensors, reportStatus, receiveMotionDna and
     * receiveNetworkData. A null listener is accepted and logged here, but the callback methods
     * call it directly.
     */
    public void setMotionDnaSDKListener(MotionDnaSDKListener motionDnaSDKListener) {
        if (motionDnaSDKListener != null) Log.v(MotionDnaSDK.class.getSimpleName(), "Callback class: " + motionDnaSDKListener.getClass().getSimpleName());
        else Log.v(MotionDnaSDK.class.getSimpleName(), "Callback is null");
        this.motionDnaSDKListener = motionDnaSDKListener;
    }

    //this sets up the listeners and hooks our contexts together
    void configureSensors() {
        // Without a listener nothing is configured, including jni, and every start variant then
        // calls jni. A listener must therefore be set before any start call.
        if (motionDnaSDKListener == null) return;

        // jni is created here on every start, so each stop/start cycle gets a new native bridge
        // object.
        jni = new MotionDnaJNI(this, getApplicationContext());


        // Missing permissions only produce a warning; setup continues regardless.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkMotionDnaPermissions(getApplicationContext())) {
                Log.w(MotionDnaSDK.class.getSimpleName(), "MotionDna: Warning -- Not all permissions have not been granted, therefore not all MotionDna features are available.");
            }
        }

        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) applicationContext_.getSystemService(Context.LOCATION_SERVICE);

        //get the sensor manager for the rotation vector, magnetometer, and orientation sensors
        mSensorManager = (SensorManager) applicationContext_.getSystemService(Context.SENSOR_SERVICE);


        // Rotation vector plus magnetometer is preferred, and the legacy orientation sensor is the
        // fallback when either is missing. All of them use SENSOR_DELAY_GAME and deliver to this
        // object's onSensorChanged.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null &&
                mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {

            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_GAME);

        } else {

            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_GAME);

        }

        // Wi-Fi scanning requested before start is registered here with the stored wifiScanRate.
        if(wifiScanEnabled){
            WifiScanner.addListener(getApplicationContext(), this, wifiScanRate);
        }
    }

    /**
     * True while the SDK is not running
     */
    boolean needsRunMotionDna = true;

    /**
     * The last MotionDna received from the SDK
     */
    MotionDna lastMotionDnaReference = null;

    /**
     * Created by each start variant and quit in stop. Its handler runs the GNSS, NMEA and
     * external-positioning setup one task at a time on a single background thread. A null handler
     * means the SDK is stopped, and the posting methods return early when they see it.
     */
    private HandlerThread motionDnaSDKHandlerThread = null;
    private Handler motionDnaSDKGeneralHandler = null;



    /**
     * Alias of start(apiKey, config).
     */
    public void run(String apiKey, HashMap<String, Object> config)
    {
        start(apiKey, config);
    }

    /**
     * Setup runs once per start/stop cycle. Sensors come first because configureSensors creates
     * the jni object that the native start call then uses. The handler thread must exist before
     * later configure calls post work to it. Repeated calls while running do nothing.
     */
    public void start(String apiKey, HashMap<String, Object> config) {
        if (needsRunMotionDna) {

            configureSensors();
            motionDnaSDKHandlerThread = new HandlerThread("General");
            motionDnaSDKHandlerThread.start();
            motionDnaSDKGeneralHandler = new Handler(motionDnaSDKHandlerThread.getLooper());

            jni.startWithConfiguration(apiKey, jni.getDeviceID(), config);

            needsRunMotionDna = false;
        }
    }

    /**
     * configure, writeToFileHeader and most other public setters forward straight to jni and need
     * a prior start, since jni is only assigned there.
     */
    public void configure(HashMap<String, Object> config)
    {
        jni.configure(config);
    }

    public void writeToFileHeader(HashMap<String, Object> config)
    {
        jni.writeToFileHeader(config);
    }

    private SensorManager mSensorManager;
    /**
     * Latest magnetometer vector; it starts as zeros and is replaced on each magnetometer event.
     */
    private float[] mHeadingMagneticField = new float[3];
    /**
     * Volatile because sensor callbacks write these fields while location handling reads them; -1
     * means no heading or accuracy has been received yet.
     */
    private volatile float mMagneticHeading = -1;
    private volatile int mHeadingAccuracy = -1;

    /**
     * One mechanism is used per OS level: the two GNSS callbacks on API 24+, the legacy listener
     * below that. configureGnssOrGpsStatus creates them only while these fields are null and
     * clears them when disabling.
     */
    NavGpsStatusListener navGpsStatusListener = null;
    GnssStatus.Callback mGnssStatusCallback = null;
    GnssMeasurementsEvent.Callback mGnssMeasurementEventCallback = null;

    /**
     * Posts the work to the handler thread so registration runs off the caller's thread, and
     * returns silently when the SDK is not running. gnssOrGpsStatusEnabled is read when the task
     * runs, so the last value set before then wins.
     */
    void configureGnssOrGpsStatus()
    {
        if (motionDnaSDKGeneralHandler == null) return;

        motionDnaSDKGeneralHandler.post(new Runnable()
        {
            public void run()
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (gnssOrGpsStatusEnabled)
                    {

                        // Both callbacks are created together, so requiring both to be null keeps
                        // a repeated enable from registering duplicates.
                        if (mGnssStatusCallback == null && mGnssMeasurementEventCallback == null) {

                            // Each measurement event becomes one JSON object with a gnssClock
                            // object and a gnssMeasurements array. NaN values are written as 0
                            // because JSONObject.put rejects NaN; for example, a clock whose
                            // biasNanos is NaN is sent with biasNanos 0.
                            mGnssMeasurementEventCallback = new GnssMeasurementsEvent.Callback() {
                                @Override
                                public void onGnssMeasurementsReceived(GnssMeasurementsEvent eventArgs) {

                                    if(eventArgs != null) {

                                        try {
                                            GnssClock gnssClock = eventArgs.getClock();
                                            Collection<GnssMeasurement> gnssMeasurements = eventArgs.getMeasurements();

                                            JSONObject gnssMeasurementEventJSONCleaned = new JSONObject();

                                            JSONObject gnssClockJSON = new JSONObject();
                                            final JSONArray gnssMeasurementArray = new JSONArray();

                                            gnssClockJSON.put("leapSecond", gnssClock.getLeapSecond());
                                            gnssClockJSON.put("timeNanos", gnssClock.getTimeNanos());
                                            gnssClockJSON.put("timeUncertaintyNanos",(Double.isNaN(gnssClock.getTimeUncertaintyNanos()) ? 0 : gnssClock.getTimeUncertaintyNanos()));
                                            gnssClockJSON.put("fullBiasNanos", gnssClock.getFullBiasNanos());
                                            gnssClockJSON.put("biasNanos",(Double.isNaN(gnssClock.getBiasNanos()) ? 0 : gnssClock.getBiasNanos()));
                                            gnssClockJSON.put("biasUncertaintyNanos",(Double.isNaN(gnssClock.getBiasUncertaintyNanos()) ? 0 : gnssClock.getBiasUncertaintyNanos()));
                                            gnssClockJSON.put("driftNanosPerSecond",(Double.isNaN(gnssClock.getDriftNanosPerSecond()) ? 0 : gnssClock.getDriftNanosPerSecond()));
                                            gnssClockJSON.put("driftUncertaintyNanosPerSecond",(Double.isNaN(gnssClock.getDriftUncertaintyNanosPerSecond()) ? 0 : gnssClock.getDriftUncertaintyNanosPerSecond()));
                                            gnssClockJSON.put("hardwareClockDiscontinuityCount", gnssClock.getHardwareClockDiscontinuityCount());

                                            for (GnssMeasurement gnssMeasurement : gnssMeasurements) {

                                                JSONObject gnssMeasurementJSON = new JSONObject();

                                                gnssMeasurementJSON.put("svid", gnssMeasurement.getSvid());
                                                gnssMeasurementJSON.put("constellationType", gnssMeasurement.getConstellationType());
                                                gnssMeasurementJSON.put("timeOffsetNanos", (Double.isNaN(gnssMeasurement.getTimeOffsetNanos()) ? 0 : gnssMeasurement.getTimeOffsetNanos()));
                                                gnssMeasurementJSON.put("state", gnssMeasurement.getState());
                                                gnssMeasurementJSON.put("receivedSvTimeNanos", gnssMeasurement.getReceivedSvTimeNanos());
                                                gnssMeasurementJSON.put("receivedSvTimeUncertaintyNanos", gnssMeasurement.getReceivedSvTimeUncertaintyNanos());
                                                gnssMeasurementJSON.put("cn0DbHz", (Double.isNaN(gnssMeasurement.getCn0DbHz()) ? 0 : gnssMeasurement.getCn0DbHz()));
                                                gnssMeasurementJSON.put("pseudorangeRateMetersPerSecond", (Double.isNaN(gnssMeasurement.getPseudorangeRateMetersPerSecond()) ? 0 : gnssMeasurement.getPseudorangeRateMetersPerSecond()));
                                                gnssMeasurementJSON.put("pseudorangeRateUncertaintyMetersPerSecond", (Double.isNaN(gnssMeasurement.getPseudorangeRateUncertaintyMetersPerSecond()) ? 0 : gnssMeasurement.getPseudorangeRateUncertaintyMetersPerSecond()));
                                                gnssMeasurementJSON.put("accumulatedDeltaRangeState", gnssMeasurement.getAccumulatedDeltaRangeState());
                                                gnssMeasurementJSON.put("accumulatedDeltaRangeMeters", (Double.isNaN(gnssMeasurement.getAccumulatedDeltaRangeMeters()) ? 0 : gnssMeasurement.getAccumulatedDeltaRangeMeters()));
                                                gnssMeasurementJSON.put("accumulatedDeltaRangeUncertaintyMeters", (Double.isNaN(gnssMeasurement.getAccumulatedDeltaRangeUncertaintyMeters()) ? 0 : gnssMeasurement.getAccumulatedDeltaRangeUncertaintyMeters()));
                                                // Gain control is read only on API 26+, and carrier
                                                // cycles and phase only below API 28, so the set of
                                                // keys sent depends on the OS version.
                                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    gnssMeasurementJSON.put("automaticGainControlLevelInDb", (Double.isNaN(gnssMeasurement.getAutomaticGainControlLevelDb()) ? 0 : gnssMeasurement.getAutomaticGainControlLevelDb()));
                                                }
                                                gnssMeasurementJSON.put("carrierFrequencyHz", (Float.isNaN(gnssMeasurement.getCarrierFrequencyHz()) ? 0 : gnssMeasurement.getCarrierFrequencyHz()));
                                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                    gnssMeasurementJSON.put("carrierCycles", gnssMeasurement.getCarrierCycles());
                                                    gnssMeasurementJSON.put("carrierPhase", (Double.isNaN(gnssMeasurement.getCarrierPhase()) ? 0 : gnssMeasurement.getCarrierPhase()));
                                                    gnssMeasurementJSON.put("carrierPhaseUncertainty", (Double.isNaN(gnssMeasurement.getCarrierPhaseUncertainty()) ? 0 : gnssMeasurement.getCarrierPhaseUncertainty()));
                                                }
                                                gnssMeasurementJSON.put("multipathIndicator", gnssMeasurement.getMultipathIndicator());
                                                gnssMeasurementJSON.put("snrInDb", (Double.isNaN(gnssMeasurement.getSnrInDb()) ? 0 : gnssMeasurement.getSnrInDb()));
                                                gnssMeasurementArray.put(gnssMeasurementJSON);
                                            }
                                            gnssMeasurementEventJSONCleaned.put("gnssClock", gnssClockJSON);
                                            gnssMeasurementEventJSONCleaned.put("gnssMeasurements", gnssMeasurementArray);


                                            // The JSON is built on the thread that delivers the
                                            // callback; only the jni call is posted to the main
                                            // looper.
                                            final String gnssMeasurementEventJSONCleanedString = gnssMeasurementEventJSONCleaned.toString();

                                            if (jni != null) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        jni.sendGnssResults(gnssMeasurementEventJSONCleanedString);
                                                    }
                                                });
                                            }

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }
                                }

                                @Override
                                public void onStatusChanged(int status) {
                                    // The tag is the name of the method that declared this
                                    // anonymous class.
                                    Log.v(getClass().getEnclosingMethod().getName(), "status " + status);
                                }
                            };
                            // Registration happens only when fine location is granted; the
                            // callback object is kept in its field either way.
                            if (ContextCompat.checkSelfPermission(MotionDnaSDK.this.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                Log.v(getClass().getEnclosingMethod().getName(), "registeringGnssMeasurements");
                                locationManager.registerGnssMeasurementsCallback(mGnssMeasurementEventCallback);
                            }


                            // Each satellite status update becomes parallel JSON arrays indexed by
                            // satellite, plus svCount. Index i of every array must refer to the
                            // same satellite, so all arrays are appended in one loop. NaN signal,
                            // elevation, azimuth and frequency values become 0 for the same
                            // JSONObject reason. Below API 26 the two carrier-frequency arrays
                            // stay empty while the others have svCount entries.
                            mGnssStatusCallback = new GnssStatus.Callback() {
                                @Override
                                public void onSatelliteStatusChanged(GnssStatus status) {

                                    if(status != null) {

                                        try{

                                            JSONObject satelliteInformationJSON = new JSONObject();

                                            {
                                                satelliteInformationJSON.put("svCount", status.getSatelliteCount());
                                                JSONArray cn0DbHzJSONArray = new JSONArray();
                                                JSONArray elevationsJSONArray = new JSONArray();
                                                JSONArray azimuthsJSONArray = new JSONArray();
                                                JSONArray constellationTypesJSONArray = new JSONArray();
                                                JSONArray svidsJSONArray = new JSONArray();
                                                JSONArray hasAlmanacDataJSONArray = new JSONArray();
                                                JSONArray hasCarrierFrequencyJSONArray = new JSONArray();
                                                JSONArray carrierFrequencyHzJSONArray = new JSONArray();
                                                JSONArray hasEphemerisDataJSONArray = new JSONArray();
                                                JSONArray usedInFixJSONArray = new JSONArray();

                                                for(int i = 0; i < status.getSatelliteCount(); i++) {
                                                    cn0DbHzJSONArray.put((Float.isNaN(status.getCn0DbHz(i)) ? 0 : status.getCn0DbHz(i)));
                                                    elevationsJSONArray.put((Float.isNaN(status.getElevationDegrees(i)) ? 0 : status.getElevationDegrees(i)));
                                                    azimuthsJSONArray.put((Float.isNaN(status.getAzimuthDegrees(i)) ? 0 : status.getAzimuthDegrees(i)));
                                                    constellationTypesJSONArray.put(status.getConstellationType(i));
                                                    svidsJSONArray.put(status.getSvid(i));
                                                    hasAlmanacDataJSONArray.put(status.hasAlmanacData(i));
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        hasCarrierFrequencyJSONArray.put(status.hasCarrierFrequencyHz(i));
                                                        carrierFrequencyHzJSONArray.put((Float.isNaN(status.getCarrierFrequencyHz(i)) ? 0 : status.getCarrierFrequencyHz(i)));
                                                    }
                                                    hasEphemerisDataJSONArray.put(status.hasEphemerisData(i));
                                                    usedInFixJSONArray.put(status.usedInFix(i));
                                                }

                                                satelliteInformationJSON.put("cn0DbHz", cn0DbHzJSONArray);
                                                satelliteInformationJSON.put("elevations", elevationsJSONArray);
                                                satelliteInformationJSON.put("azimuths", azimuthsJSONArray);
                                                satelliteInformationJSON.put("constellationTypes", constellationTypesJSONArray);
                                                satelliteInformationJSON.put("svids", svidsJSONArray);
                                                satelliteInformationJSON.put("hasAlmanacData", hasAlmanacDataJSONArray);
                                                satelliteInformationJSON.put("hasCarrierFrequency", hasCarrierFrequencyJSONArray);
                                                satelliteInformationJSON.put("carrierFrequencyHz", carrierFrequencyHzJSONArray);
                                                satelliteInformationJSON.put("hasEphemerisData", hasEphemerisDataJSONArray);
                                                satelliteInformationJSON.put("usedInFix", usedInFixJSONArray);
                                            }

                                            final String gnssStatusJSONString = satelliteInformationJSON.toString();

                                            if (jni != null) {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        jni.sendGnssChangedStatus(gnssStatusJSONString);
                                                    }
                                                });
                                            }

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }

                                }
                            };

                            if (ContextCompat.checkSelfPermission(MotionDnaSDK.this.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                Log.v(getClass().getEnclosingMethod().getName(), "registeringGnssStatus");
                                locationManager.registerGnssStatusCallback(mGnssStatusCallback);
                            }

                        }
                    }
                    else
                    {
                        // Unregister listener
                        if (mGnssStatusCallback != null || mGnssMeasurementEventCallback != null)
                        {
                            // Both callbacks are removed together and nulled so a later enable
                            // recreates and re-registers them.
                            locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
                            locationManager.unregisterGnssMeasurementsCallback(mGnssMeasurementEventCallback);

                            mGnssStatusCallback = null;
                            mGnssMeasurementEventCallback = null;
                        }
                    }
                }
                else
                {
                    if (gnssOrGpsStatusEnabled)
                    {

                        // Legacy path below API 24 uses a single GpsStatus listener, added only
                        // when fine location is granted.
                        if (navGpsStatusListener == null)
                        {
                            if (ContextCompat.checkSelfPermission(MotionDnaSDK.this.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                navGpsStatusListener = new NavGpsStatusListener();
                                locationManager.addGpsStatusListener(navGpsStatusListener);
                            }
                        }

                    }
                    else
                    {
                        if (navGpsStatusListener != null)
                        {
                            // Nulling the field lets a later enable add a fresh listener.
                            locationManager.removeGpsStatusListener(navGpsStatusListener);
                            navGpsStatusListener = null;
                        }
                    }
                }
            }
        });
    }

    /**
     * Legacy GPS status listener. On satellite-status events it posts to the handler thread,
     * copies the satellites from a fresh GpsStatus into a list and passes that list to jni. Other
     * events are ignored, and errors are only logged.
     */
    public class NavGpsStatusListener implements GpsStatus.Listener {
        private final String TAG = NavGpsStatusListener.class.getSimpleName();

        public NavGpsStatusListener() {
            super();
        }

        public void onGpsStatusChanged(int event) {
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                // Events that arrive after stop find no handler and are dropped.
                if (motionDnaSDKGeneralHandler == null) return;

                motionDnaSDKGeneralHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // Passing null makes getGpsStatus allocate a new status object instead
                            // of filling an existing one.
                            Iterable<GpsSatellite> gpsSatelliteIterable = locationManager.getGpsStatus(null).getSatellites();
                            ArrayList<GpsSatellite> gpsSatellites = new ArrayList<GpsSatellite>();
                            for (GpsSatellite sat : gpsSatelliteIterable) gpsSatellites.add(sat);
                            jni.recordGpsStatus(gpsSatellites);
                        } catch (Exception localException) {
                            Log.e(TAG, "===error:===onGpsStatusChanged:" + localException.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Desired state for GNSS/GPS status reporting; configureGnssOrGpsStatus performs the actual
     * registration.
     */
    boolean gnssOrGpsStatusEnabled = false;
    public void setGnssOrGpsStatusEnabled(boolean enabled) {
        // The registration is reconfigured only when the value changes and external positioning is
        // not OFF; otherwise only the flag is stored. Example: while the state is OFF, setting
        // true stores true and registers nothing.
        if (gnssOrGpsStatusEnabled != enabled)
        {
            if (lastKnownExternalPositioningState != MotionDna.ExternalPositioningState.OFF)
            {
                gnssOrGpsStatusEnabled = enabled;
                configureGnssOrGpsStatus();
            }
            else
            {
                gnssOrGpsStatusEnabled = enabled;
            }
        } else {
            gnssOrGpsStatusEnabled = enabled;
        }
    }

    GpsStatus.NmeaListener nmeaListener = null;
    OnNmeaMessageListener onNmeaMessageListener = null;
    /**
     * nmeaEnabled is the desired state; configureNmea turns it into a registered or removed
     * listener.
     */
    boolean nmeaEnabled = false;

    /**
     * Stores the flag and always schedules configureNmea, even when the value is unchanged.
     */
    public void setNmeaEnabled(boolean enabled) {
        nmeaEnabled = enabled;
        configureNmea();
    }

    public void configureNmea() {
        // Like the GNSS setup, this runs on the handler thread and is skipped when the SDK is not
        // running.
        if (motionDnaSDKGeneralHandler == null) return;

        motionDnaSDKGeneralHandler.post(new Runnable() {
            public void run() {
                if (nmeaEnabled && nmeaListener == null && onNmeaMessageListener == null) {

                    // NMEA listening is registered only on API 24+, so enabling it has no effect
                    // on older releases. Each sentence goes to jni with its timestamp as the first
                    // argument.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        onNmeaMessageListener = new OnNmeaMessageListener() {
                            @Override
                            public void onNmeaMessage(String nmeaMessage, long timestamp) {
                                if (jni != null) {
                                    jni.recordNMEAMessage(timestamp, nmeaMessage);
                                }
                            }
                        };
                        locationManager.addNmeaListener(onNmeaMessageListener);
                    }
                } else if (!nmeaEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        locationManager.removeNmeaListener(onNmeaMessageListener);
                        onNmeaMessageListener = null;
                    }
                }
            }
        });
    }

    Intent mServiceIntent;

    String mID;

    /**
     * Wi-Fi scanning flag, plus the rate in milliseconds that configureSensors and
     * setExternalPositioningStateInternal use when they register; the default rate is 10000.
     */
    boolean wifiScanEnabled = false;
    long wifiScanRate = 10000;
    /**
     * Registers or removes this object with WifiScanner immediately, independent of start and of
     * the handler thread.
     */
    public void setWifiScanEnabled(boolean enabled){
        wifiScanEnabled = enabled;
        if (enabled) WifiScanner.addListener(getApplicationContext(), this, 5000);
        else WifiScanner.removeListener(this);
    }
    /**
     * Stores the rate for later registrations and also pushes it to WifiScanner through
     * updateMinScanRate.
     */
    public void setWifiScanRate(long rate){
        wifiScanRate = rate;
        WifiScanner.updateMinScanRate(rate);
    }

    /**
     * Forwards lastGpsLocation to jni. It is built without a Looper argument, so it handles
     * messages on the looper of the thread that constructed the SDK; onLocationChanged only stores
     * the fix and sends an empty message. Provider names map to codes network 1, gps 2, passive 3
     * and anything else 0, sent as a char alongside a separate is-network flag.
     */
    Handler gpsLocationToJni = new Handler() {
        public void handleMessage(Message msg) {
            int providerCode = 0;
            if (lastGpsLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                providerCode = 1;
            } else if (lastGpsLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                providerCode = 2;
            } else if (lastGpsLocation.getProvider().equals(LocationManager.PASSIVE_PROVIDER)) {
                providerCode = 3;
            }
            // Missing optional fields are sent as -1.0. Vertical accuracy exists only from API 26
            // (O), so older releases always send -1.0 for it. Example: a network fix with 25 m
            // accuracy and no altitude sends 25.0 for accuracy, -1.0 for altitude and providerCode
            // 1.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                jni.logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity(lastGpsLocation.getLatitude(), lastGpsLocation.getLongitude(), mMagneticHeading, mHeadingAccuracy,
                        (lastGpsLocation.hasAccuracy() ? lastGpsLocation.getAccuracy() :  -1.0),
                        (lastGpsLocation.hasVerticalAccuracy() ? lastGpsLocation.getVerticalAccuracyMeters() : -1.0),
                        (lastGpsLocation.hasAltitude() ? lastGpsLocation.getAltitude() :  -1.0),
                        (lastGpsLocation.hasSpeed() ? lastGpsLocation.getSpeed() : -1.0),
                        (lastGpsLocation.hasBearing() ? lastGpsLocation.getBearing() : -1.0),
                        lastGpsLocation.getTime(), lastGpsLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER), (char) providerCode);
            } else {
                jni.logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity(lastGpsLocation.getLatitude(), lastGpsLocation.getLongitude(), mMagneticHeading, mHeadingAccuracy,
                        (lastGpsLocation.hasAccuracy() ? lastGpsLocation.getAccuracy() :  -1.0),
                        (-1.0),
                        (lastGpsLocation.hasAltitude() ? lastGpsLocation.getAltitude() :  -1.0),
                        (lastGpsLocation.hasSpeed() ? lastGpsLocation.getSpeed() : -1.0),
                        (lastGpsLocation.hasBearing() ? lastGpsLocation.getBearing() : -1.0),
                        lastGpsLocation.getTime(), lastGpsLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER), (char) providerCode);
            }
        }
    };
    /**
     * Last accepted fix, written by onLocationChanged and read later by gpsLocationToJni. It holds
     * the newest fix at the time the message is handled, which is not necessarily the fix that
     * queued that message.
     */
    Location lastGpsLocation;
    boolean foregroundServiceEnabled = false;
    /**
     * Reusable buffers for onSensorChanged, kept as fields so no arrays are allocated per sensor
     * event; mOrientation holds azimuth, pitch and roll in radians.
     */
    private final float[] mRotationMatrix = new float[16];
    private float[] mRemappedMatrix = new float[16];
    private float[] mOrientation = new float[3];
    private float[] mTruncatedRotationVector = new float[4];

    /**
     * Null locations are ignored, and so are fixes with a latitude or longitude of exactly 0; a
     * fix at latitude 0.0, longitude 12.3 never reaches jni.
     */
    public void onLocationChanged(Location location) {
        if(location != null){
            if(location.getLatitude() != 0 && location.getLongitude() != 0) {
                lastGpsLocation = location;
                gpsLocationToJni.sendEmptyMessage(0);
            }
        }
    }
    /**
     * Provider status and enable/disable events are not used; only fixes are forwarded.
     */
    public void onStatusChanged(String s, int i, Bundle bundle) {}
    public void onProviderEnabled(String s) {}
    public void onProviderDisabled(String s) {}
    public void setLocationTorbenix(){
    }
    public void setGlobalHeading(double heading){
        jni.setGlobalHeading(heading);
    }

    /**
     * Bind and unbind both use the stored context, so the same ServiceConnection must be passed to
     * both.
     */
    public boolean bindService(Intent service, ServiceConnection conn, int flags){
        return getApplicationContext().bindService(service, conn, flags);
    }

    public void unbindService(ServiceConnection conn) {
        getApplicationContext().unbindService(conn);
    }

    /**
     * Periods in milliseconds for the cell and Bluetooth timers. Each is read only when its timer
     * is created, so a new rate needs a restart, which the rate setters perform.
     */
    long cellInfoCheckRate = 1000, bluetoothInfoCheckRate = 1000;

    boolean cellInfoEnabled = false, bluetoothInfoEnabled;

    TelephonyManager telephonyManager;

    PhoneStateListener cellInfoListener;

    Timer telephonyTimer;

    BluetoothAdapter mBluetoothAdapter;

    BluetoothLeScanner mBluetoothScanner;

    ScanCallback scanCallback;

    Timer bleTimer;

    /**
     * Stores the flag and applies it at once on the caller's thread; unlike GNSS and NMEA, no
     * handler is involved.
     */
    public void setCellInfoEnabled(boolean enabled) {
        cellInfoEnabled = enabled;

        configureCellInfo();
    }
    /**
     * Turns cell info off and then on so the timer is rebuilt at the new period; as a side effect,
     * cell info ends up enabled even if it was off. Example: rate 500 cancels the old timer and
     * starts one that ticks every 500 ms.
     */
    public void setCellInfoCheckRate(int rate) {
        cellInfoCheckRate = rate;
        setCellInfoEnabled(false);
        setCellInfoEnabled(true);
    }

    /**
     * Enables only when requested and no listener exists, and disables only when turned off with a
     * listener present; other calls do nothing. Cell data needs API 17+ (JELLY_BEAN_MR1).
     */
    public void configureCellInfo() {

        if(cellInfoEnabled && cellInfoListener == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Log.v(MotionDnaSDK.class.getSimpleName(), "ENABLING CELL INFO CALLBACK");
                // Register the listener for the telephony manager
                telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                // The results of these two calls are discarded; only the calls themselves are made
                // before listening starts.
                telephonyManager.getAllCellInfo();
                telephonyManager.getCellLocation();
                try {
                    // Wrapped so that any exception from this request does not stop the rest of
                    // the setup.
                    CellLocation.requestLocationUpdate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // This listener only logs cell changes; the data sent to jni comes from the
                // polling timer below.
                cellInfoListener = new PhoneStateListener() {
                    @Override
                    public void onCellInfoChanged(List<CellInfo> cellInfo) {
                        super.onCellInfoChanged(cellInfo);
                        if (cellInfo != null) {
                            Log.v(MotionDnaSDK.class.getSimpleName(), "CELL_INFO_STRING: " + cellInfo.toString());
                        }
                    }
                };
                telephonyManager.listen(cellInfoListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO);

                // Polls all cell info at a fixed rate, starting immediately. Each tick re-checks
                // coarse location permission and does nothing if the permission is missing or no
                // cells are reported.
                telephonyTimer = new Timer();
                telephonyTimer.scheduleAtFixedRate(new TimerTask() {

                    List<CellInfo> telephonyCellInfo = null;

                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                telephonyCellInfo = telephonyManager.getAllCellInfo();
                                if (telephonyCellInfo != null) {

                                    try {

                                        JSONArray allCellInfoJSONArray = new JSONArray();
                                        // Each cell becomes an object with a timestamp, its
                                        // registration state (plus connection status on API 28+),
                                        // a cellIdentity object and a cellSignalStrength object
                                        // whose keys depend on the radio type. Cells of any other
                                        // type get both objects empty.
                                        for (CellInfo cellInfoListing : telephonyCellInfo) {

                                            JSONObject cellInfoInformationJSON = new JSONObject();

                                            JSONObject cellIdentityInformationJSON = new JSONObject();

                                            JSONObject cellStrengthInformationJSON = new JSONObject();

                                            //TimeStamp
                                            {
                                                cellInfoInformationJSON.put("timestamp", cellInfoListing.getTimeStamp());
                                            }

                                            //Connectivity
                                            {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                    cellInfoInformationJSON.put("cellConnectionStatus", cellInfoListing.getCellConnectionStatus());
                                                }
                                                cellInfoInformationJSON.put("isRegistered", cellInfoListing.isRegistered());
                                            }

                                            //CDMA
                                            if (cellInfoListing instanceof CellInfoCdma) {

                                                //Identity
                                                {
                                                    CellIdentityCdma cellIdentityCDMA = ((CellInfoCdma) cellInfoListing).getCellIdentity();

                                                    cellIdentityInformationJSON.put("baseStationId", cellIdentityCDMA.getBasestationId());
                                                    cellIdentityInformationJSON.put("latitude", cellIdentityCDMA.getLatitude());
                                                    cellIdentityInformationJSON.put("longitude", cellIdentityCDMA.getLongitude());
                                                    cellIdentityInformationJSON.put("networkId", cellIdentityCDMA.getNetworkId());
                                                    cellIdentityInformationJSON.put("systemId", cellIdentityCDMA.getSystemId());
                                                }

                                                //Signal Strength
                                                {
                                                    CellSignalStrengthCdma cellStrengthCDMA = ((CellInfoCdma) cellInfoListing).getCellSignalStrength();
                                                    cellStrengthInformationJSON.put("asuLevel", cellStrengthCDMA.getAsuLevel());
                                                    cellStrengthInformationJSON.put("cdmaDbm", cellStrengthCDMA.getCdmaDbm());
                                                    cellStrengthInformationJSON.put("cdmaEcio", cellStrengthCDMA.getCdmaEcio());
                                                    cellStrengthInformationJSON.put("cdmaLevel", cellStrengthCDMA.getCdmaLevel());
                                                    cellStrengthInformationJSON.put("dbm", cellStrengthCDMA.getDbm());
                                                    cellStrengthInformationJSON.put("evdoDbm", cellStrengthCDMA.getEvdoDbm());
                                                    cellStrengthInformationJSON.put("evdoEcio", cellStrengthCDMA.getEvdoEcio());
                                                    cellStrengthInformationJSON.put("evdoLevel", cellStrengthCDMA.getEvdoLevel());
                                                    cellStrengthInformationJSON.put("evdoSnr", cellStrengthCDMA.getEvdoSnr());
                                                    cellStrengthInformationJSON.put("level", cellStrengthCDMA.getLevel());
                                                }

                                            }

                                            //GSM
                                            else if (cellInfoListing instanceof CellInfoGsm) {

                                                //Identity
                                                {
                                                    CellIdentityGsm cellIdentityGSM = ((CellInfoGsm) cellInfoListing).getCellIdentity();

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        cellIdentityInformationJSON.put("arfCn", cellIdentityGSM.getArfcn());
                                                        cellIdentityInformationJSON.put("bsic", cellIdentityGSM.getBsic());
                                                    }
                                                    cellIdentityInformationJSON.put("cid", cellIdentityGSM.getCid());
                                                    cellIdentityInformationJSON.put("lac", cellIdentityGSM.getLac());
                                                    // Before API 28, MCC and MNC come from int getters
                                                    // and are converted to strings; from 28 the string
                                                    // getters are used, so whenever present the JSON
                                                    // value is a string.
                                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                        cellIdentityInformationJSON.put("mcc", String.valueOf(cellIdentityGSM.getMcc()));
                                                        cellIdentityInformationJSON.put("mnc", String.valueOf(cellIdentityGSM.getMnc()));
                                                    } else {
                                                        cellIdentityInformationJSON.put("mcc", cellIdentityGSM.getMccString());
                                                        cellIdentityInformationJSON.put("mnc", cellIdentityGSM.getMncString());
                                                    }
                                                    cellIdentityInformationJSON.put("mobileNetworkOperator", cellIdentityGSM.getMobileNetworkOperator());
                                                    cellIdentityInformationJSON.put("psc", cellIdentityGSM.getPsc());
                                                }

                                                //Signal Strength
                                                {
                                                    CellSignalStrengthGsm cellStrengthGSM = ((CellInfoGsm) cellInfoListing).getCellSignalStrength();
                                                    cellStrengthInformationJSON.put("asuLevel", cellStrengthGSM.getAsuLevel());
                                                    cellStrengthInformationJSON.put("dbm", cellStrengthGSM.getDbm());
                                                    cellStrengthInformationJSON.put("level", cellStrengthGSM.getLevel());
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        cellStrengthInformationJSON.put("timingAdvance", cellStrengthGSM.getTimingAdvance());
                                                    }
                                                }

                                            }

                                            //LTE
                                            else if (cellInfoListing instanceof CellInfoLte) {

                                                //Identity
                                                {
                                                    CellIdentityLte cellIdentityLTE = ((CellInfoLte) cellInfoListing).getCellIdentity();

                                                    cellIdentityInformationJSON.put("bandwidth", cellIdentityLTE.getBandwidth());
                                                    cellIdentityInformationJSON.put("ci", cellIdentityLTE.getCi());
                                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        cellIdentityInformationJSON.put("earfcn", cellIdentityLTE.getEarfcn());
                                                    }
                                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                        cellIdentityInformationJSON.put("mcc", String.valueOf(cellIdentityLTE.getMcc()));
                                                        cellIdentityInformationJSON.put("mnc", String.valueOf(cellIdentityLTE.getMnc()));
                                                    } else {
                                                        cellIdentityInformationJSON.put("mcc", cellIdentityLTE.getMccString());
                                                        cellIdentityInformationJSON.put("mnc", cellIdentityLTE.getMncString());
                                                    }
                                                    cellIdentityInformationJSON.put("mobileNetworkOperator", cellIdentityLTE.getMobileNetworkOperator());
                                                    cellIdentityInformationJSON.put("pci", cellIdentityLTE.getPci());
                                                    cellIdentityInformationJSON.put("tac", cellIdentityLTE.getTac());
                                                }

                                                //Signal Strength
                                                {
                                                    CellSignalStrengthLte cellStrengthLTE = ((CellInfoLte) cellInfoListing).getCellSignalStrength();

                                                    cellStrengthInformationJSON.put("asuLevel", cellStrengthLTE.getAsuLevel());
                                                    cellStrengthInformationJSON.put("dbm", cellStrengthLTE.getDbm());
                                                    cellStrengthInformationJSON.put("level", cellStrengthLTE.getLevel());
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        cellStrengthInformationJSON.put("cqi", cellStrengthLTE.getCqi());
                                                        cellStrengthInformationJSON.put("rsrp", cellStrengthLTE.getRsrp());
                                                        cellStrengthInformationJSON.put("rsrq", cellStrengthLTE.getRsrq());
                                                        cellStrengthInformationJSON.put("rssnr", cellStrengthLTE.getRssnr());
                                                    }
                                                    cellStrengthInformationJSON.put("timingAdvance", cellStrengthLTE.getTimingAdvance());
                                                }

                                            }

                                            //WCDMA
                                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfoListing instanceof CellInfoWcdma) {

                                                //Identity
                                                {
                                                    CellIdentityWcdma cellIdentityWCDMA = ((CellInfoWcdma) cellInfoListing).getCellIdentity();

                                                    cellIdentityInformationJSON.put("cid", cellIdentityWCDMA.getCid());
                                                    cellIdentityInformationJSON.put("lac", cellIdentityWCDMA.getLac());
                                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                        cellIdentityInformationJSON.put("mcc", String.valueOf(cellIdentityWCDMA.getMcc()));
                                                        cellIdentityInformationJSON.put("mnc", String.valueOf(cellIdentityWCDMA.getMnc()));
                                                    } else {
                                                        cellIdentityInformationJSON.put("mcc", cellIdentityWCDMA.getMccString());
                                                        cellIdentityInformationJSON.put("mnc", cellIdentityWCDMA.getMncString());
                                                    }
                                                    cellIdentityInformationJSON.put("mobileNetworkOperator", cellIdentityWCDMA.getMobileNetworkOperator());
                                                    cellIdentityInformationJSON.put("psc", cellIdentityWCDMA.getPsc());
                                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        cellIdentityInformationJSON.put("uarfcn", cellIdentityWCDMA.getUarfcn());
                                                    }
                                                }

                                                //Signal Strength
                                                {
                                                    CellSignalStrengthWcdma cellStrengthWCDMA = ((CellInfoWcdma) cellInfoListing).getCellSignalStrength();

                                                    cellStrengthInformationJSON.put("asuLevel", cellStrengthWCDMA.getAsuLevel());
                                                    cellStrengthInformationJSON.put("dbm", cellStrengthWCDMA.getDbm());
                                                    cellStrengthInformationJSON.put("level", cellStrengthWCDMA.getLevel());
                                                }

                                            }

                                            {
                                                cellInfoInformationJSON.put("cellIdentity", cellIdentityInformationJSON);
                                                cellInfoInformationJSON.put("cellSignalStrength", cellStrengthInformationJSON);
                                            }

                                            allCellInfoJSONArray.put(cellInfoInformationJSON);
                                        }

                                        if (jni != null && allCellInfoJSONArray.length() > 0) {
                                            jni.recordCellInfo(allCellInfoJSONArray.toString());
                                        }


                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }, 0, cellInfoCheckRate);
            }
        } else {
            // Disabling stops telephony callbacks, cancels the timer and clears both fields so a
            // later enable rebuilds them.
            if (!cellInfoEnabled && cellInfoListener != null) {
                Binder.clearCallingIdentity();
                telephonyManager.listen(cellInfoListener, PhoneStateListener.LISTEN_NONE);
                if (telephonyTimer != null) {
                    telephonyTimer.cancel();
                }
                telephonyTimer = null;
                cellInfoListener = null;
            }
        }
    }
    /**
     * Used by stop: cancels polling and stops telephony callbacks without changing cellInfoEnabled
     * or clearing the fields.
     */
    public void unregisterCell(){
        if (telephonyTimer != null) {
            telephonyTimer.cancel();
        }
        if (telephonyManager != null && cellInfoListener != null) {
            telephonyManager.listen(cellInfoListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Used by stop to cancel the flush timer, which would otherwise restart the scan on its tenth
     * tick, and to halt the BLE scan.
     */
    public void unregisterBluetooth(){
        if (bleTimer != null) {
            bleTimer.cancel();
        }
        if(mBluetoothScanner != null) {
            mBluetoothScanner.stopScan(scanCallback);
        }
    }

    /**
     * Works like setCellInfoCheckRate: toggling off and on rebuilds the timer at the new period
     * and leaves Bluetooth scanning enabled.
     */
    public void setBluetoothInfoCheckRate(int rate) {
        bluetoothInfoCheckRate = rate;
        setBluetoothInfoEnabled(false);
        setBluetoothInfoEnabled(true);
    }

    public void setBluetoothInfoEnabled(boolean enabled) {
        bluetoothInfoEnabled = enabled;

        configureBluetoothInfo();

    }

    /**
     * Runs on the caller's thread and needs API 21 (LOLLIPOP) and the BLUETOOTH permission;
     * otherwise it only writes a log line. scanCallback doubles as the enabled marker: enabling
     * happens only while it is null, and disabling only while it is set.
     */
    public void configureBluetoothInfo() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED)
            {

                if (bluetoothInfoEnabled && scanCallback == null) {

                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // Ensures Bluetooth is available on the device.
                    if (mBluetoothAdapter == null) {
                        Log.v(MotionDnaSDK.class.getSimpleName(), "BLUETOOTH IS NOT SUPPORTED ON THIS DEVICE");
                        return;
                    }
                    Log.v(MotionDnaSDK.class.getSimpleName(), "BLUETOOTH IS AVAILABLE");


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();

                        // Results arrive in batches because the scan uses a report delay. Each
                        // result sends its timestamp in nanoseconds, its device address and its
                        // RSSI to jni.
                        scanCallback = new ScanCallback() {
                            @Override
                            public void onBatchScanResults(final List<android.bluetooth.le.ScanResult> results) {
                                super.onBatchScanResults(results);

                                for (android.bluetooth.le.ScanResult scanResult : results) {
                                    jni.recordBluetoothInfo(scanResult.getTimestampNanos(), scanResult.getDevice().getAddress(), scanResult.getRssi());

                                }
                            }
                        };


                        if (mBluetoothAdapter.isEnabled()) {
                            Log.v(MotionDnaSDK.class.getSimpleName(), "BLUETOOTH IS ENABLED");
                            if (mBluetoothScanner != null) {


                                // Low-latency scanning with a 1000 ms report delay and no filters,
                                // so every advertisement seen is reported.
                                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000).build();
                                mBluetoothScanner.startScan(null, scanSettings, scanCallback);

                                // Every tick flushes batched results so they reach jni at the
                                // timer rate instead of waiting for the report delay, and every
                                // tenth tick stops and restarts the scan. With the default 1000 ms
                                // rate, results are flushed each second and the first restart
                                // happens at tick 10, after 10 s. Ticks do nothing while the
                                // adapter is off.
                                bleTimer = new Timer();
                                bleTimer.schedule(new TimerTask() {
                                    int bleScanCount = 0;

                                    @Override
                                    public void run() {
                                        if (mBluetoothAdapter.isEnabled()) {
                                            bleScanCount++;
                                            // Restart the scan every tenth tick
                                            if (bleScanCount % 10 == 0) {
                                                mBluetoothScanner.stopScan(scanCallback);

                                                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000).build();
                                                mBluetoothScanner.startScan(null, scanSettings, scanCallback);
                                            }

                                            if (scanCallback != null && mBluetoothScanner != null)
                                                mBluetoothScanner.flushPendingScanResults(scanCallback);
                                        }
                                    }
                                }, 0, bluetoothInfoCheckRate);

                            }

                        } else {
                            Log.v(MotionDnaSDK.class.getSimpleName(), "BLUETOOTH IS TURNED OFF");
                        }

                    }

                }
                else if (!bluetoothInfoEnabled && scanCallback != null) {


                    // Disabling cancels the timer before stopping the scan, then clears
                    // scanCallback so a later enable starts fresh.
                    if (bleTimer != null) {
                        bleTimer.cancel();
                        bleTimer = null;
                    }

                    if (mBluetoothScanner != null) {
                        mBluetoothScanner.stopScan(scanCallback);
                    }
                    scanCallback = null;

                }

            }
            else
            {

                Log.v(MotionDnaSDK.class.getSimpleName(), "YOU DO NOT HAVE BLUETOOTH PERMISSIONS ENABLED");

            }

        }

    }

    /**
     * Messages are dropped before start, since jni is created there.
     */
    public void log(String message) {
        if (jni != null) jni.log(message);
    }

    /**
     * Inputs accelerometer, gyroscope and magnetometer samples.
     *
     * @param ax X axis acceleration (m/s^2) expressed in
     * the device body centric orientation
     * @param ay Y axis acceleration (m/s^2) expressed in
     * the device body centric orientation
     * @param az Z axis acceleration (m/s^2) expressed in
     * the device body centric orientation
     * @param gx X axis gyro (degree/s) expressed in right
     * hand sense relative to device body
     * @param gy Y axis gyro (degree/s) expressed in right
     * hand sense relative to device body
     * @param gz Z axis gyro (degree/s) expressed in right
     * hand sense relative to device body
     * @param mx X axis magnetometer (uT) expressed in right
     * hand sense relative to device body
     * @param my Y axis magnetometer (uT) expressed in right
     * hand sense relative to device body
     * @param mz Z axis magnetometer (uT) expressed in right
     * hand sense relative to device body
     * @param timestampNs timestamp in nanoseconds of the input event
     */
    public void inputMotion(double ax, double ay, double az,
                            double gx, double gy, double gz,
                            double mx, double my, double mz, double timestampNs){
        // Samples passed before start are dropped because jni is still null.
        if (jni != null) jni.inputMotion(ax, ay, az, gx, gy, gz, mx, my, mz, timestampNs);
    }

    /**
     * Inputs accelerometer and gyroscope samples.
     *
     * @param ax X axis acceleration (m/s^2) expressed in
     * the device body centric orientation
     * @param ay Y axis acceleration (m/s^2) expressed in
     * the device body centric orientation
     * @param az Z axis acceleration (m/s^2) expressed in
     * the device body centric orientation
     * @param gx X axis gyro (degree/s) expressed in right hand
     * sense relative to device body
     * @param gy Y axis gyro (degree/s) expressed in right hand
     * sense relative to device body
     * @param gz Z axis gyro (degree/s) expressed in right hand
     * sense relative to device body
     * @param timestampNs timestamp in nanoseconds of the input event
     */
    public void inputMotion(double ax, double ay, double az,
                            double gx, double gy, double gz, double timestampNs){
        if (jni != null) jni.inputMotion(ax, ay, az, gx, gy, gz, 0, 0, 0, timestampNs);
    }

    /**
     * Only a change of value starts or stops the service, so repeated enables do not start it
     * twice.
     */
    public void setForegroundServiceEnabled(boolean enabled){
        if(foregroundServiceEnabled != enabled) {
            foregroundServiceEnabled = enabled;
            configureForegroundService();
        }
    }

    /**
     * Notification settings are read when the service starts; changing them while it runs has no
     * effect until the service is disabled and enabled again.
     */
    @DrawableRes
    int foregroundServiceIcon = 0;
    String foregroundServiceTitle = null;
    String foregroundServiceSubtitle = null;
    public void setForegroundServiceNotification(String title, String subtitle, @DrawableRes int icon){
        foregroundServiceTitle = title;
        foregroundServiceSubtitle = subtitle;
        foregroundServiceIcon = icon;
    }
    public void setForegroundServiceNotification(String title, String subtitle){
        // Uses the system's info drawable as the icon.
        setForegroundServiceNotification(title, subtitle, android.R.drawable.ic_dialog_info);
    }
    public void startForegroundService(){
        // Fills in a default title and subtitle, then enables the service.
        setForegroundServiceNotification("Torbenix", "MotionDnaSDK is Running");
        setForegroundServiceEnabled(true);
    }
    public void startForegroundService(String title, String subtitle, @DrawableRes int icon){
        setForegroundServiceNotification(title, subtitle, icon);
        setForegroundServiceEnabled(true);
    }
    public void startForegroundService(String title, String subtitle){
        setForegroundServiceNotification(title, subtitle, android.R.drawable.ic_dialog_info);
        setForegroundServiceEnabled(true);
    }

    Intent motionDnaServiceIntent;
    /**
     * Starts MotionDnaForegroundService with TITLE, SUBTITLE and ICON extras. Stopping reuses the
     * stored intent and does nothing if this object never started the service.
     */
    void configureForegroundService(){
        if(foregroundServiceEnabled) {

            motionDnaServiceIntent = new Intent(getApplicationContext(), MotionDnaForegroundService.class);
            motionDnaServiceIntent.putExtra("TITLE", foregroundServiceTitle);
            motionDnaServiceIntent.putExtra("SUBTITLE", foregroundServiceSubtitle);
            motionDnaServiceIntent.putExtra("ICON", foregroundServiceIcon);

            getApplicationContext().startService(motionDnaServiceIntent);
        } else {
            if(motionDnaServiceIntent != null){
                getApplicationContext().stopService(motionDnaServiceIntent);
            }
        }
    }

    /**
     * Older start entry point: the same setup order as start(apiKey, config), but it calls
     * jni.start without a configuration map and is synchronized with stop.
     */
    public synchronized void runMotionDna(String key) {
        if (needsRunMotionDna) {

            configureSensors();
            motionDnaSDKHandlerThread = new HandlerThread("General");
            motionDnaSDKHandlerThread.start();
            motionDnaSDKGeneralHandler = new Handler(motionDnaSDKHandlerThread.getLooper());

            jni.start(key, jni.getDeviceID());

            needsRunMotionDna = false;
        }
    }

    /**
     * Same steps as runMotionDna.
     */
    public synchronized void start(String key) {
        if (needsRunMotionDna) {

            configureSensors();
            motionDnaSDKHandlerThread = new HandlerThread("General");
            motionDnaSDKHandlerThread.start();
            motionDnaSDKGeneralHandler = new Handler(motionDnaSDKHandlerThread.getLooper());

            jni.start(key, jni.getDeviceID());

            needsRunMotionDna = false;
        }
    }

    /**
     * Returns a {@code String} identifier that is Torbenix MotionDnaSDK specific.
     *
     * @return a unique identifier that is Torbenix MotionDnaSDK specific.
     */
    public String getDeviceID() {
        return jni.getCoreDeviceID();
    }

    /**
     * Returns a {@code String} indicating the device model.
     *
     * @return the device model.
     */
    public String getDeviceModel() {
        return jni.getDeviceModel();
    }

    /**
     * Passes the heading with the flag true; setGlobalPosition passes 0 and false instead.
     */
    public void setGlobalPositionAndHeading(double latitude, double longitude, double heading){
        jni.setGlobalPositionAndHeading(latitude, longitude, heading, true);
    }

    public void setGlobalPosition(double latitude, double longitude){
        jni.setGlobalPositionAndHeading(latitude, longitude, 0, false);
    }

    /**
     * Does nothing when the SDK is not running. It tears down every optional source, then the
     * sensors, Wi-Fi, the service and the native engine, and quits the handler thread only after
     * all of those.
     */
    public synchronized void stop() {
        if(needsRunMotionDna) return;

        unregisterGnssOrGpsStatus();
        unregisterNmea();
        unregisterCell();
        unregisterBluetooth();
        // The OFF change is posted to the handler thread. Resetting
        // lastKnownExternalPositioningState to EXTERNAL_UNDEFINED means the first state set after
        // a restart is never skipped as unchanged.
        setExternalPositioningStateInternal(MotionDna.ExternalPositioningState.OFF);
        lastKnownExternalPositioningState = MotionDna.ExternalPositioningState.EXTERNAL_UNDEFINED;
        mSensorManager.unregisterListener(this);
        WifiScanner.removeListener(this);
        setForegroundServiceEnabled(false);
        jni.stop();

        try {
            // Any exception, such as one for a receiver that was never registered, is ignored so
            // stop can finish.
            applicationContext_.unregisterReceiver(this);
        } catch (Exception ignored) { }

        if (motionDnaSDKHandlerThread != null) {
            // quitSafely still runs the teardown tasks posted above before the thread ends.
            motionDnaSDKHandlerThread.quitSafely();

            // Nulling the handler makes every later posting or configure method return early until
            // the next start.
            motionDnaSDKGeneralHandler = null;
            motionDnaSDKHandlerThread = null;
        }

        // Lets a following start call run setup again.
        needsRunMotionDna = true;
    }

    /**
     * Clears the flag and then schedules configureGnssOrGpsStatus explicitly, because
     * setGnssOrGpsStatusEnabled skips reconfiguring when external positioning is OFF or the flag
     * was already false.
     */
    void unregisterGnssOrGpsStatus() {
        setGnssOrGpsStatusEnabled(false);
        configureGnssOrGpsStatus();
    }

    void unregisterNmea() {
        setNmeaEnabled(false);
    }

    /**
     * pause, resume and reset forward to jni and need a prior start.
     */
    public void pause(){
        jni.pause();
    }
    public void resume(){
        jni.resume();
    }
    public void reset(){
        jni.reset();
    }
    /**
     * Kept only so older callers compile; it logs a message and changes nothing.
     */
    public void setPowerMode(MotionDna.PowerConsumptionMode powerMode){
        //deprecated, doesn't do anything. Power modes are managed directly by MotionDnaSDK
        Log.v(MotionDnaSDK.class.getSimpleName(), "setPowerMode() has been deprecated. Power levels are now managed automatically");
    }

    public void setCallbackUpdateRateInMs(double rate){
        jni.setUpdateRateInMs(rate);
    }

    public void setNetworkUpdateRateInMs(double rate){
        jni.setNetworkUpdateRateInMs(rate);
    }

    public void setBinaryFileLoggingEnabled(boolean binaryFileLoggingEnabled) {
        jni.setBinaryFileLoggingEnabled(binaryFileLoggingEnabled);
    }

    public void setBackpropagationEnabled(boolean backpropagationEnabled) {
        jni.setBackpropagationEnabled(backpropagationEnabled);
    }

    public void setCorrectionBackpropagationEnabled(boolean correctionBackpropagationEnabled) {
        jni.setCorrectionBackpropagationEnabled(correctionBackpropagationEnabled);
    }

    /**
     * Last external positioning state applied on the handler thread. It is compared first, so
     * setting the same state again does nothing.
     */
    public MotionDna.ExternalPositioningState lastKnownExternalPositioningState = MotionDna.ExternalPositioningState.EXTERNAL_UNDEFINED;

    /**
     * Applies a state on the handler thread and is skipped entirely when the SDK is not running.
     * OFF removes all location updates and Wi-Fi scanning and returns before GNSS status is
     * touched. HIGH_ACCURACY requests GPS and network updates with 0 ms and 0 m minimums, each
     * only if that provider is enabled. Any other non-OFF state requests no location updates but
     * still restores Wi-Fi scanning.
     */
    public void setExternalPositioningStateInternal(final MotionDna.ExternalPositioningState externalPositioningState) {
        if (motionDnaSDKGeneralHandler == null) return;

        motionDnaSDKGeneralHandler.post(new Runnable() {
            public void run() {
                if (lastKnownExternalPositioningState == externalPositioningState) return;

                try {
                    if (externalPositioningState == MotionDna.ExternalPositioningState.OFF) {
                        locationManager.removeUpdates(MotionDnaSDK.this);
                        setWifiScanEnabled(false);
                        lastKnownExternalPositioningState = externalPositioningState;
                        return;
                    } else if (externalPositioningState == MotionDna.ExternalPositioningState.HIGH_ACCURACY) {
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, MotionDnaSDK.this);
                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, MotionDnaSDK.this);
                    }

                    // Re-adds the Wi-Fi scanning that OFF removed, if it is still wanted and not
                    // already registered.
                    if (wifiScanEnabled && !WifiScanner.listenerIsRegistered(MotionDnaSDK.this)) {
                        WifiScanner.addListener(getApplicationContext(), MotionDnaSDK.this, wifiScanRate);
                    }

                    // Updated only after the requests succeed. On an exception the old state
                    // stays, so the same state can be tried again.
                    lastKnownExternalPositioningState = externalPositioningState;

                } catch (Exception e) {
                    e.printStackTrace();

                    // The reason is set only when fine location is missing; otherwise the status
                    // carries a null reason.
                    String reason = null;
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        reason = MotionDnaSDK.ERROR_DESCRIPTION_GPS_PERMISSION;
                    }
                    motionDnaSDKListener.reportStatus(Status.PermissionsFailure, reason);
                }

                // Reached after success or after an exception, but not after OFF, which returned
                // above.
                setGnssOrGpsStatusEnabled(true);
            }
        });
    }
    /**
     * Deprecated: only reports a Configuration status and leaves positioning unchanged.
     */
    public void setExternalPositioningState(final MotionDna.ExternalPositioningState externalPositioningState) {
        reportStatus(Status.Configuration, "setExternalPositioningState is now deprecated, please switch to using the configuration API and \"gps\" config option");
    }

    /**
     * The underscore-prefixed UDP methods forward directly to jni and need a prior start.
     */
    public void _startUDP(String roomName, String host, String port){
        jni.startUDPRoomAtHostAndPort(roomName, host, port);
    }

    public void _startUDPHostAndPort(String host, String port){
        jni.startUDPHostAndPort(host, port);
    }

    public void _startUDP(String roomName){
        jni.startUDPRoom(roomName);
    }

    public void _startUDP(){
        jni.startUDP();
    }

    public void _stopUDP(){
        jni.stopUDP();
    }

    public void _setUDPRoom(String roomName){
        jni.setUDPRoom(roomName);
    }

    public void _sendUDPPacket(String jsonString){
        jni.sendUDPPacket(jsonString);
    }

    public void _sendUDPQueryRooms(String[] roomNames){
        jni.sendUDPQueryRooms(roomNames);
    }

    /**
     * Forwards to the current listener.
     */
    public void reportStatus(Status status, String message) {
        motionDnaSDKListener.reportStatus(status, message);
    }

    /**
     * The newest result is stored in lastMotionDnaReference before the listener is called, so it
     * is set even if the listener throws.
     */
    public void receiveMotionDna(MotionDna motionDnaData) {
        this.lastMotionDnaReference = motionDnaData;

        motionDnaSDKListener.receiveMotionDna(motionDnaData);
    }

    /**
     * The method is looked up by reflection on the listener's runtime class. getMethod finds
     * public methods only; if none matches, or the call throws, the error is printed and the data
     * is dropped.
     */
    public void receiveNetworkData(MotionDna motionDnaData) {
        String methodName = "receiveNetworkData";
        Class[] params = {MotionDna.class};
        Object[] args = {motionDnaData};

        try {
            Method method = motionDnaSDKListener.getClass().getMethod(methodName, params);
            method.invoke(motionDnaSDKListener, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reflective dispatch for network responses; the lookup needs parameter types of exactly
     * NetworkCode and Map.
     */
    public void receiveNetworkData(final MotionDna.NetworkCode networkResponseCode, final Map<String,? extends Object> networkResponseMessage) {
        String methodName = "receiveNetworkData";
        Class[] params = {MotionDna.NetworkCode.class, Map.class};
        Object[] args = {networkResponseCode, networkResponseMessage};

        try {
            Method method = motionDnaSDKListener.getClass().getMethod(methodName, params);
            method.invoke(motionDnaSDKListener, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the context passed to the constructor.
     *
     * @return the context passed to the constructor
     */
    public Context getApplicationContext() {
        return this.applicationContext_;
    }

    /**
     * Sets the cartesian position.
     *
     * @param x position in meters along the East(longitude) axis
     * @param y position in meters along the North(latitude) axis
     */
    public void setCartesianPosition(double x, double y){
        jni.setCartesianPosition(x, y);
    }

    /**
     * Sets the cartesian heading.
     *
     * @param h heading, in degrees, from y axis (north)
     */
    public void setCartesianHeading(double h){
        jni.setCartesianHeading(h);
    }

    public void setGroundTruthPointWithIdentifierLabelCategoryAndLocation(int pointId, String pointLabel, String pointCategory, double lat, double lon){
        // Longitude goes to jni before latitude, followed by zero cartesian x and y.
        jni.setGroundTruthPointWithIdentifierLabelCategoryAndLocation(pointId, pointLabel, pointCategory, lon, lat, 0, 0);
    }

    public void setGroundTruthPointWithIdentifierLabelCategoryAndCartesian(int pointId, String pointLabel, String pointCategory, double x, double y){
        // Zero latitude and longitude are sent together with the cartesian x and y.
        jni.setGroundTruthPointWithIdentifierLabelCategoryAndLocation(pointId, pointLabel, pointCategory, 0, 0, x, y);
    }

    public void setGroundTruthPointWithIdentifierLabelAndCategory(int pointId, String pointLabel, String pointCategory){
        jni.setGroundTruthPointWithIdentifierLabelAndCategory(pointId, pointLabel, pointCategory);
    }

    public void setGroundTruthPointWithIdentifier(int pointId){
        jni.setGroundTruthPointWithIdentifier(pointId);
    }

    public void recordObservation(int posId, double posX){
        jni.recordObservation(posId, posX);
    }

    public void setBackpropagationBufferSize(int numPoints){
        jni.setBackpropagationBufferSize(numPoints);
    }

    public void setMotionOverrideString(String newStateString){
        jni.setMotionOverrideString(newStateString);
    }
    /**
     * Absolute path of the internal files directory, taken from the stored context.
     */
    public String getFilesDir(){
        return getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public void inputGlobalCoordinates(double latitude, double longitude, double altitude, double lateralUncertaintyMeters){
        jni.inputGlobalCoordinates(latitude, longitude, altitude, lateralUncertaintyMeters);
    }
    public void inputGlobalCoordinates(double latitude, double longitude, double altitude)
    {
        // Default lateral uncertainty of 7.5 m when the caller gives none.
        jni.inputGlobalCoordinates(latitude, longitude, altitude, 7.5);
    }

    /**
     * Status codes sent through reportStatus; this class raises PermissionsFailure and
     * Configuration itself.
     */
    public enum Status implements Serializable {
        None,
        SensorTimingIssue,
        AuthenticationFailure,
        MissingSensor,
        ExpiredSDK,
        PermissionsFailure,
        AuthenticationSuccess,
        Configuration
    }

}
