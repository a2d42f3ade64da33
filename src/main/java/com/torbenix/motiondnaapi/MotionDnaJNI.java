/*
 * Bridges a native motion-estimation library and Android: it declares the native methods, loads
 * the library when the class is initialized, and provides Java methods that answer device queries
 * (connectivity, Wi-Fi SSID, local time, charging state, RAM, CPU load) and accept results,
 * network messages, errors and power-mode requests as strings or codes. Result and network strings
 * are parsed as JSON, turned into fresh MotionDna objects by decodeMotionDnaJSON, and posted
 * through genericHandler so that MotionDnaApplication receives them on the thread that built this
 * object. motionDna_ holds only this device's calibration status, which is stamped onto each
 * decoded result. The constructor must run before the CPU query on newer platforms, because it
 * builds the shell command that query runs.
 */
package com.torbenix.motiondnaapi;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MotionDnaJNI is the class that does all the interface conversions between C++ and Java.
 */

public class MotionDnaJNI extends MotionDnaJNI_ext {
    // Native Methods called by Java
    public native void startMotionDna(String apiKey, String deviceID);
    public native void startManualMotionDna(String apiKey, String deviceID);
    public native boolean setStartLocationLatLonDeg(double lat, double lon, double heading, boolean hasHeading, boolean onAndroid);
    public native void setHeightInMeters(double height);
    public native void setFloorNumber(int floorNumber);
    public native void pause();
    public native void stop();
    public native void resume();
    public native void startCalibration();
    public native void setUpdateRateInMs(double milliseconds);
    public native void setNetworkUpdateRateInMs(double milliseconds);
    public native int getVerticalMotion();
    public native String getDeviceModel();
    public native boolean isMapAvailable();
    public native void logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity(double lat,
                                                                                                                       double lon,
                                                                                                                       double heading,
                                                                                                                       double headingAccuracy,
                                                                                                                       double horizontalAccuracy,
                                                                                                                       double verticalAccuracy,
                                                                                                                       double altitude,
                                                                                                                       double speed,
                                                                                                                       double bearing,
                                                                                                                       double epochTime,
                                                                                                                       boolean isNetworkProvider,
                                                                                                                       char providerID);
    public native void sendWifiScanResults(String result);
    public native void sendGnssResults(String result);
    public native void sendGnssChangedStatus(String result);
    // Native Collection
    public native void recordGpsStatus(ArrayList<GpsSatellite> satellites);
    public native void recordNMEAMessage(long timestamp, String nmea);
    public native void recordCellInfo(String result);
    public native void recordBluetoothInfo(long timestamp, String address, int rssi);
    public native void log(String logText);

    public native double getLastTimestamp();
    protected native String nativeGetDeviceID();
    protected static native String checkSDKVersion();
    protected native void setMapCorrectionEnabled(boolean enabled);
    protected native void setGreetingEnabled(boolean enabled);
    protected native void setVehicleModeEnabled(boolean enabled);
    protected native void setBinaryFileLoggingEnabled(boolean enabled);
    protected native void setBackpropagationEnabled(boolean enabled);
    protected native void setCorrectionBackpropagationEnabled(boolean enabled);
    protected native void setCarModeEnabled(boolean enabled);
    protected native void updateMag(double heading, double headingAccuracy, double magneticFieldX, double magneticFieldY, double magneticFieldZ);
    public native void setAverageFloorHeight(double height);
    public native void addFloorNumberAndHeight(int floor, double height);
    protected native void writeHeaderAttributes(String headerAttributes);
    protected native void setBackpropagationBufferSize(int size);
    protected native void setMotionOverrideString(String motionString);
    protected native void nativeSetPowerMode(int mode);
    protected native void setLocationInitializationType(int type);
    protected native void setHeading(double heading);
    protected native void startUDP();
    protected native void startUDPRoom(String room);
    protected native void startUDPHostAndPort(String serverAddress, String serverPort);
    protected native void startUDPRoomAtHostAndPort(String room, String serverAddress, String serverPort);
    protected native void stopUDP();
    protected native void setUDPRoom(String room);
    protected native void sendUDPPacket(String packet);
    protected native void sendUDPQueryRooms(String[] rooms);
    protected native void setCartesianOffsetInMeters(double x, double y);
    protected native void setCartesianPositionXY(double x, double y);
    protected native void setLocalHeadingOffsetInDegrees(double heading);
    protected native void setLocalHeading(double heading);
    protected native void setARModeEnabled(boolean enabled);
    protected native void resetLocalHeading();
    protected native void resetLocalEstimation();
    protected native void setEstimationMode(int estimationMode);

