/*
 * Abstract base class whose constructor takes the application and context and stores neither.
 */
package com.torbenix.motiondnaapi;

import android.content.Context;

public abstract class MotionDnaJNI_ext {
    public MotionDnaJNI_ext(MotionDnaApplication motionDnaApplication, Context applicationContext) {}
}
