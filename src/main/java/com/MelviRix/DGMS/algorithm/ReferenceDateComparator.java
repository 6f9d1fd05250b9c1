/*
 * Orders reference records by timestamp ascending so the list can be scanned earliest first.
 */
package com.MelviRix.DGMS.algorithm;

import java.util.Comparator;

final class ReferenceDateComparator implements Comparator {

    private BloodGlucoseAlgorithm outerThis;

    ReferenceDateComparator(BloodGlucoseAlgorithm outerThis) {
        this.outerThis = outerThis;
    }

    private static int compare(
            BloodGlucoseAlgorithmData rd1,
            BloodGlucoseAlgorithmData rd2) {
        return rd1.getDateTime().compareTo(rd2.getDateTime());
    }

    /**
     * Casts both arguments, so any element that is not BloodGlucoseAlgorithmData raises
     * ClassCastException; equal timestamps give 0.
     */
    @Override
    public final int compare(Object obj1, Object obj2) {
        return compare((BloodGlucoseAlgorithmData) obj1, (BloodGlucoseAlgorithmData) obj2);
    }
}
