/*
 * Turns a stream of sensor currents and temperatures into blood glucose estimates, calibrated
 * against reference glucose readings added through addReference. Each calcBloodGlucose call wraps
 * its inputs in a CalcRecord. During warm-up it only stores the record and sums currents into
 * plValue. After that, each valid reading is temperature compensated, step limited, smoothed and
 * baseline corrected, then divided by a calibration ratio carried from record to record.
 * getInitAlgorithmData and initAlgorithm export and restore enough state to skip warm-up.
 */
package com.MelviRix.DGMS.algorithm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class BloodGlucoseAlgorithm implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Width, in whole minutes, of the window in which a reference may precede a reading and still
     * match it in findReference.
     */
    private static int matchWindowMinutes = 3;
    private static final double minCurrent = 0.0;
    private static final double maxCurrent = 10000.0;
    private static final double minTemperature = 5.0;
    private static final double maxTemperature = 45.0;
    private static final double maxGlucose = 59.9;
    /**
     * Every stored reading in arrival order, as CalcRecord objects; its size drives warm-up, the
     * baseline decay exponent and the previous-record lookups.
     */
    private ArrayList history;
    private boolean initialized;
    /**
     * Reference readings, kept sorted by time ascending, which findReference relies on.
     */
    private ArrayList references;
    private ParamX params;
    /**
     * Sum of the currents received while history size was between warmupCount minus windowSize and
     * warmupCount; with the defaults that is readings 21 to 60, 40 values.
     */
    private double plValue;

    public BloodGlucoseAlgorithm() {
        this.initialized = false;
        this.history = new ArrayList();
        this.references = new ArrayList();
        this.plValue = 0.0;
        this.params = new ParamX();
    }

    /**
     * Returns -1.0 in several cases: during warm-up, for a current outside 0 to 10000 or a
     * temperature outside 5 to 45, for a non-positive corrected value, and before any reference
     * has set a ratio. Out-of-range and non-positive readings are not stored, while warm-up and
     * uncalibrated readings are.
     */
    public Double calcBloodGlucose(double current, Date dateTime, double temperature) {
        CalcRecord calcRecord = new CalcRecord(this, dateTime, current, temperature);
        if (!this.initialized) {
            // With the defaults, the first 20 readings are only stored, and readings 21 to 60 are
            // also summed into plValue.
            if (this.history.size() >= this.params.warmupCount - this.params.windowSize) {
                if (this.history.size() < this.params.warmupCount) {
                    // accumulate the currents of the last warm-up window
                    this.plValue += current;
                } else {
                    // The previous record supplies the state for step limiting, smoothing and
                    // ratio; warm-up records keep all stage values null, so the first computed
                    // record starts fresh.
                    CalcRecord lastRecord = (CalcRecord) this.history.get(this.history.size() - 1);
                    calcRecord.values[0] = new Double(calcRecord.getCurrent());
                    if (calcRecord.values[0].doubleValue() >= BloodGlucoseAlgorithm.minCurrent
                            && calcRecord.values[0].doubleValue() <= BloodGlucoseAlgorithm.maxCurrent
                            && calcRecord.getTemperature() >= BloodGlucoseAlgorithm.minTemperature
                            && calcRecord.getTemperature() <= BloodGlucoseAlgorithm.maxTemperature) {
                        // Temperature compensation: current 100 at 37 degrees gives 100 * (1 +
                        // 0.02 * 5) = 110.
                        calcRecord.values[1] = new Double(calcRecord.values[0].doubleValue()
                                * (1.0 + this.params.tempCoefficient
                                        * (calcRecord.getTemperature() - this.params.referenceTemperature)));

                        // Limits the change from the previous limited value to maxStep: previous
                        // 50 and compensated 65 gives 60, while 55 passes unchanged.
                        if (lastRecord.values[2] != null) {
                            if (calcRecord.values[1].doubleValue() - lastRecord.values[2].doubleValue() < -this.params.maxStep) {
                                calcRecord.values[2] = new Double(
                                        lastRecord.values[2].doubleValue() - this.params.maxStep);
                            } else if (calcRecord.values[1].doubleValue() - lastRecord.values[2].doubleValue() < this.params.maxStep) {
                                calcRecord.values[2] = calcRecord.values[1];
                            } else {
                                calcRecord.values[2] = new Double(
                                        lastRecord.values[2].doubleValue() + this.params.maxStep);
                            }
                        } else {
                            calcRecord.values[2] = calcRecord.values[1];
                        }

                        // Exponential smoothing weighted toward the previous value: limited 60 and
                        // previous smoothed 50 gives 0.3 * 60 + 0.7 * 50 = 53.
                        if (lastRecord.values[3] != null) {
                            calcRecord.values[3] = new Double(this.params.smoothingFactor * calcRecord.values[2].doubleValue()
                                    + (1.0 - this.params.smoothingFactor) * lastRecord.values[3].doubleValue());
                        } else {
                            calcRecord.values[3] = calcRecord.values[2];
                        }

                        calcRecord.values[4] = new Double(
                                calcRecord.values[3].doubleValue());
                        // The baseline starts as plValue / (windowSize * 5), one fifth of the mean
                        // warm-up current, and shrinks as history grows. With plValue 4000 it is
                        // 20 at history size 60 and about 4000 / (200 * e^1.2) ≈ 6.0 at size 160.
                        calcRecord.values[5] = new Double(calcRecord.values[4].doubleValue()
                                - this.plValue / (this.params.windowSize * 5 * Math.exp(3.0 * this.params.decayRate
                                        * (this.history.size() - this.params.warmupCount))));

                        // A non-positive corrected value cannot give an estimate, so the reading
                        // is dropped without entering history.
                        if (calcRecord.values[5].doubleValue() <= 0.0) {
                            return new Double(-1.0);
                        }

                        // A reference matches every reading inside its window, so it is blended
                        // into the ratio again on each of them.
                        BloodGlucoseAlgorithmData referenceData = this.findReference(dateTime);
                        if (referenceData != null) {
                            // Blends the new ratio 0.8 to 0.2 with the previous one: new 2.0 and
                            // previous 1.5 gives 1.9. Without a reference, the previous ratio
                            // carries forward unchanged.
                            double calculatedRatio = calcRecord.values[5].doubleValue() / referenceData.getBloodGlucose();
                            if (lastRecord.ratio != null) {
                                calcRecord.ratio = new Double(this.params.blendWeight * calculatedRatio
                                        + (1.0 - this.params.blendWeight) * lastRecord.ratio.doubleValue());
                            } else {
                                calcRecord.ratio = new Double(calculatedRatio);
                            }
                        } else if (lastRecord.ratio != null) {
                            calcRecord.ratio = lastRecord.ratio;
                        }

                        // The ratio stays null until the first reference match, so control falls
                        // through to the end, where the record is stored and -1.0 returned.
                        if (calcRecord.ratio != null) {
                            // Corrected 100 with ratio 2.0 gives 50; a result of 70 would be
                            // clipped to maxGlucose.
                            double bloodGlucoseValue = calcRecord.values[5].doubleValue() / calcRecord.ratio.doubleValue();
                            if (bloodGlucoseValue < BloodGlucoseAlgorithm.maxGlucose) {
                                calcRecord.setBloodGlucose(bloodGlucoseValue);
                            } else {
                                calcRecord.setBloodGlucose(BloodGlucoseAlgorithm.maxGlucose);
                            }
                            this.history.add(calcRecord);
                            return new Double(calcRecord.getBloodGlucose());
                        }
                    } else {
                        return new Double(-1.0);
                    }
                }
            }
        } else {
            // Same pipeline as the warm-up branch, without the warm-up checks; it needs at least
            // one record in history.
            CalcRecord lastRecord = (CalcRecord) this.history.get(this.history.size() - 1);
            calcRecord.values[0] = new Double(calcRecord.getCurrent());
            if (calcRecord.values[0].doubleValue() >= BloodGlucoseAlgorithm.minCurrent
                    && calcRecord.values[0].doubleValue() <= BloodGlucoseAlgorithm.maxCurrent
                    && calcRecord.getTemperature() >= BloodGlucoseAlgorithm.minTemperature
                    && calcRecord.getTemperature() <= BloodGlucoseAlgorithm.maxTemperature) {
                calcRecord.values[1] = new Double(calcRecord.values[0].doubleValue()
                        * (1.0 + this.params.tempCoefficient
                                * (calcRecord.getTemperature() - this.params.referenceTemperature)));

                if (lastRecord.values[2] != null) {
                    if (calcRecord.values[1].doubleValue() - lastRecord.values[2].doubleValue() < -this.params.maxStep) {
                        calcRecord.values[2] = new Double(
                                lastRecord.values[2].doubleValue() - this.params.maxStep);
                    } else if (calcRecord.values[1].doubleValue() - lastRecord.values[2].doubleValue() < this.params.maxStep) {
                        calcRecord.values[2] = calcRecord.values[1];
                    } else {
                        calcRecord.values[2] = new Double(
                                lastRecord.values[2].doubleValue() + this.params.maxStep);
                    }
                } else {
                    calcRecord.values[2] = calcRecord.values[1];
                }

                if (lastRecord.values[3] != null) {
                    calcRecord.values[3] = new Double(this.params.smoothingFactor * calcRecord.values[2].doubleValue()
                            + (1.0 - this.params.smoothingFactor) * lastRecord.values[3].doubleValue());
                } else {
                    calcRecord.values[3] = calcRecord.values[2];
                }

                calcRecord.values[4] = new Double(
                        calcRecord.values[3].doubleValue());
                calcRecord.values[5] = new Double(calcRecord.values[4].doubleValue()
                        - this.plValue / (this.params.windowSize * 5 * Math.exp(3.0 * this.params.decayRate
                                * (this.history.size() - this.params.warmupCount))));

                if (calcRecord.values[5].doubleValue() <= 0.0) {
                    return new Double(-1.0);
                }

                BloodGlucoseAlgorithmData referenceData = this.findReference(dateTime);
                if (referenceData != null) {
                    double calculatedRatio = calcRecord.values[5].doubleValue() / referenceData.getBloodGlucose();
                    if (lastRecord.ratio != null) {
                        calcRecord.ratio = new Double(this.params.blendWeight * calculatedRatio
                                + (1.0 - this.params.blendWeight) * lastRecord.ratio.doubleValue());
                    } else {
                        calcRecord.ratio = new Double(calculatedRatio);
                    }
                } else if (lastRecord.ratio != null) {
                    calcRecord.ratio = lastRecord.ratio;
                }

                if (calcRecord.ratio != null) {
                    double bloodGlucoseValue = calcRecord.values[5].doubleValue() / calcRecord.ratio.doubleValue();
                    if (bloodGlucoseValue < BloodGlucoseAlgorithm.maxGlucose) {
                        calcRecord.setBloodGlucose(bloodGlucoseValue);
                    } else {
                        calcRecord.setBloodGlucose(BloodGlucoseAlgorithm.maxGlucose);
                    }
                    this.history.add(calcRecord);
                    return new Double(calcRecord.getBloodGlucose());
                }
            } else {
                return new Double(-1.0);
            }
        }
        // Reached for warm-up readings and for computed readings without a ratio; storing them
        // advances history size and the previous-record state.
        this.history.add(calcRecord);
        return new Double(-1.0);
    }

    /**
     * Needs an exact match on both timestamp and glucose; the same time with a different value
     * counts as a new reference.
     */
    private boolean containsReference(BloodGlucoseAlgorithmData data) {
        for (int i = 0; i < this.references.size(); i++) {
            BloodGlucoseAlgorithmData rd = (BloodGlucoseAlgorithmData) this.references.get(i);
            if (rd.getDateTime().compareTo(data.getDateTime()) == 0
                    && rd.getBloodGlucose() == data.getBloodGlucose()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores duplicates; otherwise it re-sorts by time after each addition so findReference can
     * scan in order.
     */
    public void addReference(Date referenceDateTime, double referenceBloodGlucose) {
        BloodGlucoseAlgorithmData data = new BloodGlucoseAlgorithmData(referenceDateTime, referenceBloodGlucose);
        if (!this.containsReference(data)) {
            this.references.add(data);
            Collections.sort(this.references, new ReferenceDateComparator(this));
        }
    }

    /**
     * Returns null until warmupCount readings are stored. Otherwise it captures plValue, the last
     * two records and the history length, and marks this instance initialized as a side effect.
     */
    public InitAlgorithmData getInitAlgorithmData() {
        if (this.history.size() >= this.params.warmupCount) {
            ArrayList dataArray = new ArrayList();
            dataArray.add(this.history.get(this.history.size() - 2));
            dataArray.add(this.history.get(this.history.size() - 1));
            InitAlgorithmData data = new InitAlgorithmData(this.plValue, dataArray, this.history.size());
            this.initialized = true;
            return data;
        }
        return null;
    }

    /**
     * Rejects snapshots with fewer than warmupCount records, a negative plValue, or a list that is
     * not exactly two records. On success it appends blCount entries, padding with copies of the
     * first record, so on an empty history the size and previous record match the exported state.
     * initialized is left unchanged; the uninitialized branch still computes because history is
     * past warm-up.
     */
    public boolean initAlgorithm(InitAlgorithmData data) {
        if (data.getBlCount() < this.params.warmupCount) {
            return false;
        }
        if (data.getPlValue() < 0.0) {
            return false;
        }
        if (data.getDataArray() == null) {
            return false;
        }
        if (data.getDataArray().size() != 2) {
            return false;
        }

        this.plValue = data.getPlValue();
        for (int i = 0; i < data.getBlCount() - 2; i++) {
            this.history.add((BloodGlucoseAlgorithmData) data.getDataArray().get(0));
        }

        this.history.add((BloodGlucoseAlgorithmData) data.getDataArray().get(0));
        this.history.add((BloodGlucoseAlgorithmData) data.getDataArray().get(1));

        return true;
    }

    // first reference taken at most matchWindowMinutes before the given time
    private BloodGlucoseAlgorithmData findReference(Date dateTime) {
        Iterator it = this.references.iterator();
        while (it.hasNext()) {
            BloodGlucoseAlgorithmData rd = (BloodGlucoseAlgorithmData) it.next();
            // Integer division truncates toward zero, so a reference up to 59 seconds after the
            // reading still gives 0 and matches.
            long elapsed = (dateTime.getTime() - rd.getDateTime().getTime()) / 60000l;
            // The list is time-sorted, so once a reference lies after the reading no later one can
            // match. With references at 10:00 and 10:02 and a reading at 10:03, 10:00 is three
            // minutes back and is returned first.
            if (elapsed < 0) {
                return null;
            }
            if (elapsed <= matchWindowMinutes) {
                return rd;
            }
        }
        return null;
    }
}
