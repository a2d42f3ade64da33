/*
 * Plays the engine's calls into MotionDnaJNI on the bridge of a real MotionDnaApplication and
 * checks what reaches the app's callback or comes back as an answer. Results and network data go
 * in as JSON text with the payload under "value0". Callbacks reach the app on the main thread, so
 * each test idles the main looper before it reads RecordingCallback's lists. The remaining tests
 * answer the engine's device queries (connectivity, time, battery, memory, CPU, names and
 * directories) from values set through Robolectric's shadows. Every test gets a fresh app, and the
 * static positioning state is reset first because it outlives any one app.
 */
package com.torbenix.motiondnaapi;

import static com.torbenix.motiondnaapi.MotionDnaApplicationTest.MOTION_DNA_PERMISSIONS;
import static com.torbenix.motiondnaapi.MotionDnaApplicationTest.idleMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The engine's calls into MotionDnaJNI, played on the bridge of a real MotionDnaApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineOutputTest {
    Application context;
    RecordingCallback callback;
    MotionDnaApplication app;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        callback = new RecordingCallback();
        // lastKnownExternalPositioningState is static, so a value left by an earlier test would
        // carry over. Resetting it to EXTERNAL_UNDEFINED lets this test's first positioning
        // request register as it would on a fresh start.
        MotionDnaApplication.lastKnownExternalPositioningState = MotionDna.ExternalPositioningState.EXTERNAL_UNDEFINED;
        app = new MotionDnaApplication(callback);
    }

    // A result of the engine with every key that decodeMotionDnaJSON reads.
    static JSONObject result() throws Exception {
        // The z of 3 is expected in both the local z and the global altitude. The GPS bearing
        // becomes the GPS heading, accuracyInMetres becomes accuracyInMeters, and the attitude's
        // heading becomes yaw.
        return new JSONObject("{\"xyz\":{\"x\":1,\"y\":2,\"z\":3},\"covariance\":{\"x\":0.5,\"y\":0.6},"
                + "\"location\":{\"latitude\":37.5,\"longitude\":-122.25},"
                + "\"gpsLocation\":{\"latitude\":37.4,\"longitude\":-122.2,\"altitude\":12,\"accuracyInMetres\":5,\"bearing\":45},"
                + "\"magneticHeading\":90,\"absoluteAltitude\":15,\"absoluteAltitudeUncertainty\":2,\"acquisitionTime\":1000.5,"
                + "\"quaternion\":{\"w\":0.5,\"x\":0.1,\"y\":0.2,\"z\":0.3},\"primaryMotion\":\"walking forward\","
                + "\"heading\":80,\"localHeading\":10,\"id\":\"device-1\",\"deviceName\":\"Pixel\",\"source\":5,\"floor\":2,"
                + "\"verticalMotion\":-3,\"stepFrequency\":1.8,\"attitude\":{\"roll\":1,\"pitch\":2,\"heading\":3},"
                + "\"dwellingPercentage\":0.1,\"stationaryPercentage\":0.2,\"walkingPercentage\":0.7}");
    }

    /**
     * Clears earlier results so that index 0 is this delivery, then idles the looper the callback
     * is posted to. If nothing was delivered, get(0) throws and the test fails.
     */
    MotionDna deliver(JSONObject result) {
        callback.results.clear();
        app.jni.receiveResultData("{\"value0\":" + result + "}");
        idleMainLooper();
        return callback.results.get(0);
    }

    @Test
    public void resultReachesTheAppWithEveryField() throws Exception {
        MotionDna motionDna = deliver(result());

        // assertSame shows that the bridge keeps the very object it handed to the app.
        assertSame(motionDna, app.lastMotionDnaReference);
        MotionDna.Location location = motionDna.location_;
        assertEquals(1, location.localLocation.x, 0);
        assertEquals(2, location.localLocation.y, 0);
        assertEquals(3, location.localLocation.z, 0);
        assertEquals(3, location.globalLocation.altitude, 0);
        assertEquals(0.5, location.uncertainty.x, 0);
        assertEquals(0.6, location.uncertainty.y, 0);
        assertEquals(37.5, location.globalLocation.latitude, 0);
        assertEquals(-122.25, location.globalLocation.longitude, 0);
        assertEquals(37.4, motionDna.gpsLocation_.globalLocation.latitude, 0);
        assertEquals(-122.2, motionDna.gpsLocation_.globalLocation.longitude, 0);
        assertEquals(12, motionDna.gpsLocation_.globalLocation.altitude, 0);
        assertEquals(5, motionDna.gpsLocation_.globalLocation.accuracyInMeters, 0);
        assertEquals(45, motionDna.gpsLocation_.heading, 0);
        assertEquals(90, location.magneticHeading, 0);
        assertEquals(15, location.absoluteAltitude, 0);
        assertEquals(2, location.absoluteAltitudeUncertainty, 0);
        assertEquals(1000.5, motionDna.timestamp_, 0);
        assertEquals(0.5, motionDna.quaternion_.w, 0);
        assertEquals(0.1, motionDna.quaternion_.x, 0);
        assertEquals(0.2, motionDna.quaternion_.y, 0);
        assertEquals(0.3, motionDna.quaternion_.z, 0);
        // The motion text is kept as it came, and "walking forward" is also mapped to FORWARD.
        assertEquals("walking forward", motionDna.motionName_);
        assertEquals(MotionDna.MotionType.FORWARD, motionDna.motion_.motionType);
        assertEquals(80, location.heading, 0);
        assertEquals(10, location.localHeading, 0);
        assertEquals("device-1", motionDna.ID_);
        assertEquals("Pixel", motionDna.deviceName_);
        // A source of 5 and a verticalMotion of -3 give these two values; resultCodesAreMapped
        // goes through the other codes.
        assertEquals(MotionDna.LocationStatus.TORBENIX_INITIALIZED, location.locationStatus);
        assertEquals(2, location.floor);
        assertEquals(MotionDna.VerticalMotionStatus.VERTICAL_STATUS_STAIRS_DOWN, location.verticalMotionStatus);
        assertEquals(1.8, motionDna.motion_.stepFrequency, 0);
        assertEquals(1, motionDna.attitude_.roll, 0);
        assertEquals(2, motionDna.attitude_.pitch, 0);
        assertEquals(3, motionDna.attitude_.yaw, 0);
        assertEquals(0.1, motionDna.motionStatistics_.dwelling, 0);
        assertEquals(0.2, motionDna.motionStatistics_.stationary, 0);
        assertEquals(0.7, motionDna.motionStatistics_.walking, 0);
    }

    @Test
    public void resultCodesAreMapped() throws Exception {
        // A motion name with no matching type, such as "running", leaves motionType null.
        String[] motions = {"stationary", "fidgeting", "running"};
        MotionDna.MotionType[] motionTypes = {MotionDna.MotionType.STATIONARY, MotionDna.MotionType.FIDGETING, null};
        for (int i = 0; i < motions.length; i++) {
            assertEquals(motionTypes[i], deliver(result().put("primaryMotion", motions[i])).motion_.motionType);
        }
        MotionDna.LocationStatus[] statuses = {MotionDna.LocationStatus.UNINITIALIZED,
                MotionDna.LocationStatus.TORBENIX_INITIALIZING, MotionDna.LocationStatus.TORBENIX_INITIALIZED, null};
        // statuses is indexed at source - 3. Source 3 gives UNINITIALIZED, 5 gives
        // TORBENIX_INITIALIZED, and 6, past the known codes, gives null.
        for (int source = 3; source <= 6; source++) {
            assertEquals(statuses[source - 3], deliver(result().put("source", source)).location_.locationStatus);
        }
        MotionDna.VerticalMotionStatus[] vertical = {
                MotionDna.VerticalMotionStatus.VERTICAL_STATUS_STAIRS_DOWN, MotionDna.VerticalMotionStatus.VERTICAL_STATUS_ELEVATOR_DOWN,
                MotionDna.VerticalMotionStatus.VERTICAL_STATUS_ESCALATOR_DOWN, MotionDna.VerticalMotionStatus.VERTICAL_STATUS_LEVEL_GROUND,
                MotionDna.VerticalMotionStatus.VERTICAL_STATUS_ESCALATOR_UP, MotionDna.VerticalMotionStatus.VERTICAL_STATUS_ELEVATOR_UP,
                MotionDna.VerticalMotionStatus.VERTICAL_STATUS_STAIRS_UP, null};
        // The array is indexed at code + 3. Code -3 gives stairs down, 0 gives level ground and 2
        // gives elevator up; 4 has no status and leaves null.
        for (int code = -3; code <= 4; code++) {
            assertEquals(vertical[code + 3], deliver(result().put("verticalMotion", code)).location_.verticalMotionStatus);
        }
    }

    @Test
    public void incompleteResultArrivesFilledUpToTheMissingKeyAndTextIsDropped() throws Exception {
        JSONObject result = result();
        // Quaternion and primaryMotion are still filled, while id and attitude stay at null and 0.
        // This shows the decode stops at the first missing key and keeps what it read before it.
        result.remove("heading");

        MotionDna motionDna = deliver(result);

        assertEquals(0.5, motionDna.quaternion_.w, 0);
        assertEquals(MotionDna.MotionType.FORWARD, motionDna.motion_.motionType);
        assertNull(motionDna.ID_);
        assertEquals(0, motionDna.attitude_.roll, 0);

        callback.results.clear();
        // Text that is not JSON delivers no result, and no exception may escape receiveResultData.
        app.jni.receiveResultData("not json");
        idleMainLooper();
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void networkDataIsDeliveredByOpcode() throws Exception {
        // Opcode 0 carries a whole estimate of another device, so it lands in networkResults and
        // adds nothing to networkCodes.
        app.jni.receiveNetworkData("{\"value0\":" + result().put("opcode", 0) + "}", null);
        // Opcode 1 is expected as RAW_NETWORK_DATA, with the id under "ID" and the content under
        // "payload" in the form listed below.
        app.jni.receiveNetworkData("{\"value0\":{\"opcode\":1,\"id\":\"device-2\",\"rawData\":\"aGVsbG8=\"}}", null);
        // For opcode 2 the room counts come in the second argument, as key/value pairs under
        // value0. They arrive as a map from room name to count, and a count of zero is kept.
        app.jni.receiveNetworkData("{\"value0\":{\"opcode\":2}}",
                "{\"value0\":[{\"key\":\"room1\",\"value\":3},{\"key\":\"room2\",\"value\":0}]}");
        app.jni.receiveNetworkData("{\"value0\":{\"opcode\":3}}", null);
        app.jni.receiveNetworkData("{\"value0\":{\"opcode\":4}}", null);
        // Opcode 5 matches no NetworkCode and delivers nothing, which is why the expected lists
        // hold four entries.
        app.jni.receiveNetworkData("{\"value0\":{\"opcode\":5}}", null);
        idleMainLooper();

        assertEquals("device-1", callback.networkResults.get(0).ID_);
        assertEquals(Arrays.asList(MotionDna.NetworkCode.RAW_NETWORK_DATA, MotionDna.NetworkCode.ROOM_CAPACITY_STATUS,
                MotionDna.NetworkCode.EXCEEDED_ROOM_CONNECTION_CAPACITY, MotionDna.NetworkCode.EXCEEDED_SERVER_ROOM_CAPACITY),
                callback.networkCodes);
        Map<String, Object> raw = new HashMap<>();
        raw.put("ID", "device-2");
        raw.put("payload", "hello");
        Map<String, Object> rooms = new HashMap<>();
        rooms.put("room1", 3);
        rooms.put("room2", 0);
        assertEquals(Arrays.asList(raw, rooms, null, null), callback.networkPayloads);
    }

    @Test
    public void errorsAreDeliveredByCode() {
        // Code 0 maps to ERROR_SENSOR_TIMING, and codes 1 to 4 follow the enum from
        // ERROR_AUTHENTICATION_FAILED, so the codes are not the ordinals. Code 5 yields no
        // callback, so five errors are expected.
        for (int code = 0; code <= 5; code++) {
            app.jni.reportError(code, "message " + code);
        }
        idleMainLooper();

        assertEquals(Arrays.asList(MotionDna.ErrorCode.ERROR_SENSOR_TIMING, MotionDna.ErrorCode.ERROR_AUTHENTICATION_FAILED,
                MotionDna.ErrorCode.ERROR_SENSOR_MISSING, MotionDna.ErrorCode.ERROR_SDK_EXPIRED,
                MotionDna.ErrorCode.ERROR_WRONG_FLOOR_INPUT), callback.errors);
        assertEquals(Arrays.asList("message 0", "message 1", "message 2", "message 3", "message 4"), callback.errorDescriptions);
    }

    @Test
    public void waypointsAreKeptInOrder() {
        // The arguments are name, latitude, longitude, number and threshold, and each waypoint is
        // appended in call order.
        app.jni.createWaypoint("door", 37.5, -122.25, 1, 3.0);
        app.jni.createWaypoint("desk", 37.6, -122.26, 2, 4.0);

        MotionDnaApplication.MotionDnaWaypoint door = app.getWaypoints().get(0);
        assertEquals("door", door.name);
        assertEquals(37.5, door.latitude, 0);
        assertEquals(-122.25, door.longitude, 0);
        assertEquals(1, door.number);
        assertEquals(3.0, door.thresh, 0);
        assertEquals("desk", app.getWaypoints().get(1).name);
        assertEquals(2, app.getWaypoints().size());
    }

    @Test
    public void platformPowerModeSetsScanRateAndPositioning() {
        shadowOf(context).grantPermissions(MOTION_DNA_PERMISSIONS);

        // Mode 0 scans Wi-Fi every 60000 ms with low-accuracy positioning. Modes 1 and 2 both give
        // 10000 ms with high accuracy.
        app.jni.setPlatformPowerMode(0);
        idleMainLooper();
        assertEquals(60000L, app.wifiScanRate);
        assertEquals(MotionDna.ExternalPositioningState.LOW_ACCURACY, MotionDnaApplication.lastKnownExternalPositioningState);

        app.jni.setPlatformPowerMode(1);
        idleMainLooper();
        assertEquals(10000L, app.wifiScanRate);
        assertEquals(MotionDna.ExternalPositioningState.HIGH_ACCURACY, MotionDnaApplication.lastKnownExternalPositioningState);

        app.jni.setPlatformPowerMode(2);
        idleMainLooper();
        assertEquals(10000L, app.wifiScanRate);
        assertEquals(MotionDna.ExternalPositioningState.HIGH_ACCURACY, MotionDnaApplication.lastKnownExternalPositioningState);
        // WifiScanner keeps its listeners in static state, so stopping keeps this app from staying
        // registered in later tests.
        app.stop();
    }

    @Test
    public void connectivityQueries() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("office");
        shadowOf(wifi).setConnectionInfo(wifiInfo);

        // An active Wi-Fi network gives connectivity type 1 and the SSID as WifiInfo reports it.
        // The platform may wrap the name in quotes, so the name is checked by containment.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, app.jni.getConnectivityType());
        assertEquals(wifi.getConnectionInfo().getSSID(), app.jni.getNetworkSSID());
        assertTrue(app.jni.getNetworkSSID().contains("office"));

        // Mobile data gives type 2 and an empty SSID.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, app.jni.getConnectivityType());
        assertEquals("", app.jni.getNetworkSSID());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network both answers fall back: type 0 and an empty SSID.
        assertEquals(0, app.jni.getConnectivityType());
        assertEquals("", app.jni.getNetworkSSID());
    }

    @Test
    public void timeBatteryMemoryAndCpuQueries() {
        TimeZone original = TimeZone.getDefault();
        // The expected value adds the zone's offset at this instant to the epoch milliseconds, so
        // a one-hour offset adds 3600 s. The delta of 2 s covers the time between the two
        // readings.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        long now = System.currentTimeMillis();
        double expected = (now + TimeZone.getDefault().getOffset(now)) / 1000.0;
        assertEquals(expected, app.jni.getLocalTimeInSeconds(), 2);
        TimeZone.setDefault(original);

        // The level reads 100 before any battery broadcast has arrived. The app is itself a
        // registered receiver, so the broadcast with level 42 updates it once the looper runs.
        assertEquals(100, app.jni.getBatteryUsage());
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        idleMainLooper();
        assertEquals(42, app.jni.getBatteryUsage());

        // isPluggedIn reads the sticky battery broadcast at the moment of the call, so no idling
        // is needed. Charging counts as plugged in and discharging does not.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertTrue(app.jni.isPluggedIn());
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertFalse(app.jni.isPluggedIn());

        // getRamUsage is expected to return ActivityManager's available memory, in bytes, as set
        // here.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 123456789L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        assertEquals(123456789L, app.jni.getRamUsage());

        // The CPU figure depends on the host, so only a non-negative value is checked.
        assertTrue(app.jni.getCpuUsage() >= 0);
    }

    @Test
    public void deviceAndAppQueries() {
        // The label's space comes back as a plus sign. The manufacturer goes through
        // Utilities.capitalize and is joined to the model with a space.
        context.getApplicationInfo().nonLocalizedLabel = "Motion App";
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");

        assertEquals("Motion+App", app.jni.getAppName());
        assertEquals("com.torbenix.motiondnaapi", app.jni.getPackageName());
        assertEquals("Samsung SM-G991B", app.jni.nativeGetDeviceModel());
        assertEquals(Utilities.getDeviceID(context), app.jni.getDeviceID());
        // The identifier is kept in the app's preferences, so a second MotionDnaApplication
        // reports the same one.
        assertEquals(app.jni.getDeviceID(), new MotionDnaApplication(callback).jni.getDeviceID());
        assertEquals(context.getFilesDir().getAbsolutePath(), app.jni.getFilesDir());
    }
}