    // 1 = wifi, 2 = mobile, 0 = not connected or other
    protected int getConnectivityType() {
        // Returns 0 both when no network is active (getActiveNetworkInfo gives null) and when the
        // active network is of another type, such as Ethernet or Bluetooth.
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        // isConnected can only be true when activeNetwork is non-null, so the getType calls below
        // never run on null.
        if (isConnected) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Any exception, including a null active network, yields the empty string, as does a non-Wi-Fi
     * network; the SSID is returned exactly as WifiManager formats it.
     */
    protected String getNetworkSSID() {
        try {
            ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifi = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
                return wifi.getConnectionInfo().getSSID();
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    /**
     * Shifts epoch milliseconds by the zone and daylight offsets, giving seconds on the local wall
     * clock as if it were UTC; at UTC+1 with DST active the result is 7200 seconds larger than the
     * plain epoch time.
     */
    protected double getLocalTimeInSeconds() {
        GregorianCalendar cal = new GregorianCalendar();
        int offset = cal.get(Calendar.ZONE_OFFSET);
        int dst = cal.get(Calendar.DST_OFFSET);
        return (cal.getTimeInMillis() + offset + dst) / 1000.0;
    }

    protected boolean isPluggedIn() {
        // A null receiver only returns the current sticky battery intent and registers nothing. It
        // is read on each call, so this is the current state.
        batteryStatus = applicationContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing status extra reads as -1, so it counts as not plugged in, as do the
        // discharging, not-charging and unknown states.
        int charge = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return charge == BatteryManager.BATTERY_STATUS_CHARGING || charge == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * availMem is the memory still available on the whole device, in bytes, not what this process
     * uses.
     */
    protected long getRamUsage() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * The application object keeps this value up to date from the battery broadcasts that the
     * constructor registers it for.
     */
    protected int getBatteryUsage() {
        return motionDnaApplication.currentBatteryState_;
    }

    /**
     * Filled by configureCPUCommand and left at 0 if pidof fails or returns nothing parseable.
     */
    int processID;
    private String[] mCPUCommand;

    /**
     * Finds this app's process ID with pidof, then builds a shell command that runs top once for
     * that PID and greps the package name, so getCpuUsage reads a single line with PID, ARGS and
     * %CPU columns.
     */
    private void configureCPUCommand()
    {
        try
        {
            Process pidProcess = Runtime.getRuntime().exec("pidof "+applicationContext.getPackageName());
            BufferedReader reader = new BufferedReader(new InputStreamReader(pidProcess.getInputStream()));
            // If pidof prints several PIDs separated by spaces, or nothing at all, parseInt throws
            // and processID keeps its previous value.
            processID = Integer.parseInt(reader.readLine());
            reader.close();
            pidProcess.destroy();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e(getClass().getSimpleName(),"Could not retrieve Process ID");
        }

        // For package com.example.app with PID 4321 this yields "top -o PID,ARGS,%CPU -n 1 -p 4321
        // | grep 'com.example.app'"; it is passed through sh -c because exec does not interpret
        // the pipe itself.
        String topCommand = "top" + " -o" + " PID,ARGS,%CPU" + " -n" + " 1 -p" + " " + processID + " | grep '"+applicationContext.getPackageName()+"'";
        mCPUCommand = new String[]{"sh", "-c", topCommand};
    }

    /**
     * Newer platforms read the app's own %CPU from top; older ones measure whole-device load from
     * /proc/stat; every failure this method catches returns 0.
     */
    protected int getCpuUsage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try{
                Process p = Runtime.getRuntime().exec(mCPUCommand);
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                // When top prints nothing, readLine returns null, trim throws, and the catch below
                // returns 0.
                String line = reader.readLine().trim();
                // Only that line is needed, so the pipe is closed before it is parsed; when trim
                // throws, this cleanup is skipped.
                reader.close();
                p.destroy();
                // With the column order PID, ARGS, %CPU, a line such as "4321 com.example.app
                // 12.9" splits into three tokens, and toks[2] is 12.9.
                String[] toks = line.split("\\s+");
                if (toks != null) {
                    if (toks.length > 2) {
                        // The cast truncates, so 12.9 percent is reported as 12.
                        return (int) Double.parseDouble(toks[2]);

                    } else {
                        Log.e(getClass().getSimpleName(),"InputStream Error for CPU usage metric. Output invalid for processing: "+line);
                    }
                }

                // Reached when the line has fewer than three tokens; the error above has already
                // been logged.
                return 0;

            }catch (Exception e){
                return  0;
            }
        }
        else
        {
            try {
                // The first line of /proc/stat is the aggregate "cpu" line; splitting on runs of
                // spaces puts the label in toks[0] and the idle counter in toks[4].
                RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
                String load = reader.readLine();
                String[] toks = load.split(" +");

                long idle1 = Long.parseLong(toks[4]);
                long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                        + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
                try {
                    // The two samples are taken about 360 ms apart; an interrupt only shortens the
                    // wait, and sampling still goes on.
                    Thread.sleep(360);
                } catch (Exception e) { }
                // Seeking back to the start and reading again returns fresh counters, because the
                // kernel regenerates the file on each read.
                reader.seek(0);
                load = reader.readLine();
                reader.close();
                toks = load.split(" +");
                long idle2 = Long.parseLong(toks[4]);
                long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                        + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
                // Busy delta over total delta: with cpu1=1000, idle1=9000, cpu2=1036 and
                // idle2=9324, this is 36/360*100 = 10; a zero total delta gives 0/0 = NaN, which
                // casts to 0.
                return (int) ((float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1)) * 100.0F);
            } catch (IOException ex) { }
            return 0;
        }
    }

    public MotionDnaApplication motionDnaApplication;
    public Context applicationContext;
    public String deviceID_;
    /**
     * A Handler made with no arguments binds to the Looper of the thread that constructs this
     * object, so every post below runs the application callback on that thread.
     */
    Handler genericHandler = new Handler();
    /**
     * Overwritten with a fresh battery intent on each isPluggedIn call.
     */
    Intent batteryStatus;
    private BroadcastReceiver mReceiver;
    /**
     * Per-instance status holder; only its calibrationStatus_ is copied into the results handed to
     * the application.
     */
    MotionDna motionDna_;

    static {
        // Runs once when the class is initialized, before any native method here can be bound; if
        // the library is missing, loadLibrary throws UnsatisfiedLinkError and the class cannot be
        // used.
        System.loadLibrary("motionDNAApi");
    }

    /**
     * motionDnaApplication is assigned before it is registered for battery broadcasts, and the CPU
     * command is built here only under the same API-level test that getCpuUsage uses to choose its
     * path.
     */
    protected MotionDnaJNI(MotionDnaApplication parentApp, Context context) {
        super(parentApp, context);
        motionDnaApplication = parentApp;
        applicationContext = context;
        motionDna_ = new MotionDna();
        // Results start as uncalibrated, with the location not yet initialized, until
        // calibrationFinished or decoded data change them.
        motionDna_.calibrationStatus_ = MotionDna.CalibrationStatus.NONE;
        motionDna_.location_.locationStatus = MotionDna.LocationStatus.UNINITIALIZED;

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // This registration delivers every later battery change to the application object
        // itself.
        context.registerReceiver(motionDnaApplication,batteryFilter);

        //initialize cpu measurement
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            configureCPUCommand();
        }
    }

