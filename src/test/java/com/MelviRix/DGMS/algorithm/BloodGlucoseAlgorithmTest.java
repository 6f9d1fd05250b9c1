/*
 * Tests BloodGlucoseAlgorithm by building fixed states through helpers and checking exact
 * arithmetic against hand-derived expectations. All timestamps are minute offsets from one fixed
 * instant, so each case is deterministic. warmedUp feeds the warm-up samples; calibrated and
 * firstValue add a reference on top. Expected values are computed from the baseline helper and the
 * ratio 16 set by calibration. Snapshot tests read getInitAlgorithmData, pass it through Java
 * serialization and feed it back through initAlgorithm.
 */
package com.MelviRix.DGMS.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * Drives BloodGlucoseAlgorithm with default parameters. After 60 warm-up samples of current 100 at
 * 32 degrees, plValue is 4000 and the baseline subtracted at history size n is
 * 4000 / (200 * e^(0.012 * (n - 60))).
 */
public class BloodGlucoseAlgorithmTest {

    /**
     * Tolerance for computed glucose values; the exact -1 sentinel is compared with 0.0 instead.
     */
    private static final double DELTA = 1e-9;
    private static final long START = 1800000000000L;

    /**
     * Fractional minutes are rounded to whole milliseconds; for example, 63 + 59/60 minutes gives
     * 3,839,000 ms after START.
     */
    private static Date at(double minutes) {
        return new Date(START + Math.round(minutes * 60000.0));
    }

    /**
     * 20 is 4000 / 200; at history size 61 this gives 20 / e^0.012, roughly 19.76.
     */
    private static double baseline(int historySize) {
        return 20.0 / Math.exp(0.012 * (historySize - 60));
    }

    /**
     * Feeds warm-up samples of current 100 at 32 degrees, one a minute from minute 0, each giving -1.
     */
    private static BloodGlucoseAlgorithm warmedUp(int count) {
        BloodGlucoseAlgorithm algorithm = new BloodGlucoseAlgorithm();
        for (int i = 0; i < count; i++) {
            assertEquals(-1.0, algorithm.calcBloodGlucose(100.0, at(i), 32.0).doubleValue(), 0.0);
        }
        return algorithm;
    }

    /**
     * Warmed up, then a reference of 5.0 at minute 60 and a sample of 100 there: signal 80, ratio 16.
     * History then holds 61 records, the last with stages 100.
     */
    private static BloodGlucoseAlgorithm calibrated() {
        BloodGlucoseAlgorithm algorithm = warmedUp(60);
        algorithm.addReference(at(60), 5.0);
        assertEquals(5.0, algorithm.calcBloodGlucose(100.0, at(60), 32.0).doubleValue(), DELTA);
        return algorithm;
    }

    /**
     * The first value of a warmed-up instance given a reference of 5.0 and one sample of 100.
     */
    private static double firstValue(double referenceMinute, double sampleMinute) {
        // Returns 5.0 when the reference matches the sample's time and -1 when it does not.
        BloodGlucoseAlgorithm algorithm = warmedUp(60);
        algorithm.addReference(at(referenceMinute), 5.0);
        return algorithm.calcBloodGlucose(100.0, at(sampleMinute), 32.0).doubleValue();
    }

    @Test
    public void computesGlucoseOnceWarmedUpAndCalibrated() {
        // Passes or fails through the assertions inside calibrated.
        calibrated();
    }

    @Test
    public void limitsStepsAndSmooths() {
        // Each accepted sample is compared with the previous stage value, and the history grows by
        // one, which is why the baseline index steps 61, 62, 63.
        BloodGlucoseAlgorithm algorithm = calibrated();
        // 125 is limited to 110 and smoothed to 103.
        assertEquals((103.0 - baseline(61)) / 16.0,
                algorithm.calcBloodGlucose(125.0, at(70), 32.0).doubleValue(), DELTA);
        // 95 is 15 below 110, so limited to 100; 0.3 * 100 + 0.7 * 103 = 102.1.
        assertEquals((102.1 - baseline(62)) / 16.0,
                algorithm.calcBloodGlucose(95.0, at(71), 32.0).doubleValue(), DELTA);
        // 105 is within 10 of 100 and passes; 0.3 * 105 + 0.7 * 102.1 = 102.97.
        assertEquals((102.97 - baseline(63)) / 16.0,
                algorithm.calcBloodGlucose(105.0, at(72), 32.0).doubleValue(), DELTA);
    }

