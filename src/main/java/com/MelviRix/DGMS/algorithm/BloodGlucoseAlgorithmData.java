/*
 * Holds one timestamped sample: a sensor reading with current and temperature, or a reference
 * glucose value, depending on which constructor builds it.
 */
package com.MelviRix.DGMS.algorithm;

import java.io.Serializable;
import java.util.Date;

public class BloodGlucoseAlgorithmData implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Temperature given to reference records, which carry no measured one; it equals ParamX's
     * default referenceTemperature.
     */
    private static double defaultTemperature = 32;
    private Date dateTime;
    private double current;
    private double temperature;
    private double bloodGlucose;

    /**
     * Reading constructor; glucose stays 0.0 until an estimate is set on it.
     */
    public BloodGlucoseAlgorithmData(Date dateTime, double current, double temperature) {
        this.dateTime = dateTime;
        this.current = current;
        this.bloodGlucose = 0.0;
        this.temperature = temperature;
    }

    /**
     * Reference constructor; current is 0.0 and temperature takes defaultTemperature.
     */
    public BloodGlucoseAlgorithmData(Date dateTime, double bloodGlucose) {
        this.dateTime = dateTime;
        this.bloodGlucose = bloodGlucose;
        this.current = 0.0;
        this.temperature = BloodGlucoseAlgorithmData.defaultTemperature;
    }

    public Date getDateTime() {
        return this.dateTime;
    }

    public void setDateTime(Date dt) {
        this.dateTime = dt;
    }

    public double getCurrent() {
        return this.current;
    }

    public void setCurrent(double cur) {
        this.current = cur;
    }

    public double getTemperature() {
        return this.temperature;
    }

    public void setTemperature(double temp) {
        this.temperature = temp;
    }

    public double getBloodGlucose() {
        return this.bloodGlucose;
    }

    public void setBloodGlucose(double bg) {
        this.bloodGlucose = bg;
    }
}
