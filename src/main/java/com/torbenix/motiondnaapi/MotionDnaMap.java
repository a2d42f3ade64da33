package com.torbenix.motiondnaapi;

/**
 * A map that the engine hands to MotionDnaJNI.receiveMap. This version reads nothing from it, so
 * it carries no data of its own.
 */
public class MotionDnaMap {
}