    @Test
    public void compensatesTemperature() {
        // At 32 degrees samples pass unscaled, as every other expectation here assumes; 104.5 is
        // 4.5 above the stage 100, so the step limit does not apply.
        BloodGlucoseAlgorithm algorithm = calibrated();
        // 95 at 37 degrees is 95 * 1.1 = 104.5; 0.3 * 104.5 + 0.7 * 100 = 101.35.
        assertEquals((101.35 - baseline(61)) / 16.0,
                algorithm.calcBloodGlucose(95.0, at(70), 37.0).doubleValue(), DELTA);
    }

    @Test
    public void rejectsSamplesOutOfRangeWithoutStoringThem() {
        BloodGlucoseAlgorithm algorithm = calibrated();
        // Each value probes one side of a range: negative current, current over 10000, temperature
        // under 5 and temperature over 45.
        assertEquals(-1.0, algorithm.calcBloodGlucose(-0.1, at(70), 32.0).doubleValue(), 0.0);
        assertEquals(-1.0, algorithm.calcBloodGlucose(10000.1, at(71), 32.0).doubleValue(), 0.0);
        assertEquals(-1.0, algorithm.calcBloodGlucose(100.0, at(72), 4.9).doubleValue(), 0.0);
        assertEquals(-1.0, algorithm.calcBloodGlucose(100.0, at(73), 45.1).doubleValue(), 0.0);
        // Compared with the last stored record and decayed at history size 61.
        assertEquals((100.0 - baseline(61)) / 16.0,
                algorithm.calcBloodGlucose(100.0, at(74), 32.0).doubleValue(), DELTA);
    }

    @Test
    public void nonpositiveSignalIsDroppedAndUncalibratedSampleIsKept() {
        BloodGlucoseAlgorithm algorithm = warmedUp(60);
        algorithm.addReference(at(60), 5.0);
        // 10 - 20 is not positive.
        assertEquals(-1.0, algorithm.calcBloodGlucose(10.0, at(60), 32.0).doubleValue(), 0.0);
        // The count stays at 60, so the dropped sample never entered history.
        assertEquals(60, algorithm.getInitAlgorithmData().getBlCount());
        // Four minutes after the reference nothing matches yet.
        assertEquals(-1.0, algorithm.calcBloodGlucose(100.0, at(64), 32.0).doubleValue(), 0.0);
        // Stored even though no glucose value could be produced.
        assertEquals(61, algorithm.getInitAlgorithmData().getBlCount());
    }

    @Test
    public void capsGlucose() {
        BloodGlucoseAlgorithm algorithm = warmedUp(60);
        algorithm.addReference(at(60), 100.0);
        // Signal 80 against reference 100 gives ratio 0.8 and glucose 100, which is capped to
        // exactly 59.9.
        assertEquals(59.9, algorithm.calcBloodGlucose(100.0, at(60), 32.0).doubleValue(), 0.0);
    }

    @Test
    public void blendsRatioWhenALaterReferenceMatches() {
        BloodGlucoseAlgorithm algorithm = calibrated();
        algorithm.addReference(at(70), 2.5);
        double signal = 100.0 - baseline(61);
        // The new ratio gets weight 0.8 and the old one 0.2: 80.24 / 2.5 ≈ 32.10, blended to about
        // 28.88, so glucose is about 2.78.
        double ratio = 0.8 * signal / 2.5 + 0.2 * 16.0;
        assertEquals(signal / ratio, algorithm.calcBloodGlucose(100.0, at(70), 32.0).doubleValue(), DELTA);
    }

