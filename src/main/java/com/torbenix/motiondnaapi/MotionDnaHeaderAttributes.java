package com.torbenix.motiondnaapi;

/**
 * Describes a recording for the header of the engine's log: who walked it and how well it went.
 * MotionDnaJNI.configureHeaderAttributes writes it as one JSON object, with gender and quality as
 * the ordinals of their enums, so a FEMALE walker with a GOOD recording is sent as 2 and 1.
 */
public class MotionDnaHeaderAttributes {
    public enum Gender {
        UNSPECIFIED,
        MALE,
        FEMALE
    }

    public enum Quality {
        UNSPECIFIED,
        GOOD,
        POOR
    }

    public Gender gender = Gender.UNSPECIFIED;
    public Quality quality = Quality.UNSPECIFIED;
    public int age;
    public double distance; // meters walked
    public double height; // meters
    public double weight; // kilograms
    public String note;
}
