/*
 * Replaces the native engine bridge with a recorder that turns each overridden engine call into
 * one string. Each string holds the method name followed by its arguments as formatted by
 * Arrays.deepToString. watch() must run before the code under test uses the application's jni
 * field, because only calls made after the swap are recorded. Tests then read the log through
 * last() and arguments(). The one boolean-returning engine call here reports success, so the
 * caller goes on as if the engine accepted it.
 */
package com.torbenix.motiondnaapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A MotionDnaJNI whose engine calls are written down instead of reaching the engine, as
 * "name[arg, arg]". Handed to the application in place of its own bridge by watch().
 */
class WatchingJNI extends MotionDnaJNI {
    /**
     * The list is wrapped with Collections.synchronizedList so adds from whatever thread reaches
     * the bridge go through the list's own lock. last() holds that same lock while it scans by
     * index.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    WatchingJNI(MotionDnaApplication app) {
        // The application is passed on together with its application context, matching what the
        // superclass constructor takes.
        super(app, app.getApplicationContext());
    }

    static WatchingJNI watch(MotionDnaApplication app) {
        WatchingJNI watching = new WatchingJNI(app);
        // Overwriting the field sends every later engine call the application makes through jni to
        // this recorder instead.
        app.jni = watching;
        return watching;
    }

    /**
     * deepToString wraps the varargs in brackets and expands nested arrays. For example,
     * record("log", "note") gives "log[note]", record("pause") gives "pause[]", and a double 2 is
     * written as "2.0".
     */
    private void record(String name, Object... args) {
        calls.add(name + Arrays.deepToString(args));
    }

    // What a written-down call holds between its brackets: "log[note]" gives "note".
    static String arguments(String call) {
        // The substring runs from just after the first '[' to just before the final character,
        // which is the closing bracket added by record(). So "setFloorNumber[3]" gives "3", and
        // "pause[]" gives an empty string.
        return call.substring(call.indexOf('[') + 1, call.length() - 1);
    }

