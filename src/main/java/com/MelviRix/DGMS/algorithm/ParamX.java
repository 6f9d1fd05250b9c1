/*
 * Tuning constants for BloodGlucoseAlgorithm; they are public fields, set here to defaults and
 * mutable afterwards.
 */
package com.MelviRix.DGMS.algorithm;

import java.io.Serializable;

public class ParamX implements Serializable {

    public double tempCoefficient;
    public double referenceTemperature;
    public double maxStep;
    public double smoothingFactor;
    public double offset;
    public int windowSize;
    public int warmupCount;
    public double decayRate;
    public double blendWeight;

    public ParamX() {
        this.tempCoefficient = 0.02;
        this.referenceTemperature = 32;
        this.maxStep = 10.0;
        this.smoothingFactor = 0.30;
        this.offset = 0.0;
        // warmupCount minus windowSize, 20 by default, is how many readings are stored before
        // currents start being summed.
        this.windowSize = 40;
        this.warmupCount = 60;
        this.decayRate = 0.004;
        this.blendWeight = 0.8;
    }
}
