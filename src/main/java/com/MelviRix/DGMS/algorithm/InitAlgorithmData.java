/*
 * Snapshot produced by getInitAlgorithmData and accepted by initAlgorithm: summed warm-up current,
 * the last two records and the history length.
 */
package com.MelviRix.DGMS.algorithm;

import java.io.Serializable;
import java.util.ArrayList;

public class InitAlgorithmData implements Serializable {

    private static final long serialVersionUID = 1L;
    private double plValue;
    private ArrayList dataArray;
    private int blCount;

    public InitAlgorithmData(double plValue, ArrayList dataArray, int blCount) {
        this.plValue = plValue;
        // Keeps the given list itself, so later changes to it show through here.
        this.dataArray = dataArray;
        this.blCount = blCount;
    }

    public double getPlValue() {
        return this.plValue;
    }

    public ArrayList getDataArray() {
        return this.dataArray;
    }

    public int getBlCount() {
        return this.blCount;
    }
}
