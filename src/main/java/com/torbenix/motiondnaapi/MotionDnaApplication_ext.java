package com.torbenix.motiondnaapi;

import android.content.BroadcastReceiver;

/**
 * Base of MotionDnaApplication, which MotionDnaJNI registers for battery broadcasts; subclasses
 * must implement onReceive, inherited from BroadcastReceiver. It holds the bridge to the engine.
 */
public abstract class MotionDnaApplication_ext extends BroadcastReceiver {
    public MotionDnaJNI jni;

    public MotionDnaApplication_ext(MotionDnaInterface _callback) {
    }
}
