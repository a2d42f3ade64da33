package com.torbenix.motiondnaapi;

/**
 * One estimate of the engine, as MotionDnaJNI decodes it from the engine's JSON and hands it to
 * every MotionDnaInterface callback. Each nested holder is created with its object, so a decode
 * that stops at a missing key still leaves every holder in place: a result without "quaternion",
 * for example, arrives with quaternion_ at zeros rather than null.
 */
public class MotionDna {

    public enum CalibrationStatus {
        NONE,
        CALIBRATING,
        DONE
    }

    public enum ErrorCode {
        ERROR_AUTHENTICATION_FAILED,
        ERROR_SENSOR_MISSING,
        ERROR_SDK_EXPIRED,
        ERROR_WRONG_FLOOR_INPUT,
        ERROR_PERMISSIONS,
        ERROR_SENSOR_TIMING
    }

    public enum EstimationMode {
        GLOBAL,
        LOCAL
    }

    // EXTERNAL_UNDEFINED is the state before any request, so the first request always registers.
    public enum ExternalPositioningState {
        OFF,
        HIGH_ACCURACY,
        LOW_ACCURACY,
        EXTERNAL_UNDEFINED
    }

    public enum LocationStatus {
        UNINITIALIZED,
        TORBENIX_INITIALIZING,
        TORBENIX_INITIALIZED
    }

    public enum MotionType {
        STATIONARY,
        FIDGETING,
        FORWARD
    }

    public enum NetworkCode {
        RAW_NETWORK_DATA,
        ROOM_CAPACITY_STATUS,
        EXCEEDED_ROOM_CONNECTION_CAPACITY,
        EXCEEDED_SERVER_ROOM_CAPACITY
    }

    // Declared from the lowest consumption up; the engine's own numbers are set in
    // MotionDnaJNI.setPowerMode and do not follow this order.
    public enum PowerConsumptionMode {
        SUPER_LOW_CONSUMPTION,
        LOW_CONSUMPTION,
        MEDIUM_CONSUMPTION,
        PERFORMANCE
    }

    public enum VerticalMotionStatus {
        VERTICAL_STATUS_LEVEL_GROUND,
        VERTICAL_STATUS_ESCALATOR_UP,
        VERTICAL_STATUS_ESCALATOR_DOWN,
        VERTICAL_STATUS_ELEVATOR_UP,
        VERTICAL_STATUS_ELEVATOR_DOWN,
        VERTICAL_STATUS_STAIRS_UP,
        VERTICAL_STATUS_STAIRS_DOWN
    }

    // Cartesian coordinates in meters from the local origin; uncertainty uses x and y only.
    public static class XYZ {
        public double x;
        public double y;
        public double z;
    }

    public static class GlobalLocation {
        public double latitude;
        public double longitude;
        public double altitude;
        public double accuracyInMeters;
    }

    public static class Location {
        public XYZ localLocation = new XYZ();
        public GlobalLocation globalLocation = new GlobalLocation();
        public XYZ uncertainty = new XYZ();
        public double heading;
        public double localHeading;
        public double magneticHeading;
        public double absoluteAltitude;
        public double absoluteAltitudeUncertainty;
        public int floor;
        public LocationStatus locationStatus;
        public VerticalMotionStatus verticalMotionStatus;
    }

    // The last fix of the platform's GPS as the engine saw it, with its bearing as heading.
    public static class GPSLocation {
        public GlobalLocation globalLocation = new GlobalLocation();
        public double heading;
    }

    public static class Attitude {
        public double roll;
        public double pitch;
        public double yaw;
    }

    public static class Quaternion {
        public double w;
        public double x;
        public double y;
        public double z;
    }

    public static class Motion {
        public MotionType motionType;
        public double stepFrequency;
    }

    // Shares of the recent time spent in each state, as the engine reports them.
    public static class MotionStatistics {
        public double dwelling;
        public double stationary;
        public double walking;
    }

    public Location location_ = new Location();
    public GPSLocation gpsLocation_ = new GPSLocation();
    public Attitude attitude_ = new Attitude();
    public Quaternion quaternion_ = new Quaternion();
    public Motion motion_ = new Motion();
    public MotionStatistics motionStatistics_ = new MotionStatistics();
    public String motionName_;
    public String ID_;
    public String deviceName_;
    public double timestamp_;
    public CalibrationStatus calibrationStatus_;
}
