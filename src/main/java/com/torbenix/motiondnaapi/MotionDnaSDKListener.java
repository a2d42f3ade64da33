package com.torbenix.motiondnaapi;

/**
 * This interface is implemented by classes that wish to get the data from the SDK.
 */
public interface MotionDnaSDKListener {
    /**
     * This function is called when a new MotionDna has been created.
     */
    void receiveMotionDna(MotionDna _motionDna);

    /**
     * This function is called when a new SDK Status has been created.
     *
     * @param _info additional data to clarify the status
     */
    void reportStatus(MotionDnaSDK.Status _status, String _info);
}
