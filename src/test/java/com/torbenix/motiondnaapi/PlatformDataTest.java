/*
 * Feeds platform data through Robolectric's shadows into MotionDnaApplication and checks what
 * reaches the native engine. The checks read WatchingJNI's record of calls written as a name
 * followed by bracketed arguments. Location fixes, GNSS measurements and status, NMEA sentences,
 * rotation, magnetic and orientation sensor events, Wi-Fi scans, cell info and Bluetooth LE
 * results each get a test that turns the source on and simulates data. Several tests then turn the
 * source off to show nothing more arrives. Values are compared as recorded strings, or parsed back
 * into numbers or JSON by the helpers. Shadow callbacks are delivered by idling the main looper,
 * while cell polling is watched in real time with sleeps.
 */
package com.torbenix.motiondnaapi;

import static com.torbenix.motiondnaapi.MotionDnaApplicationTest.MOTION_DNA_PERMISSIONS;
import static com.torbenix.motiondnaapi.MotionDnaApplicationTest.addSensor;
import static com.torbenix.motiondnaapi.MotionDnaApplicationTest.idleMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The platform's data, played by Robolectric's shadows, on its way to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformDataTest {
    Application context;
    RecordingCallback callback;
    LocationManager locationManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        callback = new RecordingCallback();
        // The static last positioning state would otherwise carry over from an earlier test and
        // could make the first setExternalPositioningState look like a repeat, which is ignored.
        MotionDnaApplication.lastKnownExternalPositioningState = MotionDna.ExternalPositioningState.EXTERNAL_UNDEFINED;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled so that HIGH_ACCURACY registers a request on each, and the
        // GPS and network fixes simulated later come in through them.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    // The numbers of a call that WatchingJNI wrote down, such as "updateMag[270.0, 3.0]".
    static double[] numbers(String call) {
        // The arguments are split on comma and space and each is parsed as a double, so any
        // non-numeric argument such as true makes parseDouble throw. For example, updateMag[123.0,
        // -1.0, 0.0, 0.0, 0.0] becomes five doubles, starting 123.0 and -1.0.
        String[] parts = WatchingJNI.arguments(call).split(", ");
        double[] numbers = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Double.parseDouble(parts[i]);
        }
        return numbers;
    }

    static JSONObject argument(WatchingJNI jni, String name) throws Exception {
        // Parses the argument text of the most recent call of that name as one JSON object, as the
        // GNSS calls send.
        return new JSONObject(WatchingJNI.arguments(jni.last(name)));
    }

    static void awaitCall(WatchingJNI jni, String name) throws InterruptedException {
        // Polls every 10 ms for up to 200 tries, about two seconds, and returns quietly on
        // timeout, leaving the caller's assertion to fail.
        for (int i = 0; i < 200 && jni.last(name) == null; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void externalPositioningStatesRequestUpdatesAndAreSaved() {
        shadowOf(context).grantPermissions(MOTION_DNA_PERMISSIONS);
        MotionDnaApplication app = new MotionDnaApplication(callback);
        // Wi-Fi scanning is on so the test can show that OFF also unregisters the app from
        // WifiScanner.
        app.setWifiScanEnabled(true);

        // HIGH_ACCURACY asks both providers for every update: no minimum interval and no minimum
        // distance.
        app.setExternalPositioningState(MotionDna.ExternalPositioningState.HIGH_ACCURACY);
        for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            LocationRequest request = shadowOf(locationManager).getLocationRequests(provider).get(0);
            assertEquals(0, request.getIntervalMillis());
            assertEquals(0, request.getMinUpdateDistanceMeters(), 0);
        }
        // The chosen state is written under the same EnumString key that the service replays at
        // start.
        assertEquals("HIGH_ACCURACY", context.getSharedPreferences("MotionDNAServiceSettings", Context.MODE_PRIVATE)
                .getString("setExternalPositioningStateEnumString", null));

        // LOW_ACCURACY throttles the GPS request to 10000 ms and 20 m.
        app.setExternalPositioningState(MotionDna.ExternalPositioningState.LOW_ACCURACY);
        LocationRequest request = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(10000, request.getIntervalMillis());
        assertEquals(20, request.getMinUpdateDistanceMeters(), 0);

        // A repeat of the last state changes nothing.
        locationManager.removeUpdates(app);
        app.setExternalPositioningState(MotionDna.ExternalPositioningState.LOW_ACCURACY);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // Passing through HIGH_ACCURACY first makes OFF a real change. OFF removes every location
        // listener and the Wi-Fi listener too, yet the saved state stays HIGH_ACCURACY, so OFF is
        // not stored.
        app.setExternalPositioningState(MotionDna.ExternalPositioningState.HIGH_ACCURACY);
        app.setExternalPositioningState(MotionDna.ExternalPositioningState.OFF);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(WifiScanner.listenerIsRegistered(app));
        assertEquals("HIGH_ACCURACY", context.getSharedPreferences("MotionDNAServiceSettings", Context.MODE_PRIVATE)
                .getString("setExternalPositioningStateEnumString", null));
        app.stop();
    }

    @Test
    public void failureToRequestUpdatesIsReportedAsPermissionError() {
        MotionDnaApplication app = new MotionDnaApplication(callback);
        // A location manager that refuses, as the platform does without the location permission.
        ILocationManager service = (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                new Class<?>[]{ILocationManager.class}, (proxy, method, args) -> null);
        // The app's locationManager is swapped for one backed by a proxy whose every method
        // returns null. It reports each provider enabled, so a request is attempted, and throws
        // SecurityException from the request.
        app.locationManager = new LocationManager(context, service) {
            @Override
            public boolean isProviderEnabled(String provider) {
                return true;
            }

            @Override
            public void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM, LocationListener listener) {
                throw new SecurityException("no location permission");
            }
        };

        // The first attempt, with no location permission granted, reports ERROR_PERMISSIONS with
        // the GPS permission description.
        app.setExternalPositioningState(MotionDna.ExternalPositioningState.HIGH_ACCURACY);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location granted, the request still throws, but the error comes with a null
        // description, so the description is given only while the permission is missing.
        app.setExternalPositioningState(MotionDna.ExternalPositioningState.LOW_ACCURACY);

        assertEquals(Arrays.asList(MotionDna.ErrorCode.ERROR_PERMISSIONS, MotionDna.ErrorCode.ERROR_PERMISSIONS), callback.errors);
        assertEquals(Arrays.asList(MotionDnaApplication.ERROR_DESCRIPTION_GPS_PERMISSION, null), callback.errorDescriptions);
    }

    @Test
    public void locationFixesReachTheEngine() {
        shadowOf(context).grantPermissions(MOTION_DNA_PERMISSIONS);
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);
        // HIGH_ACCURACY registers the app for fixes from both enabled providers.
        app.setExternalPositioningState(MotionDna.ExternalPositioningState.HIGH_ACCURACY);

        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(37.5);
        gps.setLongitude(-122.25);
        gps.setAccuracy(5);
        gps.setAltitude(100);
        gps.setTime(1234);
        shadowOf(locationManager).simulateLocation(gps);
        idleMainLooper();
        // Each field the fix does not carry arrives as -1, while the set ones pass through:
        // latitude, longitude, accuracy 5, altitude 100 and time 1234. The call ends with false
        // and 2 for this GPS fix, against true and 1 for the network fix below.
        assertEquals("logGps[37.5, -122.25, -1.0, -1.0, 5.0, -1.0, 100.0, -1.0, -1.0, 1234.0, false, 2]", jni.last("logGps"));

        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(37.5);
        network.setLongitude(-122.25);
        network.setVerticalAccuracyMeters(3);
        network.setSpeed(2);
        network.setBearing(90);
        network.setTime(5678);
        shadowOf(locationManager).simulateLocation(network);
        idleMainLooper();
        // Here horizontal accuracy and altitude are unset and arrive as -1, while vertical
        // accuracy 3, speed 2 and bearing 90 fill their places.
        assertEquals("logGps[37.5, -122.25, -1.0, -1.0, -1.0, 3.0, -1.0, 2.0, 90.0, 5678.0, true, 1]", jni.last("logGps"));

        // Clearing the record means last can only find a call made by the fix below.
        jni.calls.clear();
        // A fix whose latitude is left at 0 is not forwarded to the engine, even with a longitude
        // set.
        Location zero = new Location(LocationManager.GPS_PROVIDER);
        zero.setLongitude(-122.25);
        shadowOf(locationManager).simulateLocation(zero);
        idleMainLooper();
        assertNull(jni.last("logGps"));
        app.stop();
    }

    @Test
    public void headingEventsReachTheEngine() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = addSensor(context, Sensor.TYPE_ROTATION_VECTOR);
        Sensor magnetic = addSensor(context, Sensor.TYPE_MAGNETIC_FIELD);
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        // The magnetic accuracy and magnetic values are kept rather than sent: a magnetic event
        // alone makes no native call.
        app.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetic).setValues(new float[]{10, 20, 30}).build());
        assertTrue(jni.calls.isEmpty());

        // Turned 90 degrees counter-clockwise about the vertical axis: facing west.
        float half = (float) Math.sqrt(0.5);
        // The values form the quaternion x, y, z, w = 0, 0, sin 45°, cos 45°, a 90 degree turn
        // about the vertical axis. A fifth value of 0 is accepted here, and the later event with
        // only four values works too.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0, 0, half, half, 0}).build());
        // updateMag carries the heading from the rotation vector, then the accuracy last reported
        // for the magnetic sensor, then the last magnetic x, y and z.
        double[] west = numbers(jni.last("updateMag"));
        assertEquals(270, west[0], 0.01);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, west[1], 0);
        assertEquals(Arrays.toString(new double[]{10, 20, 30}), Arrays.toString(Arrays.copyOfRange(west, 2, 5)));

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // With the display at ROTATION_90, the screen rotation is added to the heading before it
        // is sent.
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0, 0, half, half}).build());
        // The screen turned a quarter to the left shows north straight ahead: 270 + 90 wraps to 0.
        double north = numbers(jni.last("updateMag"))[0];
        // The result may land a hair either side of 0, so values at both ends of the 0 to 360
        // range pass.
        assertTrue(north >= 0 && (north < 0.01 || north > 359.99));
    }

    @Test
    public void orientationEventPassesItsFirstValue() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = addSensor(context, Sensor.TYPE_ORIENTATION);
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{123, 4, 5}).build());

        // The orientation sensor's first value, 123, goes straight through as the heading. With no
        // magnetic accuracy or values seen yet, those slots hold -1 and zeros, and the other two
        // orientation values are dropped.
        assertEquals("updateMag[123.0, -1.0, 0.0, 0.0, 0.0]", jni.last("updateMag"));
    }

    @Test
    public void gnssMeasurementsAndStatusReachTheEngine() throws Exception {
        shadowOf(context).grantPermissions(MOTION_DNA_PERMISSIONS);
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);
        // GNSS measurement and status callbacks come with HIGH_ACCURACY. Idling runs anything the
        // registration posted before events are simulated.
        app.setExternalPositioningState(MotionDna.ExternalPositioningState.HIGH_ACCURACY);
        idleMainLooper();

        GnssClock clock = new GnssClock();
        clock.setTimeNanos(1000);
        clock.setFullBiasNanos(-5000);
        GnssMeasurement first = new GnssMeasurement();
        first.setSvid(7);
        first.setCn0DbHz(41.5);
        GnssMeasurement second = new GnssMeasurement();
        second.setSvid(9);
        // The second measurement sets only its svid, which shows that each measurement is sent, in
        // order, whatever fields it leaves unset.
        shadowOf(locationManager).simulateGnssMeasurementsEvent(new GnssMeasurementsEvent.Builder()
                .setClock(clock).setMeasurements(first, second).build());
        idleMainLooper();

        // sendGnssResults gets one JSON object holding the clock under gnssClock and the
        // measurements as an array.
        JSONObject results = argument(jni, "sendGnssResults");
        assertEquals(1000, results.getJSONObject("gnssClock").getLong("timeNanos"));
        assertEquals(-5000, results.getJSONObject("gnssClock").getLong("fullBiasNanos"));
        assertEquals(0, results.getJSONObject("gnssClock").getDouble("biasNanos"), 0); // NaN on the platform
        JSONArray measurements = results.getJSONArray("gnssMeasurements");
        assertEquals(2, measurements.length());
        assertEquals(7, measurements.getJSONObject(0).getInt("svid"));
        assertEquals(41.5, measurements.getJSONObject(0).getDouble("cn0DbHz"), 0);
        assertEquals(9, measurements.getJSONObject(1).getInt("svid"));

        // addSatellite takes the constellation, svid, C/N0, elevation and azimuth, then flags for
        // ephemeris, almanac, used in fix and carrier frequency, then the frequency and the
        // baseband C/N0 flag and value. The two satellites differ in used-in-fix and carrier
        // frequency.
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 41.5f, 30, 120, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 9, 20, 45, 200, false, true, false, true, 1575420000f, false, 0)
                .build());
        idleMainLooper();

        JSONObject status = argument(jni, "sendGnssChangedStatus");
        // The status is flattened into parallel arrays with one entry per satellite, in the order
        // added; the GPS constellation shows as 1.
        assertEquals(2, status.getInt("svCount"));
        assertEquals("[7,9]", status.getJSONArray("svids").toString());
        assertEquals("[1," + GnssStatus.CONSTELLATION_GALILEO + "]", status.getJSONArray("constellationTypes").toString());
        assertEquals("[30,45]", status.getJSONArray("elevations").toString());
        assertEquals("[true,false]", status.getJSONArray("usedInFix").toString());
        assertEquals("[false,true]", status.getJSONArray("hasCarrierFrequency").toString());
        // carrierFrequencyHz has an entry for each satellite, including the first, which has no
        // carrier frequency.
        assertEquals(2, status.getJSONArray("carrierFrequencyHz").length());
        app.stop();
    }

    @Test
    public void nmeaSentencesReachTheEngineWhileEnabled() {
        shadowOf(context).grantPermissions(MOTION_DNA_PERMISSIONS);
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        // Enabling twice still yields one recorded sentence per message, so the repeat adds no
        // second listener.
        app.setNmeaEnabled(true);
        app.setNmeaEnabled(true);
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA,123519", 1234L);
        idleMainLooper();
        // The call records the timestamp first, then the sentence unchanged.
        assertEquals(Arrays.asList("recordNMEAMessage[1234, $GPGGA,123519]"), jni.calls);

        app.setNmeaEnabled(false);
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA,123520", 1235L);
        idleMainLooper();
        // After disabling, the second sentence adds no call.
        assertEquals(1, jni.calls.size());
    }

    // Milliseconds until the next task of the main looper, which is the next scan here.
    static long nextScanInMs() {
        // Robolectric's main looper runs tasks only when idled, so the scheduled time minus the
        // current uptime is the delay that was asked for.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void wifiScannerSharesOneScheduleAmongItsListeners() {
        shadowOf(context).grantPermissions(MOTION_DNA_PERMISSIONS);
        List<String> received = new ArrayList<>();
        WifiScanner.Listener slow = results -> received.add("slow " + results.size());
        WifiScanner.Listener fast = results -> received.add("fast " + results.size());

        // WifiScanner is static and needs no MotionDnaApplication. Its single schedule follows the
        // shortest interval asked for, so fast's 5000 ms wins over slow's 60000.
        WifiScanner.addListener(context, slow, 60000);
        WifiScanner.addListener(context, fast, 5000);
        idleMainLooper();
        assertEquals(5000, nextScanInMs());
        // updateMinScanRate reschedules at 20000 ms even though fast still asks for 5000.
        WifiScanner.updateMinScanRate(20000);
        idleMainLooper();
        assertEquals(20000, nextScanInMs());
        WifiScanner.Listener fastest = results -> received.add("fastest");
        // Adding or removing a listener recomputes the schedule from the listeners: 1000 ms while
        // fastest is present, then 5000 again, which also drops the earlier 20000.
        WifiScanner.addListener(context, fastest, 1000);
        idleMainLooper();
        assertEquals(1000, nextScanInMs());
        WifiScanner.removeListener(fastest);
        idleMainLooper();
        assertEquals(5000, nextScanInMs());

        // Each remaining listener gets the same two results, in the order the listeners were
        // added; fastest, already removed, gets nothing.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(new ScanResult(), new ScanResult()));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idleMainLooper();
        assertEquals(Arrays.asList("slow 2", "fast 2"), received);

        // Removing one listener leaves the other registered.
        WifiScanner.removeListener(slow);
        assertTrue(WifiScanner.listenerIsRegistered(fast));
        WifiScanner.removeListener(fast);
        assertFalse(WifiScanner.listenerIsRegistered(fast));
        // With no listeners left, no scan stays scheduled, and a results broadcast reaches no one,
        // so received stays at its two entries.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idleMainLooper();
        assertEquals(2, received.size());
    }

    @Test
    public void wifiScansReachTheEngineWhileEnabled() throws Exception {
        shadowOf(context).grantPermissions(MOTION_DNA_PERMISSIONS);
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);
        ScanResult office = new ScanResult();
        office.SSID = "office";
        office.BSSID = "00:11:22:33:44:55";
        office.capabilities = "[WPA2-PSK-CCMP]";
        office.level = -60;
        office.frequency = 5180;
        office.channelWidth = ScanResult.CHANNEL_WIDTH_80MHZ;
        office.centerFreq0 = 5210;
        office.centerFreq1 = 0;
        office.timestamp = 123456;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(office));

        // Enabling Wi-Fi scans adds the app as a WifiScanner listener, and the broadcast then
        // delivers the shadow's results.
        app.setWifiScanEnabled(true);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idleMainLooper();

        // The results go as one JSON array with one object per access point, keyed by the
        // ScanResult field names.
        JSONObject scan = new JSONArray(WatchingJNI.arguments(jni.last("sendWifiScanResults"))).getJSONObject(0);
        assertEquals("office", scan.getString("SSID"));
        assertEquals("00:11:22:33:44:55", scan.getString("BSSID"));
        assertEquals("[WPA2-PSK-CCMP]", scan.getString("capabilities"));
        assertEquals(-60, scan.getInt("level"));
        assertEquals(5180, scan.getInt("frequency"));
        assertEquals(ScanResult.CHANNEL_WIDTH_80MHZ, scan.getInt("channelWidth"));
        assertEquals(5210, scan.getInt("centerFreq0"));
        assertEquals(0, scan.getInt("centerFreq1"));
        assertEquals(123456, scan.getLong("timestamp"));

        // Once disabled, a results broadcast makes no native call.
        app.setWifiScanEnabled(false);
        jni.calls.clear();
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idleMainLooper();
        assertTrue(jni.calls.isEmpty());
    }

    @Test
    public void cellInfoIsPolledWhileEnabled() throws Exception {
        // One cell of each kind, GSM, LTE, WCDMA and CDMA, each with distinct numbers so every
        // field can be traced to its place in the JSON.
        List<CellInfo> cells = Arrays.asList(
                CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                        .setCid(11).setLac(12).setMcc("310").setMnc("260").build())
                        .setCellSignalStrength(new CellSignalStrengthGsm(-70, 0, 1)).build(),
                CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setCi(21).setPci(22).setTac(23).setMcc("310").setMnc("410").build())
                        .setCellSignalStrength(new CellSignalStrengthLte(-80, -95, -10, 5, 2, 1)).build(),
                CellInfoWcdmaBuilder.newBuilder().setCellIdentity(CellIdentityWcdmaBuilder.newBuilder()
                        .setCid(31).setLac(32).setPsc(33).build())
                        .setCellSignalStrength(new CellSignalStrengthWcdma(-85, 0, -90, -10)).build(),
                new CellInfoCdma(CellInfo.CONNECTION_NONE, false, 0, new CellIdentityCdma(41, 42, 43, 0, 0, null, null),
                        new CellSignalStrengthCdma(-75, -10, -80, -8, 6)));
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setAllCellInfo(cells);
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        // Without coarse location the polls send nothing, and go on checking.
        app.setCellInfoCheckRate(50);
        // Four polls' worth of time without the permission must leave the record empty.
        Thread.sleep(200);
        assertTrue(jni.calls.isEmpty());
        // Granting coarse location lets a later poll send without restarting the polling, and the
        // loop waits up to about two seconds for it.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        for (int i = 0; i < 200 && jni.calls.isEmpty(); i++) {
            Thread.sleep(10);
        }

        // One poll sends all its cells in one array.
        JSONArray sent = new JSONArray(WatchingJNI.arguments(jni.calls.get(0)));
        // All four cells came in a single call, so the first recorded call holds them all.
        assertEquals(4, sent.length());
        // Each cell's JSON has isRegistered plus cellIdentity and cellSignalStrength objects whose
        // keys follow the kind of cell, such as ci for LTE or baseStationId for CDMA.
        assertTrue(sent.getJSONObject(0).getBoolean("isRegistered"));
        assertEquals(11, sent.getJSONObject(0).getJSONObject("cellIdentity").getInt("cid"));
        assertEquals("260", sent.getJSONObject(0).getJSONObject("cellIdentity").getString("mnc"));
        assertEquals(-70, sent.getJSONObject(0).getJSONObject("cellSignalStrength").getInt("dbm"));
        assertEquals(21, sent.getJSONObject(1).getJSONObject("cellIdentity").getInt("ci"));
        assertEquals(-95, sent.getJSONObject(1).getJSONObject("cellSignalStrength").getInt("rsrp"));
        assertEquals(33, sent.getJSONObject(2).getJSONObject("cellIdentity").getInt("psc"));
        assertEquals(43, sent.getJSONObject(3).getJSONObject("cellIdentity").getInt("baseStationId"));
        assertEquals(-75, sent.getJSONObject(3).getJSONObject("cellSignalStrength").getInt("cdmaDbm"));

        // At 50 ms, half a second holds several polls; the default second would hold one.
        Thread.sleep(500);
        // The threshold of four leaves a margin below the ten polls that 500 ms holds at 50 ms,
        // since sleeps and thread timing are loose.
        assertTrue(jni.calls.size() >= 4);

        // Disabling cell info also stops phone state listening, which the shadow shows as
        // LISTEN_NONE.
        app.setCellInfoEnabled(false);
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephonyManager).getEventFlags());
        // The pause lets a poll already under way finish before the record is cleared, so only a
        // poll started after disabling could break the check.
        Thread.sleep(100);
        jni.calls.clear();
        Thread.sleep(200);
        assertTrue(jni.calls.isEmpty());
    }

    @Test
    public void bluetoothResultsReachTheEngineWhileEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        MotionDnaApplication app = new MotionDnaApplication(callback);
        WatchingJNI jni = WatchingJNI.watch(app);

        app.setBluetoothInfoEnabled(true);
        // Without the BLUETOOTH permission, enabling starts no scan.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH);
        // With the permission granted, enabling again registers one scan callback with the LE
        // scanner.
        app.setBluetoothInfoEnabled(true);
        ScanCallback scan = shadowOf(scanner).getScanCallbacks().iterator().next();
        // A batch of one result, whose device has no scan record, reaches the engine as the
        // timestamp in nanoseconds, the address and the RSSI.
        scan.onBatchScanResults(Collections.singletonList(
                new android.bluetooth.le.ScanResult(adapter.getRemoteDevice("00:11:22:33:AA:BB"), null, -65, 987654321L)));
        assertEquals("recordBluetoothInfo[987654321, 00:11:22:33:AA:BB, -65]", jni.last("recordBluetoothInfo"));

        // Disabling unregisters the scan callback.
        app.setBluetoothInfoEnabled(false);
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }
}
