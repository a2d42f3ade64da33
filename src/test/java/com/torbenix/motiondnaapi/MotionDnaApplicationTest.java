/*
 * Checks MotionDnaApplication from the app's side under Robolectric: what its constructor
 * registers, which engine call each public method makes, how results pick up the calibration
 * status, and that stop undoes every registration. WatchingJNI.watch puts a recording bridge on
 * the app, and tests compare its calls (each a method name with its arguments in brackets) against
 * the expected sequence. A start is expected to end in a single authentication error. The
 * permission list and the static helpers are shared with EngineOutputTest.
 */
package com.torbenix.motiondnaapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MotionDnaApplicationTest {
    /**
     * needsRequestingPermissions is expected to return exactly these, in this order, and
     * checkMotionDnaPermissions passes only when all four are granted.
     */
    static final String[] MOTION_DNA_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};

    Application context;
    RecordingCallback callback;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        callback = new RecordingCallback();
        MotionDnaApplication.lastKnownExternalPositioningState = MotionDna.ExternalPositioningState.EXTERNAL_UNDEFINED;
    }

    /**
     * Runs the tasks due on the main looper, which is where callbacks are delivered and where
     * WifiScanner's handler runs.
     */
    static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares by identity, since the app object itself is the receiver registered for battery
     * broadcasts.
     */
    static boolean isRegisteredReceiver(Application context, Object receiver) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() == receiver) {
                return true;
            }
        }
        return false;
    }

    // Gives the device a sensor of the type.
    static Sensor addSensor(Context context, int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    @Test
    public void createRegistersHeadingSensorsAndBatteryReceiver() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = addSensor(context, Sensor.TYPE_ROTATION_VECTOR);
        Sensor magnetic = addSensor(context, Sensor.TYPE_MAGNETIC_FIELD);

        // The constructor registers the app for rotation vector and magnetic field updates and as
        // a broadcast receiver, and starts with an empty waypoint list.
        MotionDnaApplication app = new MotionDnaApplication(callback);

        assertNotNull(app.jni);
        assertTrue(shadowOf(sensorManager).hasListener(app, rotation));
        assertTrue(shadowOf(sensorManager).hasListener(app, magnetic));
        assertTrue(isRegisteredReceiver(context, app));
        assertTrue(app.getWaypoints().isEmpty());
    }

    @Test
    public void createFallsBackToOrientationWithoutRotationVector() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = addSensor(context, Sensor.TYPE_ORIENTATION);
        addSensor(context, Sensor.TYPE_MAGNETIC_FIELD);

        // With no rotation vector sensor on the device, the constructor listens to the orientation
        // sensor instead.
        MotionDnaApplication app = new MotionDnaApplication(callback);

        assertTrue(shadowOf(sensorManager).hasListener(app, orientation));
    }

    @Test
    public void createWithoutCallbackBuildsNothing() {
        // A null callback leaves the bridge and the waypoint list unbuilt, so both read null.
        MotionDnaApplication app = new MotionDnaApplication(null);

        assertNull(app.jni);
        assertNull(app.getWaypoints());
    }

    @Test
    public void startsAreRefusedByTheEngineLicenceCheckAndRunOnce() {
        MotionDnaApplication app = new MotionDnaApplication(callback);
        // The device identifier stays null until a start fills it in.
        assertNull(app.getDeviceID());

        // Two starts produce one authentication error, so the second call does not run again.
        app.runMotionDna("any-key");
        app.runMotionDna("any-key");
        idleMainLooper();

        assertEquals(Arrays.asList(MotionDna.ErrorCode.ERROR_AUTHENTICATION_FAILED), callback.errors);
        assertNotNull(callback.errorDescriptions.get(0));
        assertEquals(Utilities.getDeviceID(context), app.getDeviceID());
        assertEquals(Utilities.capitalize(Build.MANUFACTURER) + " " + Build.MODEL, app.getDeviceModel());

        RecordingCallback manualCallback = new RecordingCallback();
        // runManualMotionDna, on a fresh app with its own callback, meets the same refusal.
        new MotionDnaApplication(manualCallback).runManualMotionDna("any-key");
        idleMainLooper();
        assertEquals(Arrays.asList(MotionDna.ErrorCode.ERROR_AUTHENTICATION_FAILED), manualCallback.errors);
    }

    @Test
    public void initialPositionAndHeadingReachTheEngine() {
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        app.setLocationLatitudeLongitude(37.5, -122.25);
        app.setLocationLatitudeLongitudeAndHeadingInDegrees(37.5, -122.25, 90);
        app.setHeadingInDegrees(45);
        app.setFloorNumber(3);

        // Position alone sends heading 0.0 with the flags true, false. Position with a heading
        // sends that heading with true, true.
        assertEquals(Arrays.asList(
                "setStartLocationLatLonDeg[37.5, -122.25, 0.0, true, false]",
                "setStartLocationLatLonDeg[37.5, -122.25, 90.0, true, true]",
                "setHeading[45.0]",
                "setFloorNumber[3]"), jni.calls);
    }

    @Test
    public void initializationTypesAreSavedAndGatedByPermissions() {
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        // setLocationTorbenix sends type 2, setHeadingMagInDegrees type 4, setLocationGPSOnly type
        // 3 and setLocationAndHeadingGPSMag type 1.
        app.setLocationTorbenix();
        app.setHeadingMagInDegrees();
        app.setLocationGPSOnly();
        app.setLocationAndHeadingGPSMag();
        // Without the permissions, types 3 and 1 log a warning only.
        assertEquals(Arrays.asList("setLocationInitializationType[2]", "setLocationInitializationType[4]"), jni.calls);

        // Once all four permissions are granted, the two GPS types reach the engine in call order.
        shadowOf(context).grantPermissions(MOTION_DNA_PERMISSIONS);
        app.setLocationGPSOnly();
        app.setLocationAndHeadingGPSMag();
        assertEquals(Arrays.asList("setLocationInitializationType[2]", "setLocationInitializationType[4]",
                "setLocationInitializationType[3]", "setLocationInitializationType[1]"), jni.calls);

        // The choices are kept as booleans in private preferences, each under its method's name.
        SharedPreferences settings = context.getSharedPreferences("MotionDNAServiceSettings", Context.MODE_PRIVATE);
        assertTrue(settings.getBoolean("setLocationTorbenix", false));
        assertTrue(settings.getBoolean("setLocationGPSOnly", false));
        assertTrue(settings.getBoolean("setHeadingMagInDegrees", false));
    }

    @Test
    public void engineSettingsReachTheEngine() {
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        // The calls reach the engine in the order made, with some renamed on the way:
        // setCallbackUpdateRateInMs becomes setUpdateRateInMs with a double, and
        // setUserHeightInMeters becomes setHeightInMeters.
        app.setCallbackUpdateRateInMs(100);
        app.setNetworkUpdateRateInMs(200);
        app.setMapCorrectionEnabled(true);
        app.setBinaryFileLoggingEnabled(true);
        app.setBackpropagationEnabled(true);
        app.setCorrectionBackpropagationEnabled(false);
        app.setBackpropagationBufferSize(50);
        app.setGreetingEnabled(false);
        app.setCarModeEnabled(true);
        app.setARModeEnabled(true);
        app.setUserHeightInMeters(1.75f);
        app.setCartesianOffsetInMeters(1, 2);
        app.setCartesianPositionXY(3, 4);
        app.setLocalHeading(10);
        app.setLocalHeadingOffsetInDegrees(20);
        app.resetLocalHeading();
        app.resetLocalEstimation();
        app.setAverageFloorHeight(3.5);
        app.addFloorNumberAndHeight(2, 7.0);
        app.setGroundTruthPointWithIdentifier(1);
        app.setGroundTruthPointWithIdentifierLabelAndCategory(2, "door", "entry");
        // The location form sends longitude before latitude, followed by two zeros.
        app.setGroundTruthPointWithIdentifierLabelCategoryAndLocation(3, "desk", "office", 37.5, -122.25);
        app.setMotionOverrideString("walking");
        // inputGlobalCoordinates gains a fourth value, 7.5. The seven-value inputMotion sends
        // zeros in the three places that the ten-value form fills before its last value.
        app.inputGlobalCoordinates(37.5, -122.25, 10);
        app.inputMotion(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        app.inputMotion(1, 2, 3, 4, 5, 6, 10);
        app.log("note");

        assertEquals(Arrays.asList(
                "setUpdateRateInMs[100.0]",
                "setNetworkUpdateRateInMs[200.0]",
                "setMapCorrectionEnabled[true]",
                "setBinaryFileLoggingEnabled[true]",
                "setBackpropagationEnabled[true]",
                "setCorrectionBackpropagationEnabled[false]",
                "setBackpropagationBufferSize[50]",
                "setGreetingEnabled[false]",
                "setCarModeEnabled[true]",
                "setARModeEnabled[true]",
                "setHeightInMeters[1.75]",
                "setCartesianOffsetInMeters[1.0, 2.0]",
                "setCartesianPositionXY[3.0, 4.0]",
                "setLocalHeading[10.0]",
                "setLocalHeadingOffsetInDegrees[20.0]",
                "resetLocalHeading[]",
                "resetLocalEstimation[]",
                "setAverageFloorHeight[3.5]",
                "addFloorNumberAndHeight[2, 7.0]",
                "setGroundTruthPointWithIdentifier[1]",
                "setGroundTruthPointWithIdentifierLabelAndCategory[2, door, entry]",
                "setGroundTruthPointWithIdentifierLabelCategoryAndLocation[3, desk, office, -122.25, 37.5, 0.0, 0.0]",
                "setMotionOverrideString[walking]",
                "inputGlobalCoordinates[37.5, -122.25, 10.0, 7.5]",
                "inputMotion[1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0]",
                "inputMotion[1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 0.0, 0.0, 0.0, 10.0]",
                "log[note]"), jni.calls);
    }

    @Test
    public void powerAndEstimationModesAreSentAsTheEngineNumbers() {
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        // Low, medium and performance go out as 0, 1 and 2, and super low as 3. GLOBAL and LOCAL
        // go out as 0 and 1.
        app.setPowerMode(MotionDna.PowerConsumptionMode.LOW_CONSUMPTION);
        app.setPowerMode(MotionDna.PowerConsumptionMode.MEDIUM_CONSUMPTION);
        app.setPowerMode(MotionDna.PowerConsumptionMode.PERFORMANCE);
        app.setPowerMode(MotionDna.PowerConsumptionMode.SUPER_LOW_CONSUMPTION);
        app.setEstimationMode(MotionDna.EstimationMode.GLOBAL);
        app.setEstimationMode(MotionDna.EstimationMode.LOCAL);

        assertEquals(Arrays.asList("nativeSetPowerMode[0]", "nativeSetPowerMode[1]", "nativeSetPowerMode[2]",
                "nativeSetPowerMode[3]", "setEstimationMode[0]", "setEstimationMode[1]"), jni.calls);
    }

    @Test
    public void headerAttributesReachTheEngineAsOneJsonObject() throws Exception {
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);
        MotionDnaHeaderAttributes attributes = new MotionDnaHeaderAttributes();
        attributes.gender = MotionDnaHeaderAttributes.Gender.FEMALE;
        attributes.quality = MotionDnaHeaderAttributes.Quality.GOOD;
        attributes.age = 30;
        attributes.distance = 120.5;
        attributes.height = 1.7;
        attributes.weight = 60;
        attributes.note = "hallway";

        app.configureHeaderAttributes(attributes);

        // The argument of the latest writeHeaderAttributes call is parsed back as JSON, so keys
        // and values are checked whatever their order in the text.
        JSONObject json = new JSONObject(WatchingJNI.arguments(jni.last("writeHeaderAttributes")));
        assertEquals(MotionDnaHeaderAttributes.Gender.FEMALE.ordinal(), json.getInt("gender"));
        assertEquals(MotionDnaHeaderAttributes.Quality.GOOD.ordinal(), json.getInt("quality"));
        assertEquals(30, json.getInt("age"));
        assertEquals(120.5, json.getDouble("distance"), 0);
        assertEquals(1.7, json.getDouble("height"), 0);
        assertEquals(60, json.getDouble("weight"), 0);
        assertEquals("hallway", json.getString("note"));
    }

    @Test
    public void networkSharingReachesTheEngine() {
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        app.startUDP();
        app.startUDP("room1");
        app.startUDP("room1", "localhost", "2020");
        app.startUDPHostAndPort("localhost", "2020");
        // startRemoteSensing sends the same room-less startUDP as startUDP does.
        app.startRemoteSensing();
        app.setUDPRoom("room2");
        app.sendUDPPacket("hello");
        // The room names reach the engine as one array argument.
        app.sendUDPQueryRooms(new String[]{"room1", "room2"});
        app.stopUDP();

        assertEquals(Arrays.asList(
                "startUDP[]",
                "startUDPRoom[room1]",
                "startUDPRoomAtHostAndPort[room1, localhost, 2020]",
                "startUDPHostAndPort[localhost, 2020]",
                "startUDP[]",
                "setUDPRoom[room2]",
                "sendUDPPacket[hello]",
                "sendUDPQueryRooms[[room1, room2]]",
                "stopUDP[]"), jni.calls);
    }

    @Test
    public void pauseResumeAndCalibration() {
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        app.pause();
        app.resume();
        // An empty result after each step records the calibration status at that moment.
        jni.receiveResultData("{\"value0\":{}}");
        app.startCalibration();
        jni.receiveResultData("{\"value0\":{}}");
        // calibrationFinished and receiveResultData are calls from the engine's side and do not
        // appear in jni.calls.
        jni.calibrationFinished();
        jni.receiveResultData("{\"value0\":{}}");
        jni.receiveNetworkData("{\"value0\":{\"opcode\":0}}", "");
        idleMainLooper();

        assertEquals(Arrays.asList("pause[]", "resume[]", "startCalibration[]"), jni.calls);
        // Each of this device's results carries the status at its arrival; other devices' do not.
        assertEquals(MotionDna.CalibrationStatus.NONE, callback.results.get(0).calibrationStatus_);
        assertEquals(MotionDna.CalibrationStatus.CALIBRATING, callback.results.get(1).calibrationStatus_);
        assertEquals(MotionDna.CalibrationStatus.DONE, callback.results.get(2).calibrationStatus_);
        assertNull(callback.networkResults.get(0).calibrationStatus_);
    }

    @Test
    public void permissionsNeedAllFour() {
        assertArrayEquals(MOTION_DNA_PERMISSIONS, MotionDnaApplication.needsRequestingPermissions());
        // Three of the four permissions are not enough.
        shadowOf(context).grantPermissions(Arrays.copyOf(MOTION_DNA_PERMISSIONS, 3));
        assertFalse(MotionDnaApplication.checkMotionDnaPermissions(context));
        shadowOf(context).grantPermissions(MOTION_DNA_PERMISSIONS);
        assertTrue(MotionDnaApplication.checkMotionDnaPermissions(context));
        assertNotNull(MotionDnaApplication.checkSDKVersion());
    }

    @Test
    public void stopRemovesEveryRegistration() throws Exception {
        // Sets up every source that stop must undo: the permissions, an enabled GPS provider, an
        // orientation sensor, an enabled Bluetooth adapter and the telephony service.
        shadowOf(context).grantPermissions(MOTION_DNA_PERMISSIONS);
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        addSensor(context, Sensor.TYPE_ORIENTATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);
        // Each call starts one registration: Wi-Fi scanning, high-accuracy location updates, NMEA,
        // cell info, Bluetooth checks at a rate of 5, and the foreground service. Idling lets the
        // posted ones take place before they are checked.
        app.setWifiScanEnabled(true);
        app.setExternalPositioningState(MotionDna.ExternalPositioningState.HIGH_ACCURACY);
        app.setNmeaEnabled(true);
        app.setCellInfoEnabled(true);
        app.setBluetoothInfoCheckRate(5);
        app.startForegroundService();
        idleMainLooper();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertNotNull(shadowOf(telephonyManager).getListener());
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        app.stop();
        idleMainLooper();
        // Ten ticks of the Bluetooth timer would restart a scan that was left running.
        Thread.sleep(200);

        // After stop each of these registrations is gone, the foreground service has been asked to
        // stop, and the engine has received its stop call.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(sensorManager).hasListener(app));
        assertFalse(WifiScanner.listenerIsRegistered(app));
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephonyManager).getEventFlags());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(isRegisteredReceiver(context, app));
        assertEquals(MotionDnaForegroundService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertNotNull(jni.last("stop"));
        jni.calls.clear();
        // NMEA and GNSS status events simulated after stop must reach no engine call, which shows
        // those listeners were removed too.
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA", 1);
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder().build());
        idleMainLooper();
        assertTrue(jni.calls.isEmpty());
    }

    @Test
    public void stopWithNothingStartedThrowsNothing() {
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        // stop with nothing started must not throw, and it still tells the engine to stop.
        app.stop();
        idleMainLooper();

        assertNotNull(jni.last("stop"));
    }
}
