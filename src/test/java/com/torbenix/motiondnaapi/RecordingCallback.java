/*
 * Stands in for the app in tests by recording every callback it receives into public lists, in
 * arrival order. Each two-argument callback adds to two lists at once, so entries at the same
 * index in paired lists come from the same call. The context comes from Robolectric's test
 * application, and the package manager is taken from that context.
 */
package com.torbenix.motiondnaapi;

import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's side in the tests: a MotionDnaInterface that lends the test application's context and
 * keeps everything that reaches it.
 */
class RecordingCallback implements MotionDnaInterface {
    final List<MotionDna> results = new ArrayList<>();
    final List<MotionDna> networkResults = new ArrayList<>();
    final List<MotionDna.NetworkCode> networkCodes = new ArrayList<>();
    final List<Map<String, ?>> networkPayloads = new ArrayList<>();
    final List<MotionDna.ErrorCode> errors = new ArrayList<>();
    final List<String> errorDescriptions = new ArrayList<>();

    @Override
    public void receiveMotionDna(MotionDna motionDna) {
        results.add(motionDna);
    }

    @Override
    public void receiveNetworkData(MotionDna motionDna) {
        networkResults.add(motionDna);
    }

    @Override
    public void receiveNetworkData(MotionDna.NetworkCode opcode, Map<String, ?> payload) {
        // The code and the payload are appended together, so networkCodes.get(i) and
        // networkPayloads.get(i) always belong to the same delivery.
        networkCodes.add(opcode);
        networkPayloads.add(payload);
    }

    @Override
    public void reportError(MotionDna.ErrorCode errorCode, String errorDescription) {
        // The errors and errorDescriptions lists grow in step, like the network pair, so an index
        // into one matches the other.
        errors.add(errorCode);
        errorDescriptions.add(errorDescription);
    }

    @Override
    public Context getAppContext() {
        // Robolectric's application serves as the context, so anything the library reads through
        // it comes from the test environment rather than a device.
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public PackageManager getPkgManager() {
        return getAppContext().getPackageManager();
    }
}