    // The last call of the named method, or null.
    String last(String name) {
        synchronized (calls) {
            // Scanning backwards returns the most recent match. Requiring name + "[" as the prefix
            // stops "startUDP" from matching "startUDPRoom[lobby]".
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).startsWith(name + "[")) {
                    return calls.get(i);
                }
            }
        }
        return null;
    }

    @Override public void startMotionDna(String apiKey, String deviceID) { record("startMotionDna", apiKey, deviceID); }
    /**
     * Returns true without checking anything, so the caller always sees the start location as
     * accepted.
     */
    @Override public boolean setStartLocationLatLonDeg(double lat, double lon, double heading, boolean hasHeading, boolean onAndroid) { record("setStartLocationLatLonDeg", lat, lon, heading, hasHeading, onAndroid); return true; }
    /**
     * A double argument is recorded in Java's double form, so setHeightInMeters(2) appears as
     * "setHeightInMeters[2.0]".
     */
    @Override public void setHeightInMeters(double height) { record("setHeightInMeters", height); }
    @Override public void setFloorNumber(int floorNumber) { record("setFloorNumber", floorNumber); }
    @Override public void pause() { record("pause"); }
    @Override public void stop() { record("stop"); }
    @Override public void resume() { record("resume"); }
    @Override public void startCalibration() { record("startCalibration"); }
    @Override public void setUpdateRateInMs(double ms) { record("setUpdateRateInMs", ms); }
    @Override public void setNetworkUpdateRateInMs(double ms) { record("setNetworkUpdateRateInMs", ms); }
    /**
     * This call is recorded under the short name "logGps". Its twelve values keep parameter order,
     * and the char providerID is cast to int so it appears as its numeric code rather than as a
     * character.
     */
    @Override public void logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity(double lat, double lon, double heading, double headingAccuracy, double horizontalAccuracy, double verticalAccuracy, double altitude, double speed, double bearing, double epochTime, boolean isNetworkProvider, char providerID) { record("logGps", lat, lon, heading, headingAccuracy, horizontalAccuracy, verticalAccuracy, altitude, speed, bearing, epochTime, isNetworkProvider, (int) providerID); }
    @Override public void sendWifiScanResults(String result) { record("sendWifiScanResults", result); }
    @Override public void sendGnssResults(String result) { record("sendGnssResults", result); }
    @Override public void sendGnssChangedStatus(String result) { record("sendGnssChangedStatus", result); }
    @Override public void recordNMEAMessage(long timestamp, String nmea) { record("recordNMEAMessage", timestamp, nmea); }
    @Override public void recordCellInfo(String result) { record("recordCellInfo", result); }
    /**
     * The timestamp, address and rssi are written in that order, so arguments() on the result
     * yields them comma-and-space separated.
     */
    @Override public void recordBluetoothInfo(long timestamp, String address, int rssi) { record("recordBluetoothInfo", timestamp, address, rssi); }
    @Override public void log(String logText) { record("log", logText); }
    @Override protected void setMapCorrectionEnabled(boolean enabled) { record("setMapCorrectionEnabled", enabled); }
    @Override protected void setGreetingEnabled(boolean enabled) { record("setGreetingEnabled", enabled); }
    @Override protected void setBinaryFileLoggingEnabled(boolean enabled) { record("setBinaryFileLoggingEnabled", enabled); }
    @Override protected void setBackpropagationEnabled(boolean enabled) { record("setBackpropagationEnabled", enabled); }
    @Override protected void setCorrectionBackpropagationEnabled(boolean enabled) { record("setCorrectionBackpropagationEnabled", enabled); }
    @Override protected void setCarModeEnabled(boolean enabled) { record("setCarModeEnabled", enabled); }
    @Override protected void updateMag(double heading, double headingAccuracy, double magneticFieldX, double magneticFieldY, double magneticFieldZ) { record("updateMag", heading, headingAccuracy, magneticFieldX, magneticFieldY, magneticFieldZ); }
    @Override public void setAverageFloorHeight(double height) { record("setAverageFloorHeight", height); }
    @Override public void addFloorNumberAndHeight(int floor, double height) { record("addFloorNumberAndHeight", floor, height); }
    @Override protected void writeHeaderAttributes(String headerAttributes) { record("writeHeaderAttributes", headerAttributes); }
    @Override protected void setBackpropagationBufferSize(int size) { record("setBackpropagationBufferSize", size); }
    @Override protected void setMotionOverrideString(String motionString) { record("setMotionOverrideString", motionString); }
    /**
     * Only the raw int mode handed to the native call is recorded, not any value the application
     * may have mapped it from.
     */
    @Override protected void nativeSetPowerMode(int mode) { record("nativeSetPowerMode", mode); }
    @Override protected void setLocationInitializationType(int type) { record("setLocationInitializationType", type); }
    @Override protected void setHeading(double heading) { record("setHeading", heading); }
    @Override protected void startUDP() { record("startUDP"); }
    @Override protected void startUDPRoom(String room) { record("startUDPRoom", room); }
    @Override protected void startUDPHostAndPort(String serverAddress, String serverPort) { record("startUDPHostAndPort", serverAddress, serverPort); }
    @Override protected void startUDPRoomAtHostAndPort(String room, String serverAddress, String serverPort) { record("startUDPRoomAtHostAndPort", room, serverAddress, serverPort); }
    @Override protected void stopUDP() { record("stopUDP"); }
    @Override protected void setUDPRoom(String room) { record("setUDPRoom", room); }
    @Override protected void sendUDPPacket(String packet) { record("sendUDPPacket", packet); }
    /**
     * The cast keeps the String[] as one argument instead of spreading it as the varargs array.
     * deepToString then prints it nested, so rooms {"a", "b"} gives "sendUDPQueryRooms[[a, b]]".
     */
    @Override protected void sendUDPQueryRooms(String[] rooms) { record("sendUDPQueryRooms", (Object) rooms); }
    @Override protected void setCartesianOffsetInMeters(double x, double y) { record("setCartesianOffsetInMeters", x, y); }
    @Override protected void setCartesianPositionXY(double x, double y) { record("setCartesianPositionXY", x, y); }
    @Override protected void setLocalHeadingOffsetInDegrees(double heading) { record("setLocalHeadingOffsetInDegrees", heading); }
    @Override protected void setLocalHeading(double heading) { record("setLocalHeading", heading); }
    @Override protected void setARModeEnabled(boolean enabled) { record("setARModeEnabled", enabled); }
    @Override protected void resetLocalHeading() { record("resetLocalHeading"); }
    @Override protected void resetLocalEstimation() { record("resetLocalEstimation"); }
    @Override protected void setEstimationMode(int estimationMode) { record("setEstimationMode", estimationMode); }
    @Override public void setGroundTruthPointWithIdentifier(int identifier) { record("setGroundTruthPointWithIdentifier", identifier); }
    @Override public void setGroundTruthPointWithIdentifierLabelAndCategory(int identifier, String label, String category) { record("setGroundTruthPointWithIdentifierLabelAndCategory", identifier, label, category); }
    /**
     * Seven values in parameter order. The label and category strings are written unquoted, so a
     * comma inside them cannot be told apart from the separators.
     */
    @Override public void setGroundTruthPointWithIdentifierLabelCategoryAndLocation(int identifier, String label, String category, double lat, double lon, double x, double y) { record("setGroundTruthPointWithIdentifierLabelCategoryAndLocation", identifier, label, category, lat, lon, x, y); }
    @Override public void inputGlobalCoordinates(double latitude, double longitude, double altitude, double horizontalAccuracy) { record("inputGlobalCoordinates", latitude, longitude, altitude, horizontalAccuracy); }
    /**
     * Ten values follow parameter order: the three acceleration axes, the three gyro axes and the
     * three magnetometer axes, then the timestamp last.
     */
    @Override public void inputMotion(double accX, double accY, double accZ, double gyroX, double gyroY, double gyroZ, double magX, double magY, double magZ, double timestamp) { record("inputMotion", accX, accY, accZ, gyroX, gyroY, gyroZ, magX, magY, magZ, timestamp); }
}
