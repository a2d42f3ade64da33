/*
 * Stand-in for libmotionDNAApi, the native positioning engine behind MotionDnaJNI, which is not
 * part of this project. It lets the Java side load and run: every native method of MotionDnaJNI
 * is here, prints one line on stderr with its name and arguments, and estimates nothing. Its
 * licence check always refuses: each start reports back through reportError(1, reason). It
 * keeps only the device ID that the last start was given, for nativeGetDeviceID.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_torbenix_motiondnaapi_MotionDnaJNI_##name

static char *device_id = NULL;

static void print_string(JNIEnv *env, jstring value)
{
    if (value == NULL) {
        fputs("null", stderr);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    fprintf(stderr, "\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* Prints "motionDNAApi: name(a, b, ...)"; each letter of types gives the next argument's kind:
 * s string, d double, i int, z boolean, j long, c char. */
static void trace(JNIEnv *env, const char *name, const char *types, ...)
{
    va_list args;
    va_start(args, types);
    fprintf(stderr, "motionDNAApi: %s(", name);
    for (const char *type = types; *type; type++) {
        if (type != types)
            fputs(", ", stderr);
        switch (*type) {
            case 's': print_string(env, va_arg(args, jstring)); break;
            case 'd': fprintf(stderr, "%g", va_arg(args, double)); break;
            case 'i': fprintf(stderr, "%d", va_arg(args, int)); break;
            case 'z': fputs(va_arg(args, int) ? "true" : "false", stderr); break;
            case 'j': fprintf(stderr, "%lld", (long long) va_arg(args, jlong)); break;
            case 'c': fprintf(stderr, "%d", va_arg(args, int)); break;
        }
    }
    fputs(")\n", stderr);
    fflush(stderr);
    va_end(args);
}

/* The licence check: keeps the device ID, then asks the licence server, whose stand-in refuses
 * every key, and reports that as error 1 to the calling MotionDnaJNI. */
static void start(JNIEnv *env, jobject self, const char *name, jstring key, jstring deviceID)
{
    trace(env, name, "ss", key, deviceID);
    free(device_id);
    device_id = NULL;
    if (deviceID != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, deviceID, NULL);
        device_id = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, deviceID, chars);
    }
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID reportError = (*env)->GetMethodID(env, cls, "reportError", "(ILjava/lang/String;)V");
    jstring reason = (*env)->NewStringUTF(env, "Licence refused: the licence server stand-in accepts no key");
    (*env)->CallVoidMethod(env, self, reportError, 1, reason);
}

JNIEXPORT void FN(startMotionDna)(JNIEnv *env, jobject self, jstring key, jstring deviceID)
{
    start(env, self, "startMotionDna", key, deviceID);
}

JNIEXPORT void FN(startManualMotionDna)(JNIEnv *env, jobject self, jstring key, jstring deviceID)
{
    start(env, self, "startManualMotionDna", key, deviceID);
}

JNIEXPORT jstring FN(nativeGetDeviceID)(JNIEnv *env, jobject self)
{
    trace(env, "nativeGetDeviceID", "");
    return device_id == NULL ? NULL : (*env)->NewStringUTF(env, device_id);
}

/* The engine asks the Java side for the model. */
JNIEXPORT jstring FN(getDeviceModel)(JNIEnv *env, jobject self)
{
    trace(env, "getDeviceModel", "");
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID model = (*env)->GetMethodID(env, cls, "nativeGetDeviceModel", "()Ljava/lang/String;");
    return (*env)->CallObjectMethod(env, self, model);
}

JNIEXPORT jstring FN(checkSDKVersion)(JNIEnv *env, jclass cls)
{
    trace(env, "checkSDKVersion", "");
    return (*env)->NewStringUTF(env, "motionDNAApi stand-in 0.1");
}

/* Queries answered as by an engine that has estimated nothing. */
JNIEXPORT jboolean FN(setStartLocationLatLonDeg)(JNIEnv *env, jobject self, jdouble lat, jdouble lon, jdouble heading, jboolean hasHeading, jboolean onAndroid)
{
    trace(env, "setStartLocationLatLonDeg", "dddzz", lat, lon, heading, hasHeading, onAndroid);
    return JNI_FALSE;
}

JNIEXPORT jint FN(getVerticalMotion)(JNIEnv *env, jobject self)
{
    trace(env, "getVerticalMotion", "");
    return 0;
}

JNIEXPORT jboolean FN(isMapAvailable)(JNIEnv *env, jobject self)
{
    trace(env, "isMapAvailable", "");
    return JNI_FALSE;
}

JNIEXPORT jdouble FN(getLastTimestamp)(JNIEnv *env, jobject self)
{
    trace(env, "getLastTimestamp", "");
    return 0;
}

/* Inputs that are only traced. */
#define VOID0(name) JNIEXPORT void FN(name)(JNIEnv *env, jobject self) { trace(env, #name, ""); }
#define VOID_D(name) JNIEXPORT void FN(name)(JNIEnv *env, jobject self, jdouble a) { trace(env, #name, "d", a); }
#define VOID_DD(name) JNIEXPORT void FN(name)(JNIEnv *env, jobject self, jdouble a, jdouble b) { trace(env, #name, "dd", a, b); }
#define VOID_I(name) JNIEXPORT void FN(name)(JNIEnv *env, jobject self, jint a) { trace(env, #name, "i", a); }
#define VOID_Z(name) JNIEXPORT void FN(name)(JNIEnv *env, jobject self, jboolean a) { trace(env, #name, "z", a); }
#define VOID_S(name) JNIEXPORT void FN(name)(JNIEnv *env, jobject self, jstring a) { trace(env, #name, "s", a); }