    protected String getDeviceID() {
        return Utilities.getDeviceID(applicationContext);
    }

    /**
     * Returns the application's files directory path, as reported by MotionDnaApplication.
     */
    protected String getFilesDir() {
        Log.v(getClass().getSimpleName(), "getting Directory");
        return motionDnaApplication.getFilesDir();
    }

    /**
     * This method and the three hooks below have empty bodies here, and each is protected so a
     * subclass can override it.
     */
    protected void nativeDisplayAlert(String message) {

    }

    protected void nativeDisplayAlertToEnd(String message) {
    }

    protected void applicationIsReady() {

    }

    protected void receiveDebugVector(double x, double y, double z, double w, int index) {

    }

    /**
     * Only prints a marker; the map argument is not stored or forwarded.
     */
    protected void receiveMap(MotionDnaMap map) {
        System.out.println("GOT NEW MAP");
    }

    /**
     * receiveResultData copies this status into every later result, so DONE shows up from the next
     * decoded result onward.
     */
    protected void calibrationFinished() {
        motionDna_.calibrationStatus_ = MotionDna.CalibrationStatus.DONE;
    }

    protected String nativeGetDeviceModel() {
        // The null check only prints a message; the returned manufacturer and model string does
        // not depend on it.
        if (motionDnaApplication == null) System.out.println("Motiondna is null");
        return Utilities.capitalize(Build.MANUFACTURER) + " " + Build.MODEL;
    }


