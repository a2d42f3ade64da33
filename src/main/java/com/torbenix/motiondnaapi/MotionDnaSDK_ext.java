/*
 * Abstract broadcast receiver with a public JNI field; the constructor accepts a listener but
 * stores nothing.
 */
package com.torbenix.motiondnaapi;

import android.content.BroadcastReceiver;

public abstract class MotionDnaSDK_ext extends BroadcastReceiver {
  public MotionDnaJNI jni;

  public MotionDnaSDK_ext(MotionDnaSDKListener _listener) {
  }
}
