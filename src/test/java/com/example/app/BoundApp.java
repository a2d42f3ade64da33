package com.example.app;

import android.os.IBinder;

import com.torbenix.motiondnaapi.MotionDnaApplicationService;

/**
 * An app's own class outside the library's package, reaching the bound service as
 * MotionDnaApplicationService.onBind tells clients to.
 */
public class BoundApp {
    public static MotionDnaApplicationService serviceOf(IBinder binder) {
        return ((MotionDnaApplicationService.MotionDnaApplicationServiceBinder) binder).getService();
    }
}
