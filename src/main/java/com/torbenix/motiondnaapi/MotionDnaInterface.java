package com.torbenix.motiondnaapi;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Map;

/**
 * Implemented by the app (or by MotionDnaApplicationService when it runs headless) to receive
 * the engine's results, other devices' data and errors, and to lend MotionDnaApplication its
 * context and package manager.
 */
public interface MotionDnaInterface {
    // Called on the main thread with each new estimate of this device.
    void receiveMotionDna(MotionDna motionDna);

    // Called with the estimate of another device that shares the same room.
    void receiveNetworkData(MotionDna motionDna);

    // Called with room data: RAW_NETWORK_DATA carries "ID" and "payload", ROOM_CAPACITY_STATUS
    // one count per room name, and the two capacity codes a null payload.
    void receiveNetworkData(MotionDna.NetworkCode opcode, Map<String, ?> payload);

    void reportError(MotionDna.ErrorCode errorCode, String errorDescription);

    Context getAppContext();

    PackageManager getPkgManager();
}
