package com.torbenix.motiondnaapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionDnaApplicationTest {

    @Test
    public void runMotionDnaIsRefusedByTheEngineLicenceCheck() {
        RecordingCallback callback = new RecordingCallback();
        MotionDnaApplication app = new MotionDnaApplication(callback);
        assertNull(app.getDeviceID());

        app.runMotionDna("any-key");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MotionDna.ErrorCode.ERROR_AUTHENTICATION_FAILED, callback.errors.get(0));
        assertEquals(Utilities.getDeviceID(callback.getAppContext()), app.getDeviceID());
    }
}