    // here we convert the JSON output of the MotionDna result and the network data to a MotionDna object.
    final protected MotionDna decodeMotionDnaJSON(JSONObject json) {
        // Each call builds a new object, so results already posted to the handler never share
        // state with later ones.
        MotionDna modifiedMD = new MotionDna();
        try {
            // xyz, covariance, location, gpsLocation, quaternion, heading, localHeading, id and
            // deviceName are read without a has() check; if one is missing, the JSONException
            // skips all remaining fields, even optional ones, and the partly filled object is
            // still returned.
            JSONObject json2 = json.getJSONObject("xyz");
            modifiedMD.location_.localLocation.x = json2.getDouble("x");
            modifiedMD.location_.localLocation.y = json2.getDouble("y");
            modifiedMD.location_.localLocation.z = json2.getDouble("z");
            // Global altitude takes the same value as local z.
            modifiedMD.location_.globalLocation.altitude = json2.getDouble("z");
            json2 = json.getJSONObject("covariance");
            modifiedMD.location_.uncertainty.x = json2.getDouble("x");
            modifiedMD.location_.uncertainty.y = json2.getDouble("y");
            json2 = json.getJSONObject("location");
            modifiedMD.location_.globalLocation.latitude = json2.getDouble("latitude");
            modifiedMD.location_.globalLocation.longitude = json2.getDouble("longitude");
            json2 = json.getJSONObject("gpsLocation");
            modifiedMD.gpsLocation_.globalLocation.latitude = json2.getDouble("latitude");
            modifiedMD.gpsLocation_.globalLocation.longitude = json2.getDouble("longitude");
            modifiedMD.gpsLocation_.globalLocation.altitude = json2.getDouble("altitude");
            // The key here is spelled "accuracyInMetres", unlike the Java field name.
            modifiedMD.gpsLocation_.globalLocation.accuracyInMeters = json2.getDouble("accuracyInMetres");
            modifiedMD.gpsLocation_.heading = json2.getDouble("bearing");
            if (json.has("magneticHeading"))
                modifiedMD.location_.magneticHeading = json.getDouble("magneticHeading");
            if (json.has("absoluteAltitude"))
                modifiedMD.location_.absoluteAltitude = json.getDouble("absoluteAltitude");
            if (json.has("absoluteAltitudeUncertainty"))
                modifiedMD.location_.absoluteAltitudeUncertainty = json.getDouble("absoluteAltitudeUncertainty");

            // acquisitionTime is read twice in this method; the later read below writes the same
            // value again.
            if (json.has("acquisitionTime"))
                modifiedMD.timestamp_ = json.getDouble("acquisitionTime");

            // retrieve quaternion into MotionDna object
            json2 = json.getJSONObject("quaternion");
            modifiedMD.quaternion_.w = json2.getDouble("w");
            modifiedMD.quaternion_.x = json2.getDouble("x");
            modifiedMD.quaternion_.y = json2.getDouble("y");
            modifiedMD.quaternion_.z = json2.getDouble("z");

            // The motion type comes from substring tests in the order forward, stationary,
            // fidgeting, so a name containing both "stationary" and "forward" becomes FORWARD, and
            // a name matching none leaves the default type.
            if (json.has("primaryMotion")) {
                modifiedMD.motionName_ = json.getString("primaryMotion");
                String motionName = json.getString("primaryMotion");
                if (motionName.contains("forward")) {
                    modifiedMD.motion_.motionType = MotionDna.MotionType.FORWARD;
                } else if (motionName.contains("stationary")) {
                    modifiedMD.motion_.motionType = MotionDna.MotionType.STATIONARY;
                } else if (motionName.contains("fidgeting")) {
                    modifiedMD.motion_.motionType = MotionDna.MotionType.FIDGETING;
                }
            }
            modifiedMD.location_.heading = json.getDouble("heading");
            modifiedMD.location_.localHeading = json.getDouble("localHeading");
            modifiedMD.ID_ = json.getString("id");
            modifiedMD.deviceName_ = json.getString("deviceName");
            if (json.has("acquisitionTime"))
                modifiedMD.timestamp_ = json.getDouble("acquisitionTime");
            // Only source codes 3, 4 and 5 are mapped; any other value leaves the status at the
            // MotionDna default.
            if (json.has("source")) {
                int locationStatus = json.getInt("source");
                switch (locationStatus) {
                    case 3:
                        modifiedMD.location_.locationStatus = MotionDna.LocationStatus.UNINITIALIZED;
                        break;
                    case 4:
                        modifiedMD.location_.locationStatus = MotionDna.LocationStatus.TORBENIX_INITIALIZING;
                        break;
                    case 5:
                        modifiedMD.location_.locationStatus = MotionDna.LocationStatus.TORBENIX_INITIALIZED;
                        break;
                }
            }
            if (json.has("floor")) {
                modifiedMD.location_.floor = json.getInt("floor");
            }

            // The sign gives the direction, and the magnitude the mode: 1 means escalator, 2
            // elevator, 3 stairs, and 0 level ground; values outside -3..3 leave the default.
            if (json.has("verticalMotion")) {
                int vs = json.getInt("verticalMotion");
                switch (vs) {
                    case -2:
                        modifiedMD.location_.verticalMotionStatus = MotionDna.VerticalMotionStatus.VERTICAL_STATUS_ELEVATOR_DOWN;
                        break;
                    case -3:
                        modifiedMD.location_.verticalMotionStatus = MotionDna.VerticalMotionStatus.VERTICAL_STATUS_STAIRS_DOWN;
                        break;
                    case -1:
                        modifiedMD.location_.verticalMotionStatus = MotionDna.VerticalMotionStatus.VERTICAL_STATUS_ESCALATOR_DOWN;
                        break;
                    case 0:
                        modifiedMD.location_.verticalMotionStatus = MotionDna.VerticalMotionStatus.VERTICAL_STATUS_LEVEL_GROUND;
                        break;
                    case 1:
                        modifiedMD.location_.verticalMotionStatus = MotionDna.VerticalMotionStatus.VERTICAL_STATUS_ESCALATOR_UP;
                        break;
                    case 2:
                        modifiedMD.location_.verticalMotionStatus = MotionDna.VerticalMotionStatus.VERTICAL_STATUS_ELEVATOR_UP;
                        break;
                    case 3:
                        modifiedMD.location_.verticalMotionStatus = MotionDna.VerticalMotionStatus.VERTICAL_STATUS_STAIRS_UP;
                        break;
                }
            }
            if (json.has("stepFrequency")) {
                modifiedMD.motion_.stepFrequency = json.getDouble("stepFrequency");
            }

            if (json.has("attitude")) {
                json2 = json.getJSONObject("attitude");
                modifiedMD.attitude_.roll = json2.getDouble("roll");
                modifiedMD.attitude_.pitch = json2.getDouble("pitch");
                // Yaw is read from the attitude object's "heading" key.
                modifiedMD.attitude_.yaw = json2.getDouble("heading");
            }

            // The three percentages are copied as given, with no scaling or check that they sum to
            // any total.
            if (json.has("dwellingPercentage")) {
                modifiedMD.motionStatistics_.dwelling = json.getDouble("dwellingPercentage");
            }

            if (json.has("stationaryPercentage")) {
                modifiedMD.motionStatistics_.stationary = json.getDouble("stationaryPercentage");
            }

            if (json.has("walkingPercentage")) {
                modifiedMD.motionStatistics_.walking = json.getDouble("walkingPercentage");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return modifiedMD;
    }

    /**
     * The payload sits under "value0" of the outer object; decodeMotionDnaJSON handles its own
     * errors, so only a failure to parse the outer object, or a missing value0, ends up in the
     * catch below.
     */
    protected void receiveResultData(String result) {
        try {
            JSONObject json = new JSONObject(result);
            json = json.getJSONObject("value0");
            final MotionDna modifiedMD = decodeMotionDnaJSON(json);
            // This device's calibration status lives in motionDna_, which startCalibration and
            // calibrationFinished set.
            modifiedMD.calibrationStatus_ = motionDna_.calibrationStatus_;

            // The posted object is final so that the anonymous Runnable can capture it;
            // receiveMotionDna runs later on the handler's thread, not on the thread that called
            // this method.
            genericHandler.post(new Runnable() {
                @Override
                public void run() {
                    motionDnaApplication.receiveMotionDna(modifiedMD);
                }
            });


        } catch (Exception e) {
            Log.v(getClass().getSimpleName(), "ERROR DECODING RESULT DATA JSON: " + result);
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the "opcode" field: 0 is a position update, 1 raw data, 2 the room list, and 3
     * and 4 capacity errors; any other opcode is ignored without notice.
     */
    protected void receiveNetworkData(String networkResult, String responseBody) {
        try {
            JSONObject json = new JSONObject(networkResult).getJSONObject("value0");
            switch (json.getInt("opcode")) {
                case 0: //getInt("opcode") = 0
                    final MotionDna modifiedMD = decodeMotionDnaJSON(json);
                    genericHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            motionDnaApplication.receiveNetworkData(modifiedMD);
                        }
                    });
                    break;
                case 1: //getInt("opcode") = 1
                    final HashMap<String, Object> mapData = new HashMap<>();
                    mapData.put("ID", json.getString("id"));
                    String rawData = json.getString("rawData");
                    // Base64 decoding with the platform default charset on both sides, so a
                    // rawData of "aGk=" delivers the payload "hi".
                    byte[] bytes = rawData.getBytes();
                    byte[] decodedBytes = Base64.decodeBase64(bytes);
                    rawData = new String(decodedBytes);
                    mapData.put("payload", rawData);
                    genericHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            motionDnaApplication.receiveNetworkData(MotionDna.NetworkCode.RAW_NETWORK_DATA, mapData);
                        }
                    });
                    break;
                case 2: //getInt("opcode") = 2, room status list
                    final HashMap<String, Object> roomData = new HashMap<>();
                    // Unlike the other opcodes, the room list is read from responseBody, not from
                    // networkResult; [{"key":"lobby","value":3}] becomes lobby→3, and a repeated
                    // key keeps its last value.
                    JSONArray jsonArray =  new JSONObject(responseBody).getJSONArray("value0");
                    int arrayLength = jsonArray.length();
                    for (int i = 0; i < arrayLength; i++) {
                        JSONObject rawJSONObj = jsonArray.getJSONObject(i);
                        String key = rawJSONObj.getString("key");
                        int value = rawJSONObj.getInt("value");
                        roomData.put(key, value);
                    }
                    genericHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            motionDnaApplication.receiveNetworkData(MotionDna.NetworkCode.ROOM_CAPACITY_STATUS, roomData);
                        }
                    });
                    break;
                case 3: //getInt("opcode") = 3, client connection capacity exceeded
                    genericHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Both capacity errors carry no data, so the application receives null
                            // as the payload.
                            motionDnaApplication.receiveNetworkData(MotionDna.NetworkCode.EXCEEDED_ROOM_CONNECTION_CAPACITY, null);
                        }
                    });
                    break;
                case 4: //getInt("opcode") = 4, server connection capacity exceeded
                    genericHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            motionDnaApplication.receiveNetworkData(MotionDna.NetworkCode.EXCEEDED_SERVER_ROOM_CAPACITY, null);
                        }
                    });
                    break;
            }

        } catch (Exception e) {
            System.out.println("ERROR DECODING NETWORK DATA JSON:");
            e.printStackTrace();
        }
    }

    /**
     * Packs the arguments into a waypoint, storing the threshold in thresh, and hands it to the
     * application directly on the calling thread, not through the handler.
     */
    protected void createWaypoint(String name, double lat, double lon, int number, double threshold_m) {
        MotionDnaApplication.MotionDnaWaypoint waypoint = new MotionDnaApplication.MotionDnaWaypoint();
        waypoint.name = name;
        waypoint.latitude = lat;
        waypoint.longitude = lon;
        waypoint.number = number;
        waypoint.thresh = threshold_m;
        motionDnaApplication.createWaypoint(waypoint);
    }

    /**
     * The native codes are 0 for low, 1 for medium, 2 for performance and 3 for super-low;
     * switching on a null mode throws NullPointerException.
     */
    protected void setPowerMode(MotionDna.PowerConsumptionMode mode) {
        switch (mode) {
            case LOW_CONSUMPTION:
                nativeSetPowerMode(0);
                break;
            case MEDIUM_CONSUMPTION:
                nativeSetPowerMode(1);
                break;
            case PERFORMANCE:
                nativeSetPowerMode(2);
                break;
            case SUPER_LOW_CONSUMPTION:
                nativeSetPowerMode(3);
                break;
        }
    }

    /**
     * The parameters are final so that the Runnable can capture them; reportError always reaches
     * the application through the handler thread.
     */
    private void postError(final MotionDna.ErrorCode error, final String msg) {
        genericHandler.post(new Runnable() {
            @Override
            public void run() {
                motionDnaApplication.reportError(error, msg);
            }
        });
    }

    /**
     * Only codes 0 to 4 are reported; any other code is dropped without a log.
     */
    protected void reportError(int code, String msg) {
        switch (code) {
            case 0:
                postError(MotionDna.ErrorCode.ERROR_SENSOR_TIMING, msg);
                break;
            case 1:
                postError(MotionDna.ErrorCode.ERROR_AUTHENTICATION_FAILED, msg);
                break;
            case 2:
                postError(MotionDna.ErrorCode.ERROR_SENSOR_MISSING, msg);
                break;
            case 3:
                postError(MotionDna.ErrorCode.ERROR_SDK_EXPIRED, msg);
                break;
            case 4:
                postError(MotionDna.ErrorCode.ERROR_WRONG_FLOOR_INPUT, msg);
                break;
        }
    }

    /**
     * Mode 0 sets Wi-Fi scans to every 60 s with low-accuracy external positioning, and mode 1
     * sets scans to every 10 s with high accuracy; any other value changes nothing.
     */
    protected void setPlatformPowerMode(final int _mode) {
        genericHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_mode == 0) {
                    motionDnaApplication.setWifiScanRate(60000L);
                    motionDnaApplication.setExternalPositioningState(MotionDna.ExternalPositioningState.LOW_ACCURACY);
                } else if (_mode == 1) {
                    motionDnaApplication.setWifiScanRate(10000L);
                    motionDnaApplication.setExternalPositioningState(MotionDna.ExternalPositioningState.HIGH_ACCURACY);
                }
            }
        });
    }

    /**
     * The user-visible label is URL-encoded as UTF-8, so "My App" becomes "My+App"; if encoding
     * throws, the literal "Exception" is returned.
     */
    protected String getAppName() {
        String appName = motionDnaApplication.getApplicationContext().getPackageManager().
                getApplicationLabel(motionDnaApplication.getApplicationContext().getApplicationInfo()).toString();

        try {
            appName = URLEncoder.encode(appName, "utf-8");
        } catch (Exception e) {
            appName = "Exception";
        }

        return appName;
    }

    /**
     * Encoded the same way as getAppName, with the same "Exception" fallback.
     */
    protected String getPackageName() {
        String packageName = motionDnaApplication.getApplicationContext().getPackageName();
        try {
            packageName = URLEncoder.encode(packageName, "utf-8");
        } catch (Exception e) {
            packageName = "Exception";
        }

        return packageName;
    }

    public void configureHeaderAttributes(MotionDnaHeaderAttributes headerAttributes) {
        try {
            JSONObject json = new JSONObject();
            // Enums are sent by their ordinal, so reordering the constants of gender or quality
            // changes the numbers the native side receives.
            json.put("gender", headerAttributes.gender.ordinal());
            json.put("age", headerAttributes.age);
            json.put("quality", headerAttributes.quality.ordinal());
            json.put("distance", headerAttributes.distance);
            json.put("height", headerAttributes.height);
            json.put("weight", headerAttributes.weight);
            json.put("note", headerAttributes.note);
            String jsonPayload = json.toString();
            // The whole payload, including the free-text note, is logged at verbose level.
            Log.v("JNI", "JSON: " + jsonPayload);
            // Reached only when every put succeeds; otherwise the exception is printed and nothing
            // is written.
            writeHeaderAttributes(jsonPayload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public native void setGroundTruthPointWithIdentifier(int identifier);

    public native void setGroundTruthPointWithIdentifierLabelAndCategory(int identifier, String label, String category);

    public native void setGroundTruthPointWithIdentifierLabelCategoryAndLocation
            (int identifier, String label, String category, double lat, double lon, double x, double y);

    public native void inputGlobalCoordinates(double latitude, double longitude, double altitude, double horizontalAccuracy);

    public native void inputMotion(double accX, double accY, double accZ, double gyroX, double gyroY,
                                   double gyroZ, double magX, double magY, double magZ, double timestamp);
}