VOID_D(setHeightInMeters)
VOID_I(setFloorNumber)
VOID0(pause)
VOID0(stop)
VOID0(resume)
VOID0(startCalibration)
VOID_D(setUpdateRateInMs)
VOID_D(setNetworkUpdateRateInMs)
VOID_S(sendWifiScanResults)
VOID_S(sendGnssResults)
VOID_S(sendGnssChangedStatus)
VOID_S(recordCellInfo)
VOID_S(log)
VOID_Z(setMapCorrectionEnabled)
VOID_Z(setGreetingEnabled)
VOID_Z(setVehicleModeEnabled)
VOID_Z(setBinaryFileLoggingEnabled)
VOID_Z(setBackpropagationEnabled)
VOID_Z(setCorrectionBackpropagationEnabled)
VOID_Z(setCarModeEnabled)
VOID_D(setAverageFloorHeight)
VOID_S(writeHeaderAttributes)
VOID_I(setBackpropagationBufferSize)
VOID_S(setMotionOverrideString)
VOID_I(nativeSetPowerMode)
VOID_I(setLocationInitializationType)
VOID_D(setHeading)
VOID0(startUDP)
VOID_S(startUDPRoom)
VOID0(stopUDP)
VOID_S(setUDPRoom)
VOID_S(sendUDPPacket)
VOID_DD(setCartesianOffsetInMeters)
VOID_DD(setCartesianPositionXY)
VOID_D(setLocalHeadingOffsetInDegrees)
VOID_D(setLocalHeading)
VOID_Z(setARModeEnabled)
VOID0(resetLocalHeading)
VOID0(resetLocalEstimation)
VOID_I(setEstimationMode)
VOID_I(setGroundTruthPointWithIdentifier)

JNIEXPORT void FN(logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity)(JNIEnv *env, jobject self,
        jdouble a, jdouble b, jdouble c, jdouble d, jdouble e, jdouble f, jdouble g, jdouble h, jdouble i, jdouble j, jboolean onHand, jchar type)
{
    trace(env, "logGpsPositionAndMagnetometerHeadingWithHorizontalAccuracyInMetersAltitudeAndVelocity", "ddddddddddzc",
          a, b, c, d, e, f, g, h, i, j, onHand, type);
}

JNIEXPORT void FN(recordGpsStatus)(JNIEnv *env, jobject self, jobject satellites)
{
    jint count = 0;
    if (satellites != NULL) {
        jmethodID size = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, satellites), "size", "()I");
        count = (*env)->CallIntMethod(env, satellites, size);
    }
    trace(env, "recordGpsStatus", "i", count);
}

JNIEXPORT void FN(recordNMEAMessage)(JNIEnv *env, jobject self, jlong timestamp, jstring nmea)
{
    trace(env, "recordNMEAMessage", "js", timestamp, nmea);
}

JNIEXPORT void FN(recordBluetoothInfo)(JNIEnv *env, jobject self, jlong timestamp, jstring address, jint rssi)
{
    trace(env, "recordBluetoothInfo", "jsi", timestamp, address, rssi);
}

JNIEXPORT void FN(updateMag)(JNIEnv *env, jobject self, jdouble a, jdouble b, jdouble c, jdouble d, jdouble e)
{
    trace(env, "updateMag", "ddddd", a, b, c, d, e);
}

JNIEXPORT void FN(addFloorNumberAndHeight)(JNIEnv *env, jobject self, jint floor, jdouble height)
{
    trace(env, "addFloorNumberAndHeight", "id", floor, height);
}

JNIEXPORT void FN(startUDPHostAndPort)(JNIEnv *env, jobject self, jstring host, jstring port)
{
    trace(env, "startUDPHostAndPort", "ss", host, port);
}

JNIEXPORT void FN(startUDPRoomAtHostAndPort)(JNIEnv *env, jobject self, jstring room, jstring host, jstring port)
{
    trace(env, "startUDPRoomAtHostAndPort", "sss", room, host, port);
}

JNIEXPORT void FN(sendUDPQueryRooms)(JNIEnv *env, jobject self, jobjectArray rooms)
{
    jsize count = rooms == NULL ? 0 : (*env)->GetArrayLength(env, rooms);
    trace(env, "sendUDPQueryRooms", "i", count);
    for (jsize i = 0; i < count; i++) {
        jstring room = (*env)->GetObjectArrayElement(env, rooms, i);
        trace(env, "sendUDPQueryRooms room", "s", room);
        (*env)->DeleteLocalRef(env, room);
    }
}

JNIEXPORT void FN(setGroundTruthPointWithIdentifierLabelAndCategory)(JNIEnv *env, jobject self, jint id, jstring label, jstring category)
{
    trace(env, "setGroundTruthPointWithIdentifierLabelAndCategory", "iss", id, label, category);
}

JNIEXPORT void FN(setGroundTruthPointWithIdentifierLabelCategoryAndLocation)(JNIEnv *env, jobject self, jint id, jstring label, jstring category,
        jdouble a, jdouble b, jdouble c, jdouble d)
{
    trace(env, "setGroundTruthPointWithIdentifierLabelCategoryAndLocation", "issdddd", id, label, category, a, b, c, d);
}

JNIEXPORT void FN(inputGlobalCoordinates)(JNIEnv *env, jobject self, jdouble a, jdouble b, jdouble c, jdouble d)
{
    trace(env, "inputGlobalCoordinates", "dddd", a, b, c, d);
}

JNIEXPORT void FN(inputMotion)(JNIEnv *env, jobject self, jdouble a, jdouble b, jdouble c, jdouble d, jdouble e,
        jdouble f, jdouble g, jdouble h, jdouble i, jdouble j)
{
    trace(env, "inputMotion", "dddddddddd", a, b, c, d, e, f, g, h, i, j);
}