    @Test
    public void matchesReferencesWithinTheMinuteWindow() {
        // A sample just under 4 minutes after the reference matches but one at 4 does not; a
        // reference half a minute after the sample matches but one a full minute after does not.
        assertEquals(5.0, firstValue(60.0, 63.0 + 59.0 / 60.0), DELTA);
        assertEquals(-1.0, firstValue(60.0, 64.0), 0.0);
        assertEquals(5.0, firstValue(60.5, 60.0), DELTA);
        assertEquals(-1.0, firstValue(61.0, 60.0), 0.0);
    }

    @Test
    public void keepsReferencesInDateOrderWithoutExactDuplicates() throws Exception {
        BloodGlucoseAlgorithm algorithm = warmedUp(60);
        algorithm.addReference(at(90), 7.0);
        algorithm.addReference(at(60), 5.0);
        algorithm.addReference(at(60), 5.0);
        algorithm.addReference(at(60), 6.0);
        // Reflection is used because the reference list has no accessor; the three entries are 5.0
        // and 6.0 at minute 60 and 7.0 at minute 90.
        Field references = BloodGlucoseAlgorithm.class.getDeclaredField("references");
        references.setAccessible(true);
        assertEquals(3, ((List) references.get(algorithm)).size());
        // Found only if the reference at minute 60 comes before the one at minute 90.
        assertEquals(5.0, algorithm.calcBloodGlucose(100.0, at(60), 32.0).doubleValue(), DELTA);
    }

    @Test
    public void snapshotsOnceWarmUpCompletes() {
        // After 59 samples there is no snapshot yet; the sixtieth creates it.
        BloodGlucoseAlgorithm algorithm = warmedUp(59);
        assertNull(algorithm.getInitAlgorithmData());
        algorithm.calcBloodGlucose(100.0, at(59), 32.0);
        InitAlgorithmData data = algorithm.getInitAlgorithmData();
        assertEquals(60, data.getBlCount());
        assertEquals(4000.0, data.getPlValue(), 0.0);
        assertEquals(2, data.getDataArray().size());
    }

    @Test
    public void resumesFromASerializedSnapshot() throws Exception {
        BloodGlucoseAlgorithm original = calibrated();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Serializing and reading back shows that InitAlgorithmData survives Java serialization
        // with its state intact.
        out.writeObject(original.getInitAlgorithmData());
        out.close();
        InitAlgorithmData data = (InitAlgorithmData) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        BloodGlucoseAlgorithm resumed = new BloodGlucoseAlgorithm();
        // The same reference the original saw is added before resuming.
        resumed.addReference(at(60), 5.0);
        assertTrue(resumed.initAlgorithm(data));
        double expected = (103.0 - baseline(61)) / 16.0;
        // Same input and same expected value as the first step of limitsStepsAndSmooths, for both
        // instances.
        assertEquals(expected, original.calcBloodGlucose(125.0, at(70), 32.0).doubleValue(), DELTA);
        assertEquals(expected, resumed.calcBloodGlucose(125.0, at(70), 32.0).doubleValue(), DELTA);
    }

    @Test
    public void rejectsABadSnapshot() {
        ArrayList two = warmedUp(60).getInitAlgorithmData().getDataArray();
        ArrayList one = new ArrayList(two.subList(0, 1));
        // Each snapshot breaks one thing a good one has: a count of 59, a negative plValue, a null
        // array, or an array of one element instead of two.
        assertFalse(new BloodGlucoseAlgorithm().initAlgorithm(new InitAlgorithmData(4000.0, two, 59)));
        assertFalse(new BloodGlucoseAlgorithm().initAlgorithm(new InitAlgorithmData(-1.0, two, 60)));
        assertFalse(new BloodGlucoseAlgorithm().initAlgorithm(new InitAlgorithmData(4000.0, null, 60)));
        assertFalse(new BloodGlucoseAlgorithm().initAlgorithm(new InitAlgorithmData(4000.0, one, 60)));
    }
}
