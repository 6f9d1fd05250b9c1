/*
 * Extends a reading with per-stage results and a calibration ratio, which the next calculation
 * reads from the previous record.
 */
package com.MelviRix.DGMS.algorithm;

import java.util.Date;

final class CalcRecord extends BloodGlucoseAlgorithmData {

    private BloodGlucoseAlgorithm outerThis;
    // intermediate results of the calculation stages
    public Double[] values;
    /**
     * Ratio dividing the corrected value; null until a reference has matched.
     */
    public Double ratio;

    public CalcRecord(BloodGlucoseAlgorithm outerThis, Date dateTime, double current, double temperature) {
        super(dateTime, current, temperature);
        // Slots 0 to 5 hold raw current, compensated, step-limited, smoothed, a copy of smoothed,
        // and baseline-corrected values.
        this.values = new Double[6];
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = null;
        }
        this.ratio = null;
    }
}
