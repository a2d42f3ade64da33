/*
 * Bridges an Android app to a native positioning engine held in jni. It gathers location, heading,
 * GNSS, NMEA, Wi-Fi, cell and Bluetooth LE data and hands it to jni as native calls or JSON
 * strings, then relays engine output to a MotionDnaInterface callback. The constructor takes its
 * context and system services from that callback and registers the heading sensors. Each data
 * source follows one pattern: a set...Enabled method stores a flag, and a configure step registers
 * or unregisters to match it. setExternalPositioningState starts location updates and GNSS status
 * listening, and stop undoes every registration in one call.
 */
package com.torbenix.motiondnaapi;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object is the registered listener for sensor events, location updates and Wi-Fi scan
 * results, because the class implements all three listener interfaces itself; onReceive below
 * overrides a method declared by the base type.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MotionDnaApplication extends MotionDnaApplication_ext implements SensorEventListener, LocationListener, WifiScanner.Listener
{

    // Holds the integer "level" extra of the last intent handed to onReceive. It stays 100 until
    // one arrives, and an intent without that extra sets it to 0.
    protected int currentBatteryState_ = 100; // battery level

    // Errors
    public static final String ERROR_DESCRIPTION_GPS_PERMISSION = "ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission not granted";

    // Supplies the app context and package manager and receives every result and error.
    // getApplicationContext, getPackageManager, reportError and the receive methods all
    // dereference it, so it must be non-null while the instance is in use.
    public MotionDnaInterface motionDna;

    // Plain value holder for a named geographic point. In this class instances are only collected
    // by createWaypoint and handed out by getWaypoints; nothing here matches them against
    // positions.
    public static class MotionDnaWaypoint {
        public String name;
        public double latitude;
        public double longitude;
        public double thresh;
        public int number;
    }

    // Created in the constructor only when a callback is given. getWaypoints hands out this live
    // list, not a copy.
    ArrayList <MotionDnaWaypoint> waypoints_;
    public static final String TAG = "MotionDnaApplication";
    // Private preferences opened in the constructor. The editor writes flags with commit from the
    // setLocation and setHeadingMag methods and from setExternalPositioningState, recording which
    // setup calls were made; no key is read back in this class.
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    // Static, so it is shared by every instance in the process. setExternalPositioningState
    // compares requests against it to skip repeats, and setGnssOrGpsStatusEnabled leaves
    // registrations alone while it is OFF.
    public static MotionDna.ExternalPositioningState lastKnownExternalPositioningState = MotionDna.ExternalPositioningState.EXTERNAL_UNDEFINED;
    // Throttle values used only in LOW_ACCURACY mode: updates at most every 10000 ms and only
    // after a 20 m move. HIGH_ACCURACY passes 0 and 0 instead, which asks for every update.
    private static long LOW_ACCURACY_MIN_TIME_IN_MILLISECONDS = 10000; // ten second minimum
    private static float LOW_ACCURACY_MIN_DISTANCE_IN_METERS = 20; // 20 meter change triggers a new location callback
    // Foreground service state. The enabled flag only changes through setForegroundServiceEnabled,
    // while title, subtitle and icon are read only when configureForegroundService builds the
    // service intent.
    boolean foregroundServiceEnabled = false;
    String foregroundServiceTitle = null;
    String foregroundServiceSubtitle = null;
    @DrawableRes int foregroundServiceIcon = 0;

    LocationManager locationManager;
    private SensorManager mSensorManager;

    // Pre-N satellite status listener. Null means it is not registered, which
    // configureGnssOrGpsStatus checks to avoid adding it twice.
    NavGpsStatusListener navGpsStatusListener = null;

    // MotionDna Service Attributes
    public String device_id;
    // Latest accepted fix. onLocationChanged writes it, and gpsLocationToJni reads it when it
    // handles its message.
    Location lastGpsLocation;
    Intent mServiceIntent;
    String mID;

    /* public */ Handler gpsLocationToJni = new Handler()
    {
        // Messages carry no payload, so the handler reads lastGpsLocation at the moment it runs.
        // When several fixes arrive before the queue drains, each queued message forwards the
        // newest one. The no-argument Handler binds to the looper of the thread that built this
        // object.
        public void handleMessage(Message msg)
        {
            // Maps the provider name to the code passed as the last argument: network 1, gps 2,
            // passive 3, anything else 0. A fix from any other named provider therefore arrives
            // with code 0.
            int provider_id = 0;
            if (lastGpsLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                provider_id = 1;
            }
            else if (lastGpsLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                provider_id = 2;
            }
            else if (lastGpsLocation.getProvider().equals(LocationManager.PASSIVE_PROVIDER)) {
                provider_id = 3;
            }

            // Both branches send the same fields except vertical accuracy. Missing optional values
            // are sent as -1.0, so the native side gets a number in every slot. Heading and
            // heading accuracy come from the sensor callbacks, so they are only as fresh as the
            // last sensor event. The boolean argument flags network fixes separately from the
            // numeric provider code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                jni.logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity(
                        lastGpsLocation.getLatitude(),
                        lastGpsLocation.getLongitude(),
                        mMagneticHeading,
                        mHeadingAccuracy,
                        lastGpsLocation.hasAccuracy() ? lastGpsLocation.getAccuracy() : -1.0,
                        lastGpsLocation.hasVerticalAccuracy() ? lastGpsLocation.getVerticalAccuracyMeters() : -1.0,
                        lastGpsLocation.hasAltitude() ? lastGpsLocation.getAltitude() : -1.0,
                        lastGpsLocation.hasSpeed() ? lastGpsLocation.getSpeed() : -1.0,
                        lastGpsLocation.hasBearing() ? lastGpsLocation.getBearing() : -1.0,
                        lastGpsLocation.getTime(),
                        lastGpsLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER),
                        (char) provider_id);
            }

            else {
                // vertical accuracy is not available before Oreo
                jni.logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity(
                        lastGpsLocation.getLatitude(),
                        lastGpsLocation.getLongitude(),
                        mMagneticHeading,
                        mHeadingAccuracy,
                        lastGpsLocation.hasAccuracy() ? lastGpsLocation.getAccuracy() : -1.0,
                        -1.0,
                        lastGpsLocation.hasAltitude() ? lastGpsLocation.getAltitude() : -1.0,
                        lastGpsLocation.hasSpeed() ? lastGpsLocation.getSpeed() : -1.0,
                        lastGpsLocation.hasBearing() ? lastGpsLocation.getBearing() : -1.0,
                        lastGpsLocation.getTime(),
                        lastGpsLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER),
                        (char) provider_id);
            }
        }
    };

    // NMEA Messages
    boolean nmeaEnabled = false;
    // Registration handles: non-null means the callback or listener object has been created.
    // configureGnssOrGpsStatus and configureNmea test these fields rather than the enable flags
    // when deciding whether to build new ones.
    GnssStatus.Callback mGnssStatusCallback = null;
    GnssMeasurementsEvent.Callback mGnssMeasurementEventCallback = null;
    GpsStatus.NmeaListener nmeaListener = null;
    // OnNmeaMessageListener exists from API N, so this field is only assigned on N and above;
    // nmeaListener covers older releases.
    @RequiresApi(api = Build.VERSION_CODES.N)
    OnNmeaMessageListener onNmeaMessageListener = null;
    // Desired state for GNSS or GPS status listening. It is applied only through
    // configureGnssOrGpsStatus, so setting the field alone registers nothing.
    boolean gnssOrGpsStatusEnabled = false;
    boolean wifiScanEnabled = false;

    // Cell Info
    boolean cellInfoEnabled = false;
    // Cell collection state. cellInfoListener being non-null marks collection as running, and
    // telephonyTimer drives the periodic polling.
    PhoneStateListener cellInfoListener;
    TelephonyManager telephonyManager;
    Timer telephonyTimer;
    // Period in milliseconds of the cell polling timer. It is read only when the timer is created,
    // so setCellInfoCheckRate restarts collection to apply a new value.
    long cellInfoCheckRate = 1000;

    // Bluetooth Info
    ScanCallback scanCallback;
    // Bluetooth LE state. scanCallback being non-null marks scanning as configured, and bleTimer
    // periodically flushes batched results.
    BluetoothAdapter mBluetoothAdapter;
    BluetoothLeScanner mBluetoothScanner;
    Timer bleTimer;
    // Period in milliseconds of the BLE flush timer. Like the cell rate, it is read only when the
    // timer is created.
    long bluetoothInfoCheckRate = 1000;
    boolean bluetoothInfoEnabled = false;

    // WiFi Info
    long wifiScanRate = 10000; // 10 seconds by default

    // Brings GNSS or GPS status registration in line with gnssOrGpsStatusEnabled. The work is
    // posted to the main looper, so it runs later: a caller returns before anything is registered
    // or removed. API N and above use GnssMeasurementsEvent and GnssStatus callbacks that produce
    // JSON, while older releases use NavGpsStatusListener.
    void configureGnssOrGpsStatus() {
        // execute on main loop thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Build.VERSION_CODES.N = API 24
                    if (gnssOrGpsStatusEnabled) {
                        // register callbacks only if none are registered yet
                        if (mGnssStatusCallback == null && mGnssMeasurementEventCallback == null) {
                            // Each measurement event becomes one JSON object holding a gnssClock
                            // object and a gnssMeasurements array with one entry per satellite
                            // signal. The string goes to jni.sendGnssResults.
                            mGnssMeasurementEventCallback = new GnssMeasurementsEvent.Callback() {
                                // Callback for raw GNSS measurements
                                public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
                                    if (event != null)
                                    {
                                        try {
                                            GnssClock clock = event.getClock();
                                            Collection<GnssMeasurement> gnss_measurements = event.getMeasurements();

                                            JSONObject gnss_measurement_event_json = new JSONObject();
                                            JSONObject gnss_clock_object = new JSONObject();
                                            JSONArray gnss_measurements_array = new JSONArray();

                                            // NaN doubles are replaced by 0 because org.json's
                                            // JSONObject.put throws JSONException on NaN, which
                                            // would send the whole event into the catch below and
                                            // drop it. A zero in the output therefore means either
                                            // a real zero or an unavailable value.
                                            gnss_clock_object.put("leapSecond", clock.getLeapSecond());
                                            gnss_clock_object.put("timeNanos", clock.getTimeNanos());
                                            gnss_clock_object.put("timeUncertaintyNanos", Double.isNaN(clock.getTimeUncertaintyNanos()) ? 0 : clock.getTimeUncertaintyNanos());
                                            gnss_clock_object.put("fullBiasNanos", clock.getFullBiasNanos());
                                            gnss_clock_object.put("biasNanos", Double.isNaN(clock.getBiasNanos()) ? 0 : clock.getBiasNanos());
                                            gnss_clock_object.put("biasUncertaintyNanos", Double.isNaN(clock.getBiasUncertaintyNanos()) ? 0 : clock.getBiasUncertaintyNanos());
                                            gnss_clock_object.put("driftNanosPerSecond", Double.isNaN(clock.getDriftNanosPerSecond()) ? 0 : clock.getDriftNanosPerSecond());
                                            gnss_clock_object.put("driftUncertaintyNanosPerSecond", Double.isNaN(clock.getDriftUncertaintyNanosPerSecond()) ? 0 : clock.getDriftUncertaintyNanosPerSecond());
                                            gnss_clock_object.put("hardwareClockDiscontinuityCount", clock.getHardwareClockDiscontinuityCount());

                                            // An event with no measurements still produces a
                                            // message, with an empty gnssMeasurements array next
                                            // to the clock object.
                                            for (GnssMeasurement each_gnss_measurement: gnss_measurements) {
                                                JSONObject current_gnss_measurement = new JSONObject();

                                                current_gnss_measurement.put("svid", each_gnss_measurement.getSvid());
                                                current_gnss_measurement.put("constellationType", each_gnss_measurement.getConstellationType());
                                                current_gnss_measurement.put("timeOffsetNanos", Double.isNaN(each_gnss_measurement.getTimeOffsetNanos()) ? 0 : each_gnss_measurement.getTimeOffsetNanos());
                                                current_gnss_measurement.put("state", each_gnss_measurement.getState());
                                                current_gnss_measurement.put("receivedSvTimeNanos", each_gnss_measurement.getReceivedSvTimeNanos());
                                                current_gnss_measurement.put("receivedSvTimeUncertaintyNanos", each_gnss_measurement.getReceivedSvTimeUncertaintyNanos());
                                                current_gnss_measurement.put("cn0DbHz", Double.isNaN(each_gnss_measurement.getCn0DbHz()) ? 0 : each_gnss_measurement.getCn0DbHz());
                                                current_gnss_measurement.put("pseudorangeRateMetersPerSecond", Double.isNaN(each_gnss_measurement.getPseudorangeRateMetersPerSecond()) ? 0 : each_gnss_measurement.getPseudorangeRateMetersPerSecond());
                                                current_gnss_measurement.put("pseudorangeRateUncertaintyMetersPerSecond", Double.isNaN(each_gnss_measurement.getPseudorangeRateUncertaintyMetersPerSecond()) ? 0 : each_gnss_measurement.getPseudorangeRateUncertaintyMetersPerSecond());
                                                current_gnss_measurement.put("accumulatedDeltaRangeState", each_gnss_measurement.getAccumulatedDeltaRangeState());
                                                current_gnss_measurement.put("accumulatedDeltaRangeMeters", Double.isNaN(each_gnss_measurement.getAccumulatedDeltaRangeMeters()) ? 0 : each_gnss_measurement.getAccumulatedDeltaRangeMeters());
                                                current_gnss_measurement.put("accumulatedDeltaRangeUncertaintyMeters", Double.isNaN(each_gnss_measurement.getAccumulatedDeltaRangeUncertaintyMeters()) ? 0 : each_gnss_measurement.getAccumulatedDeltaRangeUncertaintyMeters());

                                                // Automatic gain control is read only on O and
                                                // above. Older releases omit the key entirely rather
                                                // than writing 0.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    current_gnss_measurement.put("automaticGainControlLevelInDb", Double.isNaN(each_gnss_measurement.getAutomaticGainControlLevelDb()) ? 0 : each_gnss_measurement.getAutomaticGainControlLevelDb());
                                                }
                                                current_gnss_measurement.put("carrierFrequencyHz", Float.isNaN(each_gnss_measurement.getCarrierFrequencyHz()) ? 0 : each_gnss_measurement.getCarrierFrequencyHz());

                                                // The carrier cycle and phase keys are written only
                                                // below P, so on P and above they are absent from
                                                // each entry.
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                    current_gnss_measurement.put("carrierCycles", each_gnss_measurement.getCarrierCycles());
                                                    current_gnss_measurement.put("carrierPhase", Double.isNaN(each_gnss_measurement.getCarrierPhase()) ? 0 : each_gnss_measurement.getCarrierPhase());
                                                    current_gnss_measurement.put("carrierPhaseUncertainty", Double.isNaN(each_gnss_measurement.getCarrierPhaseUncertainty()) ? 0 : each_gnss_measurement.getCarrierPhaseUncertainty());
                                                }
                                                current_gnss_measurement.put("multipathIndicator", each_gnss_measurement.getMultipathIndicator());
                                                current_gnss_measurement.put("snrInDb", Double.isNaN(each_gnss_measurement.getSnrInDb()) ? 0 : each_gnss_measurement.getSnrInDb());

                                                gnss_measurements_array.put(current_gnss_measurement);
                                            }
                                            gnss_measurement_event_json.put("gnssClock", gnss_clock_object);
                                            gnss_measurement_event_json.put("gnssMeasurements", gnss_measurements_array);

                                            // The JSON is built on the callback thread, and only
                                            // the native call is posted to the main looper. The
                                            // final local lets the Runnable capture the string.
                                            final String gnssMeasurementEventJSONCleanedString = gnss_measurement_event_json.toString();
                                            if (jni != null)
                                            {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        jni.sendGnssResults(gnssMeasurementEventJSONCleanedString);
                                                    }
                                                });
                                            }

                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                }

                                // Callback for GNSS received status
                                public void onStatusChanged(int status) {
                                    // The log tag is the name of the method that declares this
                                    // anonymous class, looked up by reflection on every call.
                                    Log.v(getClass().getEnclosingMethod().getName(), "status " + status);
                                }
                            };

                            // Registration needs ACCESS_FINE_LOCATION. Without it the callback
                            // stays unregistered but remains stored in its field.
                            if (ContextCompat.checkSelfPermission(MotionDnaApplication.this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                Log.v(getClass().getEnclosingMethod().getName(), "registeringGnssMeasurements");
                                locationManager.registerGnssMeasurementsCallback(mGnssMeasurementEventCallback);
                            }

                            // The status callback builds parallel arrays indexed by satellite:
                            // entry i of every array describes the same satellite, and svCount
                            // gives the satellite count.
                            mGnssStatusCallback = new GnssStatus.Callback() {

                                public void onSatelliteStatusChanged(GnssStatus status) {
                                    if (status != null)
                                    {
                                        try {
                                            JSONObject gnss_status_json_object = new JSONObject();

                                            gnss_status_json_object.put("svCount", status.getSatelliteCount());

                                            JSONArray cn0_dbhz_array = new JSONArray();
                                            JSONArray elevations_array = new JSONArray();
                                            JSONArray azimuths_array = new JSONArray();
                                            JSONArray constellation_types_array = new JSONArray();
                                            JSONArray svids_array = new JSONArray();
                                            JSONArray has_almanac_data_array = new JSONArray();
                                            JSONArray has_carrier_frequency_data_array = new JSONArray();
                                            JSONArray carrier_frequency_hz_array = new JSONArray();
                                            JSONArray has_ephemeris_data_array = new JSONArray();
                                            JSONArray used_in_fix_array = new JSONArray();

                                            // With three satellites, for example, each array gets
                                            // three entries in the order GnssStatus reports them,
                                            // so a receiver can zip them by index.
                                            for (int i = 0; i < status.getSatelliteCount(); i++) {
                                                cn0_dbhz_array.put(Float.isNaN(status.getCn0DbHz(i)) ? 0 : status.getCn0DbHz(i));
                                                elevations_array.put(Float.isNaN(status.getElevationDegrees(i)) ? 0 : status.getElevationDegrees(i));
                                                azimuths_array.put(Float.isNaN(status.getAzimuthDegrees(i)) ? 0 : status.getAzimuthDegrees(i));
                                                constellation_types_array.put(status.getConstellationType(i));
                                                svids_array.put(status.getSvid(i));
                                                has_almanac_data_array.put(status.hasAlmanacData(i));

                                                // The carrier frequency arrays are only filled on O
                                                // and above. Below O they are sent as empty arrays,
                                                // so their length can differ from svCount.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    has_carrier_frequency_data_array.put(status.hasCarrierFrequencyHz(i));
                                                    carrier_frequency_hz_array.put(Float.isNaN(status.getCarrierFrequencyHz(i)) ? 0 : status.getCarrierFrequencyHz(i));
                                                }
                                                has_ephemeris_data_array.put(status.hasEphemerisData(i));
                                                used_in_fix_array.put(status.usedInFix(i));
                                            }
                                            gnss_status_json_object.put("cn0DbHz", cn0_dbhz_array);
                                            gnss_status_json_object.put("elevations", elevations_array);
                                            gnss_status_json_object.put("azimuths", azimuths_array);
                                            gnss_status_json_object.put("constellationTypes", constellation_types_array);
                                            gnss_status_json_object.put("svids", svids_array);
                                            gnss_status_json_object.put("hasAlmanacData", has_almanac_data_array);
                                            gnss_status_json_object.put("hasCarrierFrequency", has_carrier_frequency_data_array);
                                            gnss_status_json_object.put("carrierFrequencyHz", carrier_frequency_hz_array);
                                            gnss_status_json_object.put("hasEphemerisData", has_ephemeris_data_array);
                                            gnss_status_json_object.put("usedInFix", used_in_fix_array);

                                            // As with measurements, only the native call is posted
                                            // to the main looper; a JSON failure is printed and
                                            // that status update is dropped.
                                            final String gnssStatusJSONString = gnss_status_json_object.toString();
                                            if (jni != null)
                                            {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        jni.sendGnssChangedStatus(gnssStatusJSONString);
                                                    }
                                                });
                                            }
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                }
                            };
                            // The same permission gate as for measurements applies: without fine
                            // location the status callback is created but not registered.
                            if (ContextCompat.checkSelfPermission(MotionDnaApplication.this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                Log.v(getClass().getEnclosingMethod().getName(), "registeringGnssStatus");
                                locationManager.registerGnssStatusCallback(mGnssStatusCallback);
                            }
                        }
                    }
                    // unregister callbacks that are still registered
                    else
                    {
                        // Both handles are cleared together, so a later enable builds and
                        // registers a fresh pair.
                        if (mGnssStatusCallback != null || mGnssMeasurementEventCallback != null) {
                            locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
                            locationManager.unregisterGnssMeasurementsCallback(mGnssMeasurementEventCallback);
                            mGnssStatusCallback = null;
                            mGnssMeasurementEventCallback = null;
                        }
                    }
                }
                else { // version < Android N
                    // register listener if not yet registered
                    if (gnssOrGpsStatusEnabled) {
                        if (navGpsStatusListener == null) {
                            // Without fine location permission navGpsStatusListener stays null, so
                            // a later enabling call tries again.
                            if (ContextCompat.checkSelfPermission(MotionDnaApplication.this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                navGpsStatusListener = new NavGpsStatusListener();
                                locationManager.addGpsStatusListener(navGpsStatusListener);
                            }
                        }
                    }
                    // unregister listener if still registered
                    else {
                        if (navGpsStatusListener != null) {
                            locationManager.removeGpsStatusListener(navGpsStatusListener);
                            navGpsStatusListener = null;
                        }
                    }
                }
            }
        } );

    }

    // Stores the flag and applies it at once on the calling thread, unlike the GNSS status work,
    // which is posted to the main looper.
    public void setNmeaEnabled(boolean enabled) {
        nmeaEnabled = enabled;
        configureNmea();
    }

    // Registers one NMEA listener type, chosen by API level, when NMEA is enabled and no listener
    // exists yet. Both listener types forward to jni.recordNMEAMessage with the timestamp first.
    // The two platform interfaces deliver their arguments in opposite order, so the newer one
    // swaps them back.
    public void configureNmea() {
        if (nmeaEnabled && nmeaListener == null && onNmeaMessageListener == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // if  (Android N > version)
                nmeaListener = new GpsStatus.NmeaListener() {
                    public void onNmeaReceived(long timestamp, String nmea) {
                        // no need to create a new handler here.
                        if (jni != null)
                            jni.recordNMEAMessage(timestamp, nmea);
                    }
                };
                locationManager.addNmeaListener(nmeaListener);
            }
            else {
                onNmeaMessageListener = new OnNmeaMessageListener() {
                    @Override
                    public void onNmeaMessage(String message, long timestamp) {
                        // no need to create a new handler here.
                        if (jni != null)
                            jni.recordNMEAMessage(timestamp, message);
                    }
                };
                locationManager.addNmeaListener(onNmeaMessageListener);
            }
        }
        else if (!nmeaEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // if  (Android N > version)
                locationManager.removeNmeaListener(nmeaListener);
                nmeaListener = null;
            }
            else {
                locationManager.removeNmeaListener(onNmeaMessageListener);
                onNmeaMessageListener = null;
            }
        }
    }

    // Stores the flag and registers or removes this object with WifiScanner right away, passing
    // 5000 as the last argument. Results come back through onScanResult.
    public void setWifiScanEnabled (boolean enabled) {
        wifiScanEnabled = enabled;
        if (wifiScanEnabled) {
            WifiScanner.addListener(getApplicationContext(), this, 5000);
        } else {
            WifiScanner.removeListener(this);
        }
    }

    // Stores the rate used when the constructor or setExternalPositioningState registers with
    // WifiScanner, and also hands it to WifiScanner.updateMinScanRate.
    public void setWifiScanRate (long milliseconds) {
        wifiScanRate = milliseconds;
        WifiScanner.updateMinScanRate(wifiScanRate);
    }

    // Turns one batch of scan results into a JSON array with one object per access point, and
    // hands the string to jni.sendWifiScanResults on the calling thread. An empty list sends "[]".
    // Any exception, including a JSON failure, is printed and that batch is dropped.
    public void onScanResult(List<ScanResult> scanResults) {
        try {
            JSONArray wifi_data_in_json_array = new JSONArray();
            for (ScanResult sr: scanResults) {
                JSONObject individual_wifi_scan_result = new JSONObject();
                individual_wifi_scan_result.put("SSID", sr.SSID);
                individual_wifi_scan_result.put("BSSID", sr.BSSID);
                individual_wifi_scan_result.put("capabilities", sr.capabilities);
                individual_wifi_scan_result.put("level", sr.level);
                individual_wifi_scan_result.put("frequency", sr.frequency);

                // Channel width and center frequencies are added only on M and above, and the
                // timestamp only on JB MR1 and above. On older releases those keys are absent, not
                // zero.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    individual_wifi_scan_result.put("channelWidth", sr.channelWidth);
                    individual_wifi_scan_result.put("centerFreq0", sr.centerFreq0);
                    individual_wifi_scan_result.put("centerFreq1", sr.centerFreq1);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    individual_wifi_scan_result.put("timestamp", sr.timestamp);
                }
                wifi_data_in_json_array.put(individual_wifi_scan_result);
            }
            jni.sendWifiScanResults(wifi_data_in_json_array.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Reconfigures only on a real change while external positioning is not OFF; otherwise it just
    // stores the flag. Calling it with true twice registers once, and any call while the state is
    // OFF leaves registrations untouched. That is why unregisterGnssOrGpsStatus calls
    // configureGnssOrGpsStatus itself.
    public void setGnssOrGpsStatusEnabled(boolean enabled) {
        if (gnssOrGpsStatusEnabled != enabled &&
                MotionDnaApplication.lastKnownExternalPositioningState != MotionDna.ExternalPositioningState.OFF) {
            gnssOrGpsStatusEnabled = enabled;
            configureGnssOrGpsStatus();
        }
        else
            gnssOrGpsStatusEnabled = enabled;
    }

    // Returns true only when all four permissions are granted: network state, coarse location,
    // fine location and Wi-Fi state. A single missing one makes it false.
    public static boolean checkMotionDnaPermissions(Context context)
    {
        boolean networkStatePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean locationPermission_coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean locationPermission_fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean WIFIPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;

        if (locationPermission_fine && locationPermission_coarse && networkStatePermission && WIFIPermission) {
            return true;
        }
        else {
            return false;
        }
    }

    // Always returns all four permissions checked by checkMotionDnaPermissions, whichever are
    // already granted, as an array ready for a runtime permission request.
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static String[] needsRequestingPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE
        };
    }

    // Static pass-through to MotionDnaJNI, so it can be called before any instance exists.
    public static String checkSDKVersion(){
        return MotionDnaJNI.checkSDKVersion();
    }

    /********** Location and Heading Updates **********/
    @Override
    public void onLocationChanged(Location location) {

        // locations with a zero latitude or longitude are ignored
        if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            // The fix is stored before the message is sent so the handler reads it. Fixes from
            // every requested provider take this path.
            lastGpsLocation = location;
            gpsLocationToJni.sendEmptyMessage(0);
        }
    }

    // LocationListener requires these three methods; they are empty, so provider status and enable
    // changes are not tracked here.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    // Below API M, permissions are granted at install time, so the result is always true there.
    // From M on, it is the outcome of checkMotionDnaPermissions.
    private boolean checkPermissionsAndVersion() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkMotionDnaPermissions(this.getApplicationContext())) {
                result = false; // we don't have the correct permissions, let developers know.
            }
        }
        return result;
    }

    // Selects initialization type 1 for jni; the methods below use 2, 3 and 4. Unlike them, this
    // one records no preference flag, and it calls jni only when the permission check passes,
    // otherwise it only logs a warning.
    public void setLocationAndHeadingGPSMag() {
        if (checkPermissionsAndVersion())
            jni.setLocationInitializationType(1);
        else
            Log.w(TAG, "MotionDna: Warning -- Not all permissions have not been granted, therefore not all MotionDna features are available.");
    }

    // Writes its flag with commit, which blocks until the preference is stored, then calls jni
    // without any permission check.
    public void setLocationTorbenix() {
        editor.putBoolean("setLocationTorbenix", true);
        editor.commit();
        jni.setLocationInitializationType(2);
    }

    // The preference is recorded even when the permission check then fails and jni is not called.
    public void setLocationGPSOnly() {
        editor.putBoolean("setLocationGPSOnly", true);
        editor.commit();
        if (checkPermissionsAndVersion())
            jni.setLocationInitializationType(3);
        else
            Log.w(getClass().getSimpleName(), "MotionDna: Warning -- Not all permissions have not been granted, therefore not all MotionDna features are available.");
    }

    // Like type 2, type 4 is sent to jni with no permission check.
    public void setHeadingMagInDegrees() {
        editor.putBoolean("setHeadingMagInDegrees", true);
        editor.commit();
        jni.setLocationInitializationType(4);
    }

    public void setHeadingInDegrees(double heading)
    {
        jni.setHeading(heading);
    }

    public void setLocationLatitudeLongitudeAndHeadingInDegrees(double lat, double lon, double headingDegrees) {
        jni.setStartLocationLatLonDeg(lat, lon, headingDegrees, true, true); // location, then heading.
    }

    // Uses the same jni call as the three-argument variant above; the only differences are heading
    // 0 and a false last flag.
    public void setLocationLatitudeLongitude(double lat, double lon) {
        jni.setStartLocationLatLonDeg(lat, lon, 0, true, false); // location
    }

    public void setFloorNumber (int floor) {
        jni.setFloorNumber(floor);
    }

    // Delegates to the callback's context; the int argument is passed through unchanged as the
    // bind flags.
    public boolean bindService(Intent sendIntent, ServiceConnection connection, int BIND_AUTO_CREATE)
    {
        return this.getApplicationContext().bindService(sendIntent, connection, BIND_AUTO_CREATE);
    }

    public void unbindService(ServiceConnection connection)
    {
        this.getApplicationContext().unbindService(connection);
    }

    // Starts the engine with the API key and jni's device ID, then caches the native device ID for
    // getDeviceID. Only the first call of either run method starts it. Being synchronized, it
    // cannot run at the same time as runManualMotionDna or stop on this instance.
    public synchronized void runMotionDna(String apiKey)
    {
        if (needsRunMotionDna) {

            jni.startMotionDna(apiKey, jni.getDeviceID());
            device_id = jni.nativeGetDeviceID();
            needsRunMotionDna = false;

        }
    }

    // Runs the same sequence as runMotionDna, but calls startManualMotionDna.
    public synchronized void runManualMotionDna(String apiKey)
    {
        if (needsRunMotionDna) {

            jni.startManualMotionDna(apiKey, jni.getDeviceID());
            device_id = jni.nativeGetDeviceID();
            needsRunMotionDna = false;

        }
    }

    // Null until runMotionDna or runManualMotionDna has run.
    public String getDeviceID()
    {
        return device_id;
    }

    public String getDeviceModel() { return jni.getDeviceModel(); }

    // Swaps the callback used for later results and context lookups. jni, the preferences and the
    // system services built in the constructor from the first callback's context are not rebuilt.
    public void setMotionDnaCallback(MotionDnaInterface motionDnaCallback)
    {
        if (motionDnaCallback != null)
            Log.v(this.getClass().getSimpleName(), "Callback class: " + motionDnaCallback.getClass().getSimpleName());
        else
            Log.v(this.getClass().getSimpleName(), "Callback is null");
        motionDna = motionDnaCallback;
    }

    // With a null callback, the super constructor runs but nothing else is set up: no jni,
    // preferences, managers or waypoint list. Otherwise jni is created whether or not permissions
    // are granted, with only a warning added when they are not. System services come from the
    // callback's context, and heading sensors are registered at SENSOR_DELAY_GAME.
    public MotionDnaApplication(final MotionDnaInterface motionDnaCallback)
    {
        super(motionDnaCallback);
        motionDna = motionDnaCallback;
        if (motionDna != null) {
            sharedPref = this.getApplicationContext().getSharedPreferences("MotionDNAServiceSettings", Context.MODE_PRIVATE);
            editor = sharedPref.edit();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkMotionDnaPermissions(this.getApplicationContext()))
                    jni = new MotionDnaJNI(this, this.getApplicationContext());
                else {
                    jni = new MotionDnaJNI(this, this.getApplicationContext());
                    Log.w(this.getClass().getSimpleName(), "MotionDna: Warning -- Not all permissions have not been granted, therefore not all MotionDna features are available.");
                }
            } else {
                jni = new MotionDnaJNI(this, this.getApplicationContext());
            }

            // These managers come from motionDnaCallback directly rather than through
            // getApplicationContext, though both resolve to the same callback here.
            locationManager = (LocationManager) motionDnaCallback.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            mSensorManager = (SensorManager) motionDnaCallback.getAppContext().getSystemService(Context.SENSOR_SERVICE);

            // Prefers rotation vector plus magnetic field. When either sensor is missing, it falls
            // back to the orientation sensor, whose events carry heading directly in values[0].
            if ((mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) !=  null) && (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) !=  null)) { // ensure both sensors exist in some way.
                // use rotation vector and mag to get heading.
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            }
            else {
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
            }

            if (wifiScanEnabled) {
                WifiScanner.addListener(getApplicationContext(), this, wifiScanRate);
            }
            waypoints_ = new ArrayList<MotionDnaWaypoint>();
        }
    }

    // Built by MotionDnaApplicationService for its own instance. The flag only marks that
    // instance as the service's; the setup is the same as for an app's own instance.
    public MotionDnaApplication(final MotionDnaInterface motionDnaCallback, boolean isServiceInstance)
    {
        this(motionDnaCallback);
    }

    // Releases every source this class can register, then stops jni. Setting external positioning
    // OFF removes location updates and Wi-Fi scanning. The GNSS unregistration is posted to the
    // main looper, so it may finish after this method returns. unregisterReceiver throws when this
    // object was never registered as a receiver, and that exception is ignored.
    public synchronized void stop()
    {
        // OFF comes first: it ends by setting the GNSS flag again, and the posted unregistration
        // below reads that flag only when it runs.
        setExternalPositioningState(MotionDna.ExternalPositioningState.OFF);
        unregisterGnssOrGpsStatus();
        unregisterNmea();
        unregisterCell();
        unregisterBluetooth();
        mSensorManager.unregisterListener(this);
        WifiScanner.removeListener(this);
        setForegroundServiceEnabled(false);
        jni.stop();

        try {
            motionDna.getAppContext().unregisterReceiver(this);
        } catch (Exception ex) {
        }
    }

    // Calls configureGnssOrGpsStatus directly because setGnssOrGpsStatusEnabled skips it when the
    // flag is unchanged or the external state is OFF.
    public void unregisterGnssOrGpsStatus() {
        setGnssOrGpsStatusEnabled(false);
        configureGnssOrGpsStatus();
    }

    // Goes through setNmeaEnabled so the flag and the registration change together.
    public void unregisterNmea() {
        setNmeaEnabled(false);
    }

    public void pause()
    {
        jni.pause();
    }

    public void resume()
    {
        jni.resume();
    }

    // starts a recalibration
    public void startCalibration()
    {
        jni.startCalibration();
        // Marks jni's MotionDna object as CALIBRATING at once, so anything reading that object
        // right after this call sees the new status.
        jni.motionDna_.calibrationStatus_ = MotionDna.CalibrationStatus.CALIBRATING;
    }
 
    // This method and the setters after it pass each setting straight to jni. The class keeps no
    // copy, so the current value cannot be read back from here.
    public void setCallbackUpdateRateInMs (double callbackUpdateRateInMs)
    {
        jni.setUpdateRateInMs(callbackUpdateRateInMs);
    }

    public void setNetworkUpdateRateInMs (double networkUpdateRateInMs)
    {
        jni.setNetworkUpdateRateInMs(networkUpdateRateInMs);
    }

    public void setMapCorrectionEnabled (boolean mapCorrectionOn)
    {
        jni.setMapCorrectionEnabled(mapCorrectionOn);
    }

    public void setBinaryFileLoggingEnabled (boolean binaryFileLoggingEnabled)
    {
        jni.setBinaryFileLoggingEnabled(binaryFileLoggingEnabled);
    }

    public void setBackpropagationEnabled (boolean backProp)
    {
        jni.setBackpropagationEnabled(backProp);
    }

    public void setCorrectionBackpropagationEnabled (boolean needsCorrection)
    {
        jni.setCorrectionBackpropagationEnabled(needsCorrection);
    }

    // Switches platform location updates between OFF, HIGH_ACCURACY and LOW_ACCURACY, and
    // re-registers Wi-Fi scanning when it is enabled. A request equal to the static last state
    // returns early and does not touch GNSS status. Any exception while registering, typically a
    // missing location permission, is reported through the callback as ERROR_PERMISSIONS.
    public void setExternalPositioningState (MotionDna.ExternalPositioningState externalPositioningState)
    {
        // Only non-OFF states are persisted, so an OFF request leaves the earlier saved state in
        // preferences.
        if (externalPositioningState != MotionDna.ExternalPositioningState.OFF) {
            editor.putBoolean("setExternalPositioningState", true);
            editor.putString("setExternalPositioningStateEnumString", externalPositioningState.toString());
            editor.commit();
        }

        try {
            // no changes -> return.
            if (MotionDnaApplication.lastKnownExternalPositioningState == externalPositioningState) {
                // early return, no state changes to make.
                return;
            }

            // deregister current settings
            if (externalPositioningState == MotionDna.ExternalPositioningState.OFF && MotionDnaApplication.lastKnownExternalPositioningState != MotionDna.ExternalPositioningState.EXTERNAL_UNDEFINED) {
                // Runs only when leaving an actual state. An OFF request while the last state is
                // EXTERNAL_UNDEFINED removes nothing and leaves the static state as it was.
                locationManager.removeUpdates(this);
                setWifiScanEnabled(false);
                MotionDnaApplication.lastKnownExternalPositioningState = externalPositioningState;
            }

            if (externalPositioningState == MotionDna.ExternalPositioningState.HIGH_ACCURACY) {
                // Disabled providers are skipped silently. If neither provider is enabled, no
                // location updates arrive but the state is still recorded.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Zero minimum time and distance ask the provider for every fix. Repeating the
                    // request with this same listener, as when switching from LOW_ACCURACY,
                    // replaces the earlier request for that provider.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }

                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                }

                // The registration check prevents adding this listener twice when Wi-Fi was
                // already started by setWifiScanEnabled.
                if (wifiScanEnabled && !WifiScanner.listenerIsRegistered(this)) {
                    WifiScanner.addListener(getApplicationContext(),this, wifiScanRate);
                }
                MotionDnaApplication.lastKnownExternalPositioningState = externalPositioningState;
            }

            if (externalPositioningState == MotionDna.ExternalPositioningState.LOW_ACCURACY) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOW_ACCURACY_MIN_TIME_IN_MILLISECONDS, LOW_ACCURACY_MIN_DISTANCE_IN_METERS, this);
                }

                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOW_ACCURACY_MIN_TIME_IN_MILLISECONDS, LOW_ACCURACY_MIN_DISTANCE_IN_METERS, this);
                }

                if (wifiScanEnabled && !WifiScanner.listenerIsRegistered(this)) {
                    WifiScanner.addListener(getApplicationContext(),this, wifiScanRate);
                }
                MotionDnaApplication.lastKnownExternalPositioningState = externalPositioningState;
            }
        } catch (Exception exception) {
            // The error text names the permissions only when fine location is missing. Otherwise
            // the cause is unknown, and null is sent as the description.
            String error = ERROR_DESCRIPTION_GPS_PERMISSION;
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                error = null; // fine location is granted -- something else must have happened.
            }
            motionDna.reportError(MotionDna.ErrorCode.ERROR_PERMISSIONS, error);
        }

        // Runs after the try block, including after a caught exception, but not after the early
        // return above. When the state has just become OFF, this only stores the flag.
        setGnssOrGpsStatusEnabled(true); // registers GNSS / GPS status updates
    }

    public void setGreetingEnabled(boolean turnGreetingOn)
    {
        jni.setGreetingEnabled(turnGreetingOn);
    }
    // The UDP methods forward straight to jni. The overloads differ only in which of room, host
    // and port the caller supplies.
    public void startUDP(String roomName, String hostName, String portName)
    {
        jni.startUDPRoomAtHostAndPort(roomName, hostName, portName);
    }
    public void startUDPHostAndPort(String hostName, String portName)
    {
        jni.startUDPHostAndPort(hostName, portName);
    }
    public void startUDP(String roomName)
    {
        jni.startUDPRoom(roomName);
    }
    public void startUDP()
    {
        jni.startUDP();
    }
    // Network sharing with the engine's default room, host and port.
    public void startRemoteSensing()
    {
        startUDP();
    }
    public void stopUDP()
    {
        jni.stopUDP();
    }
    public void setUDPRoom(String roomName)
    {
        jni.setUDPRoom(roomName);
    }
    public void sendUDPPacket(String udpPacket)
    {
        jni.sendUDPPacket(udpPacket);
    }
    public void sendUDPQueryRooms(String [] listOfMembers)
    {
        jni.sendUDPQueryRooms(listOfMembers);
    }

    // Most recent engine result, stored by receiveMotionDna before it is forwarded.
    MotionDna lastMotionDnaReference = null;
    boolean needsRunMotionDna = true;

    // Errors and results coming from jni pass through these methods unchanged to the app callback.
    public void reportError(MotionDna.ErrorCode errorCode, String errorDescription)
    {
        motionDna.reportError(errorCode, errorDescription);
    }

    public void receiveMotionDna(MotionDna motionDna_)
    {
        lastMotionDnaReference = motionDna_;
        motionDna.receiveMotionDna(motionDna_);
    }
    public void receiveNetworkData(MotionDna motionDna_) {
        motionDna.receiveNetworkData(motionDna_);
    }

    public void receiveNetworkData(MotionDna.NetworkCode networkCode, Map<String, ?> udpPacket) {
        motionDna.receiveNetworkData(networkCode, udpPacket);
    }

    // Appends without checking names or numbers, so duplicates are kept in insertion order.
    protected void createWaypoint(MotionDnaWaypoint motionDnaWaypoint)
    {
        waypoints_.add(motionDnaWaypoint);
    }

    // Every context lookup in this class goes through here, so all services and permission checks
    // use the callback's context.
    public Context getApplicationContext() {
        return motionDna.getAppContext(); // could be null
    }

    public PackageManager getPackageManager() {
        return motionDna.getPkgManager(); // could be null
    }

    // Returns the live list, so callers see later additions and can change it.
    public ArrayList <MotionDnaWaypoint> getWaypoints()
    {
        return waypoints_;
    }

    public void setCarModeEnabled(boolean enabled)
    {
        this.jni.setCarModeEnabled(enabled);
    }

    // Like the height, cartesian and local heading setters below, this forwards to jni without
    // validation or local state.
    public void setPowerMode (MotionDna.PowerConsumptionMode powerConsumptionMode) {
        this.jni.setPowerMode(powerConsumptionMode);
    }

    // User-informed height
    public void setUserHeightInMeters(float userheight)
    {
        this.jni.setHeightInMeters(userheight);
    }

    // for applications requiring a cartesian coordinate system the base point for their map
    // or some arbitrary point in their map referenced to the origin of their cartesian coordinate system
    public void setCartesianOffsetInMeters (double east, double north)
    {
        this.jni.setCartesianOffsetInMeters(east, north);
    }

    // for setting the cartesian position after estimation mode has already started.
    public void setCartesianPositionXY (double east, double north)
    {
        this.jni.setCartesianPositionXY(east, north);
    }

    public void setLocalHeadingOffsetInDegrees(double offset)
    {
        this.jni.setLocalHeadingOffsetInDegrees(offset);
    }

    public void setLocalHeading(double absoluteHeadingInDegrees)
    {
        this.jni.setLocalHeading(absoluteHeadingInDegrees);
    }

    public void setARModeEnabled(boolean enabled)
    {
        this.jni.setARModeEnabled(enabled);
    }

    public void resetLocalHeading()
    {
        this.jni.resetLocalHeading();
    }

    public void resetLocalEstimation()
    {
        this.jni.resetLocalEstimation();
    }

    // Maps GLOBAL to 0 and LOCAL to 1; any other value makes no jni call.
    public void setEstimationMode (MotionDna.EstimationMode estimationMode) {
        if (estimationMode == MotionDna.EstimationMode.GLOBAL)
            this.jni.setEstimationMode(0); // global backend
        else if (estimationMode == MotionDna.EstimationMode.LOCAL)
            this.jni.setEstimationMode(1); // local-only backend
    }

    // Floor settings are forwarded only. Repeated addFloorNumberAndHeight calls for the same floor
    // all reach jni, and how they combine is decided there.
    public void setAverageFloorHeight(double averageFloorHeight) {
        this.jni.setAverageFloorHeight(averageFloorHeight);
    }

    public void addFloorNumberAndHeight(int floorNumber, double floorHeight) {
        this.jni.addFloorNumberAndHeight(floorNumber, floorHeight);
    }

    public void configureHeaderAttributes(MotionDnaHeaderAttributes headerAttributes) {
        this.jni.configureHeaderAttributes(headerAttributes);
    }

    // Longitude is passed before latitude in this call, followed by zeros for x and y. The
    // cartesian variant below does the reverse and zeroes the geographic pair.
    public void setGroundTruthPointWithIdentifierLabelCategoryAndLocation(int identifier, String label, String category, double latitude, double longitude) {
        this.jni.setGroundTruthPointWithIdentifierLabelCategoryAndLocation(identifier, label, category, longitude, latitude, 0, 0);
    }

    public void setGroundTruthPointWithIdentifierLabelCategoryAndCartesian(int identifier, String label, String category, double x, double y) {
        this.jni.setGroundTruthPointWithIdentifierLabelCategoryAndLocation(identifier, label, category, 0, 0, x, y);
    }

    public void setGroundTruthPointWithIdentifierLabelAndCategory(int identifier, String label, String category) {
        this.jni.setGroundTruthPointWithIdentifierLabelAndCategory(identifier, label, category);
    }

    public void setGroundTruthPointWithIdentifier(int identifier) {
        this.jni.setGroundTruthPointWithIdentifier(identifier);
    }

    public void setBackpropagationBufferSize(int numberSignals) {
        this.jni.setBackpropagationBufferSize(numberSignals);
    }

    public void setMotionOverrideString(String motionOverrideString) {
        this.jni.setMotionOverrideString(motionOverrideString);
    }

    // Returns the absolute path of the context's files directory as a String, not the File that
    // Context.getFilesDir returns.
    public String getFilesDir() {
        return this.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public void inputGlobalCoordinates(double latitude, double longitude, double altitude, double horizontalAccuracy) {
        this.jni.inputGlobalCoordinates(latitude, longitude, altitude, horizontalAccuracy);
    }

    // Uses 7.5 for horizontal accuracy when the caller supplies none.
    public void inputGlobalCoordinates(double latitude, double longitude, double altitude) {
        this.jni.inputGlobalCoordinates(latitude, longitude, altitude, 7.5);
    }

    // Scratch buffers reused by every rotation-vector event. The matrices have 16 elements because
    // SensorManager accepts 4x4 matrices; orientation holds azimuth, pitch and roll. None of these
    // buffers is synchronized, so they rely on sensor events being delivered one at a time.
    private final float[] mRotationMatrix = new float[16];

    private float[] mRemappedMatrix = new float[16];

    private float[] mOrientation = new float[3]; // values are in radians.

    private float[] mTruncatedRotationVector = new float[4];

    // Last accuracy reported for the magnetic field or orientation sensor, -1 until the first
    // onAccuracyChanged. It is volatile because sensor callbacks write it and the location handler
    // reads it.
    private volatile int mHeadingAccuracy = -1;

    // Heading in degrees within [0, 360) once a rotation-vector event has arrived, -1 before that;
    // the location handler sends it with every fix.
    private volatile float mMagneticHeading = -1; // default to off value.

    // Latest raw magnetic field sample, read as x, y and z when a heading is forwarded. Each
    // magnetic event replaces this array reference with that event's values.
    private float[] mHeadingMagneticField = new float[3];

    // Copies only the first four vector components into a fixed buffer before building the
    // rotation matrix, for events that carry more than four values.
    private void getRotationMatrixFromTruncatedVector(float[] vector) {
        System.arraycopy(vector, 0, mTruncatedRotationVector, 0, 4);
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, mTruncatedRotationVector);
    }

    // Heading is computed and forwarded only on rotation-vector or orientation events. Magnetic
    // events just refresh the stored field, which rides along with the next heading.
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            if (sensorEvent.values.length > 4) {
                getRotationMatrixFromTruncatedVector(sensorEvent.values);
            } else {
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, sensorEvent.values);
            }

            // Remaps axes for the current display rotation so the azimuth follows the screen as
            // displayed rather than the device's natural orientation. ROTATION_0 uses the matrix
            // unchanged.
            int rotationType = ((WindowManager) getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            switch (rotationType) {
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
                default:
                    SensorManager.getOrientation(mRotationMatrix, mOrientation);
                    break;
            }
            // getOrientation gives azimuth in radians within [-pi, pi], and converting plus
            // wrapping yields [0, 360). For example, -pi/2 gives -90, then (-90 + 360) % 360 =
            // 270, while pi/2 stays 90.
            double heading = (Math.toDegrees(mOrientation[0]) % 360 + 360) % 360;
            mMagneticHeading = (float) heading;

            if (jni != null)
                jni.updateMag(heading, mHeadingAccuracy, mHeadingMagneticField[0], mHeadingMagneticField[1], mHeadingMagneticField[2]);
        }
        // Legacy orientation events already hold azimuth in degrees in values[0], which is
        // forwarded as is. This path does not update mMagneticHeading.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            double heading = sensorEvent.values[0];

            if (jni != null)
                jni.updateMag(heading, mHeadingAccuracy, mHeadingMagneticField[0], mHeadingMagneticField[1], mHeadingMagneticField[2]);
        }
        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mHeadingMagneticField = sensorEvent.values;
        }
    }

    // Accuracy changes from the rotation vector sensor are ignored; only the magnetic field and
    // orientation sensors set the heading accuracy.
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD || sensor.getType() == Sensor.TYPE_ORIENTATION) {
            mHeadingAccuracy = i;
        }
    }

    // Pre-N satellite status listener added by configureGnssOrGpsStatus. On each satellite status
    // event it copies the current satellites into a list for jni.recordGpsStatus. Other event
    // types are ignored, and failures are only logged.
    public class NavGpsStatusListener implements GpsStatus.Listener {

        private final String TAG = NavGpsStatusListener.class.getSimpleName();

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void onGpsStatusChanged(int event) {
            try {
                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    // Passing null makes getGpsStatus allocate a new GpsStatus object for every
                    // event.
                    Iterable<GpsSatellite> iterable=locationManager.getGpsStatus(null).getSatellites();
                    ArrayList<GpsSatellite> gpsSatelliteList = new ArrayList<GpsSatellite>();
                    for (GpsSatellite gs : iterable) {
                        gpsSatelliteList.add(gs);
                    }

                    jni.recordGpsStatus(gpsSatelliteList);
                }
            }
            catch (Exception ex) {
                Log.e(TAG, "===error:===onGpsStatusChanged:" + ex.getLocalizedMessage());
            }
        }
    }

    // Stores the integer "level" extra of any intent delivered here, with 0 when the extra is
    // absent; the intent's action is not checked.
    @Override
    public void onReceive(Context context, Intent intent) {
        currentBatteryState_ = intent.getIntExtra("level", 0);
    }

    public void setCellInfoEnabled(boolean enabled) {
        cellInfoEnabled = enabled;
        configureCellInfo();
    }

    // Disables and then re-enables cell collection so configureCellInfo builds a new timer with
    // the new period. It also turns collection on if it was off.
    public void setCellInfoCheckRate(int minMillisecondsPerCheck) {
        cellInfoCheckRate = minMillisecondsPerCheck;
        setCellInfoEnabled(false);
        setCellInfoEnabled(true);
    }

    // When cell info is enabled and not yet running, this registers a PhoneStateListener and
    // starts a Timer. The timer polls getAllCellInfo every cellInfoCheckRate ms from time zero and
    // sends each poll's cells to jni.recordCellInfo as one JSON array. Disabling stops the
    // listener and cancels the timer.
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void configureCellInfo(){
        if (cellInfoEnabled && cellInfoListener == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // Android JB MR1, required for API 17

                Log.v("MotionDnaApplication", "ENABLING CELL INFO CALLBACK");

                telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.getAllCellInfo();
                telephonyManager.getNeighboringCellInfo();
                telephonyManager.getCellLocation();

                try {
                    // Any exception from this request is printed, and setup continues.
                    CellLocation.requestLocationUpdate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                cellInfoListener = new PhoneStateListener()
                {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onCellInfoChanged(List<CellInfo> cellInfo)
                    {
                        super.onCellInfoChanged(cellInfo);
                        if (cellInfo != null) {
                            Log.v("MotionDnaApplication", "CELL_INFO_STRING: " + cellInfo.toString());
                        }
                    }
                };

                // Listens for cell location, signal strength and cell info changes. The listener
                // only logs cell info, so the polled data below is what reaches jni.
                telephonyManager.listen(cellInfoListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO);

                // poll all cell info periodically
                telephonyTimer = new Timer();
                // The task runs on the Timer's own background thread, not the main looper, so
                // jni.recordCellInfo is called from that thread.
                telephonyTimer.scheduleAtFixedRate(new TimerTask() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void run() {
                        // get all registered and watched cell info
                        List<CellInfo> cellInfos = null;
                        // Without coarse location permission the poll does nothing for this tick,
                        // but the timer keeps running and checks again next time.
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            cellInfos = telephonyManager.getAllCellInfo();


                        if (cellInfos != null) {

                            // convert into to JSON.
                            try {
                                // Each cell becomes an object with timestamp, cellConnectionStatus
                                // on P and above, isRegistered, cellIdentity and
                                // cellSignalStrength. The identity and strength fields depend on
                                // the cell type.
                                JSONArray cell_array_object = new JSONArray();
                                for(CellInfo each_cell_info: cellInfos){
                                    JSONObject cell_info_object = new JSONObject();
                                    JSONObject cell_identity = new JSONObject();
                                    JSONObject cell_signal_strength = new JSONObject();

                                    cell_info_object.put("timestamp", each_cell_info.getTimeStamp());

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        cell_info_object.put("cellConnectionStatus", each_cell_info.getCellConnectionStatus());
                                    }
                                    cell_info_object.put("isRegistered", each_cell_info.isRegistered());

                                    if (each_cell_info instanceof CellInfoCdma) {
                                        CellInfoCdma cellInfoCdma = (CellInfoCdma) each_cell_info;
                                        CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();

                                        cell_identity.put("baseStationId" ,cellIdentityCdma.getBasestationId());
                                        cell_identity.put("latitude", cellIdentityCdma.getLatitude());
                                        cell_identity.put("longitude", cellIdentityCdma.getLongitude());
                                        cell_identity.put("networkId", cellIdentityCdma.getNetworkId());
                                        cell_identity.put("systemId", cellIdentityCdma.getSystemId());

                                        CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                                        cell_signal_strength.put("asuLevel", cellSignalStrengthCdma.getAsuLevel());
                                        cell_signal_strength.put("cdmaDbm", cellSignalStrengthCdma.getCdmaDbm());
                                        cell_signal_strength.put("cdmaEcio", cellSignalStrengthCdma.getCdmaEcio());
                                        cell_signal_strength.put("cdmaLevel", cellSignalStrengthCdma.getCdmaLevel());
                                        cell_signal_strength.put("dbm", cellSignalStrengthCdma.getDbm());
                                        cell_signal_strength.put("evdoDbm", cellSignalStrengthCdma.getEvdoDbm());
                                        cell_signal_strength.put("evdoEcio", cellSignalStrengthCdma.getEvdoEcio());
                                        cell_signal_strength.put("evdoLevel", cellSignalStrengthCdma.getEvdoLevel());
                                        cell_signal_strength.put("evdoSnr", cellSignalStrengthCdma.getEvdoSnr());
                                        cell_signal_strength.put("level", cellSignalStrengthCdma.getLevel());
                                    } else if (each_cell_info instanceof CellInfoGsm) {
                                        CellInfoGsm cellInfoGsm = (CellInfoGsm) each_cell_info;
                                        CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            cell_identity.put("arfCn", cellIdentityGsm.getArfcn());
                                            cell_identity.put("bsic", cellIdentityGsm.getBsic());
                                        }

                                        cell_identity.put("cid", cellIdentityGsm.getCid());
                                        cell_identity.put("lac", cellIdentityGsm.getLac());

                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                            // Below P the int mcc and mnc are converted to
                                            // strings, so the JSON holds strings on every release.
                                            // On P and above the string getters can return null,
                                            // and JSONObject.put with a null value removes the
                                            // key.
                                            cell_identity.put("mcc", String.valueOf(cellIdentityGsm.getMcc()));
                                            cell_identity.put("mnc", String.valueOf(cellIdentityGsm.getMnc()));
                                        }
                                        else {
                                            cell_identity.put("mcc", cellIdentityGsm.getMccString());
                                            cell_identity.put("mnc", cellIdentityGsm.getMncString());
                                        }

                                        cell_identity.put("mobileNetworkOperator", cellIdentityGsm.getMobileNetworkOperator());
                                        cell_identity.put("psc", cellIdentityGsm.getPsc());

                                        CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();

                                        cell_signal_strength.put("asuLevel", cellSignalStrengthGsm.getAsuLevel());
                                        cell_signal_strength.put("dbm", cellSignalStrengthGsm.getDbm());
                                        cell_signal_strength.put("level", cellSignalStrengthGsm.getLevel());

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            cell_signal_strength.put("timingAdvance", cellSignalStrengthGsm.getTimingAdvance());
                                        }
                                    } else if (each_cell_info instanceof CellInfoLte) {
                                        CellInfoLte cellInfoLte = (CellInfoLte) each_cell_info;
                                        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();

                                        cell_identity.put("bandwidth", cellIdentityLte.getBandwidth());

                                        cell_identity.put("ci", cellIdentityLte.getCi());

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            cell_identity.put("earfcn", cellIdentityLte.getEarfcn());
                                        }
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                            cell_identity.put("mcc", String.valueOf(cellIdentityLte.getMcc()));
                                            cell_identity.put("mnc", String.valueOf(cellIdentityLte.getMnc()));
                                        }
                                        else {
                                            cell_identity.put("mcc", cellIdentityLte.getMccString());
                                            cell_identity.put("mnc", cellIdentityLte.getMncString());
                                        }

                                        cell_identity.put("mobileNetworkOperator", cellIdentityLte.getMobileNetworkOperator());
                                        cell_identity.put("pci", cellIdentityLte.getPci());
                                        cell_identity.put("tac", cellIdentityLte.getTac());

                                        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();

                                        cell_signal_strength.put("asuLevel", cellSignalStrengthLte.getAsuLevel());
                                        cell_signal_strength.put("dbm", cellSignalStrengthLte.getDbm());
                                        cell_signal_strength.put("level", cellSignalStrengthLte.getLevel());

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            cell_signal_strength.put("cqi", cellSignalStrengthLte.getCqi());
                                            cell_signal_strength.put("rsrp", cellSignalStrengthLte.getRsrp());
                                            cell_signal_strength.put("rsrq", cellSignalStrengthLte.getRsrq());
                                            cell_signal_strength.put("rssnr", cellSignalStrengthLte.getRssnr());
                                        }
                                        cell_signal_strength.put("timingAdvance", cellSignalStrengthLte.getTimingAdvance());
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        if (each_cell_info instanceof CellInfoWcdma) {
                                            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) each_cell_info;
                                            CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();

                                            cell_identity.put("cid", cellIdentityWcdma.getCid());
                                            cell_identity.put("lac", cellIdentityWcdma.getLac());

                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                cell_identity.put("mcc", String.valueOf(cellIdentityWcdma.getMcc()));
                                                cell_identity.put("mnc", String.valueOf(cellIdentityWcdma.getMnc()));
                                            }
                                            else {
                                                cell_identity.put("mcc", cellIdentityWcdma.getMccString());
                                                cell_identity.put("mnc", cellIdentityWcdma.getMncString());
                                            }

                                            cell_identity.put("mobileNetworkOperator", cellIdentityWcdma.getMobileNetworkOperator());
                                            cell_identity.put("psc", cellIdentityWcdma.getPsc());

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                cell_identity.put("uarfcn", cellIdentityWcdma.getUarfcn());
                                            }

                                            CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();

                                            cell_signal_strength.put("asuLevel", cellSignalStrengthWcdma.getAsuLevel());
                                            cell_signal_strength.put("dbm", cellSignalStrengthWcdma.getDbm());
                                            cell_signal_strength.put("level", cellSignalStrengthWcdma.getLevel());
                                        }
                                    }
                                    cell_info_object.put("cellIdentity", cell_identity);
                                    cell_info_object.put("cellSignalStrength", cell_signal_strength);

                                    cell_array_object.put(cell_info_object);
                                }

                                if (jni != null && cell_array_object.length() > 0)
                                    jni.recordCellInfo(cell_array_object.toString());

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }, 0, cellInfoCheckRate);

            }
        }
        else if (!cellInfoEnabled && cellInfoListener != null) {
            Binder.clearCallingIdentity();
            // Stops the listener callbacks, cancels the timer and clears both fields, so a later
            // enable builds fresh ones.
            telephonyManager.listen(cellInfoListener,PhoneStateListener.LISTEN_NONE);
            if (telephonyTimer != null)
                telephonyTimer.cancel();
            telephonyTimer = null;
            cellInfoListener = null;
        }
    }

    // Cancels polling and silences the listener; stop uses it. Unlike setCellInfoEnabled(false),
    // it leaves cellInfoEnabled and the fields as they are.
    public void unregisterCell() {
        if (telephonyTimer != null) {
            telephonyTimer.cancel();
        }

        if (telephonyManager != null && cellInfoListener != null)
            telephonyManager.listen(cellInfoListener,PhoneStateListener.LISTEN_NONE);
    }

    // Cancels the flush timer, which would otherwise start the scan again on its tenth tick, and
    // stops the current LE scan when a scanner has been obtained; stop calls it.
    public void unregisterBluetooth() {
        if (bleTimer != null)
            bleTimer.cancel();
        if (mBluetoothScanner != null)
            mBluetoothScanner.stopScan(scanCallback);
    }

    // Disables and re-enables scanning so the flush timer is rebuilt with the new period. It also
    // turns scanning on if it was off.
    public void setBluetoothInfoCheckRate(int minMillisecondsPerCheck) {
        bluetoothInfoCheckRate = minMillisecondsPerCheck;
        setBluetoothInfoEnabled(false);
        setBluetoothInfoEnabled(true);
    }

    public void setBluetoothInfoEnabled(boolean enabled) {
        bluetoothInfoEnabled = enabled;
        configureBluetoothInfo();
    }

    /**
     * Starts or stops periodic Bluetooth LE scanning.
     *
     * Permissions:
     * BLUETOOTH
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void configureBluetoothInfo() {
        // 1. check Android SDK version.
        // 2. check permissions
        // 3. check if we have already configured this.
        // 4. check if the device has Bluetooth
        // 5. Get BluetoothAdapter and check if enabled

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Both directions depend on the BLUETOOTH permission: the disable branch sits inside
            // this check as well, so without the permission nothing changes and a message is
            // logged.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED)
            {
                // When the device has no adapter, this returns before scanCallback is set, so a
                // later call tries again.
                if (bluetoothInfoEnabled && scanCallback == null) {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter == null) {
                        Log.v("MotionDnaApplication", "BLUETOOTH IS NOT SUPPORTED ON THIS DEVICE");
                        return;
                    }
                    else {
                        Log.v("MotionDnaApplication", "BLUETOOTH IS AVAILABLE");
                    }

                    mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();

                    // With the 1000 ms report delay, results arrive in batches here. Each result
                    // is forwarded with its timestamp in nanoseconds, device address and RSSI.
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                            super.onBatchScanResults(results);

                            for (android.bluetooth.le.ScanResult result: results) {
                                jni.recordBluetoothInfo(result.getTimestampNanos(), result.getDevice().getAddress(), result.getRssi());
                            }
                        }
                    };

                    // When the adapter is off, scanCallback is still set, but no scan or timer
                    // starts.
                    if (mBluetoothAdapter.isEnabled()) {
                        Log.v("MotionDnaApplication", "BLUETOOTH IS ENABLED");

                        if (mBluetoothScanner != null) {
                            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000).build();
                            mBluetoothScanner.startScan(null, scanSettings, scanCallback);
                            // The timer task runs with a fixed delay of bluetoothInfoCheckRate ms,
                            // starting at once, and forces batched results out with
                            // flushPendingScanResults. Every tenth tick while the adapter is on,
                            // it stops and restarts the scan; with the default 1000 ms that is
                            // about every 10 seconds.
                            bleTimer = new Timer();
                            bleTimer.schedule(new TimerTask() {
                                int bleScanCount = 0;
                                @Override
                                public void run() {
                                    if (mBluetoothAdapter.isEnabled()) {
                                        ++bleScanCount;
                                        // restart the scan every tenth tick
                                        if (bleScanCount%10 == 0){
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

                    }
                    else {
                        Log.v("MotionDnaApplication", "BLUETOOTH IS TURNED OFF");
                    }
                }
                else if (!bluetoothInfoEnabled && scanCallback != null) {
                    // Disabling cancels the flush timer before stopping the scan, then clears
                    // scanCallback so a later enable starts over.
                    if (bleTimer != null) {
                        bleTimer.cancel();
                        bleTimer = null;
                    }
                    if (mBluetoothScanner != null)
                        mBluetoothScanner.stopScan(scanCallback);
                    scanCallback = null;
                }
            }
            else {
                Log.v("MotionDnaApplication", "YOU DO NOT HAVE BLUETOOTH PERMISSIONS ENABLED");
            }
        }
    }

    // Messages are dropped silently when jni is null.
    public void log(String message) {
        if (jni != null)
            jni.log(message);
    }

    // Feeds externally sampled accelerometer, gyroscope and magnetometer values with a timestamp.
    // Samples are dropped silently when jni is null.
    public void inputMotion(double xAcc, double yAcc, double zAcc, double xGyro, double yGyro, double zGyro, double xMag, double yMag, double zMag, double timestamp)
    {
        if (jni != null)
            jni.inputMotion(xAcc, yAcc, zAcc, xGyro, yGyro, zGyro, xMag, yMag, zMag, timestamp);
    }

    // Without magnetometer data it forwards zeros in the three magnetometer positions, with the
    // timestamp last.
    public void inputMotion(double xAcc, double yAcc, double zAcc, double xGyro, double yGyro, double zGyro, double timestamp)
    {
        if (jni != null)
            jni.inputMotion(xAcc, yAcc, zAcc, xGyro, yGyro, zGyro, 0, 0, 0, timestamp);
    }

    // Starts or stops the service only on an actual change, so repeated calls with the same value
    // do nothing.
    public void setForegroundServiceEnabled(boolean enabled) {
        if (foregroundServiceEnabled != enabled) {
            foregroundServiceEnabled = enabled;
            configureForegroundService();
        }
    }

    // Only stores the text and icon. A running service is not updated; the values are used the
    // next time the service is started.
    public void setForegroundServiceNotification(String title, String subtitle, @DrawableRes int icon) {
        foregroundServiceTitle = title;
        foregroundServiceSubtitle = subtitle;
        foregroundServiceIcon = icon;
    }

    public void setForegroundServiceNotification(String title, String subtitle) {
        setForegroundServiceNotification(title, subtitle, android.R.drawable.ic_dialog_info); // default system drawable
    }

    // Sets fixed default notification text and the default icon, then starts the service.
    public void startForegroundService() {
        setForegroundServiceNotification("Example Navigation", "MotionDna is Running");
        setForegroundServiceEnabled(true);
    }

    public void startForegroundService(String title, String subtitle, @DrawableRes int icon) {
        setForegroundServiceNotification(title, subtitle, icon);
        setForegroundServiceEnabled(true);
    }

    public void startForegroundService(String title, String subtitle) {
        setForegroundServiceNotification(title, subtitle, android.R.drawable.ic_dialog_info); // default system drawable
        setForegroundServiceEnabled(true);
    }

    Intent motionDnaServiceIntent;
    // Starts the service with TITLE, SUBTITLE and ICON extras built from the stored fields.
    // Stopping reuses the intent from the last start and does nothing when none was ever built.
    void configureForegroundService() {

        if (foregroundServiceEnabled) {
            motionDnaServiceIntent = new Intent(getApplicationContext(), MotionDnaForegroundService.class);
            motionDnaServiceIntent.putExtra("TITLE", foregroundServiceTitle);
            motionDnaServiceIntent.putExtra("SUBTITLE", foregroundServiceSubtitle);
            motionDnaServiceIntent.putExtra("ICON", foregroundServiceIcon);

            this.getApplicationContext().startService(motionDnaServiceIntent);
        }

        else {
            if (motionDnaServiceIntent != null) {
                this.getApplicationContext().stopService(motionDnaServiceIntent);
            }
        }
    }
}
