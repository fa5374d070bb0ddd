/*
 * Scores accelerometer and magnetometer readings to decide whether they look spoofed. isSpoofed
 * unpacks each reading into per-axis lists and resamples every axis with resample. It then reduces
 * each resampled axis to three numbers: smoothnessScore, flatRatio and minDifference. The
 * accelerometer numbers go to evaluateFirstSet and the magnetic ones to evaluateSecondSet, and
 * both write into the shared features and flags lists. The constructor must size those lists first
 * because they are only updated with set, and each call overwrites slots rather than clearing
 * them.
 */
package app.face.metadata;

import app.face.workflow.SensorMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class FeatureAnalyzer {
    /**
     * Six verdict slots: 0 to 2 hold the accelerometer smoothness, ratio and min-difference flags,
     * 3 and 4 the magnetic ratio and min-difference flags, and 5 the combined result of isSpoofed.
     */
    public ArrayList<Boolean> flags = new ArrayList<>();
    /**
     * Eighteen metric slots stored as floats: 0 to 8 hold the accelerometer smoothness x, y, z,
     * then flat ratio x, y, z, then min difference x, y, z, and 9 to 17 repeat that layout for the
     * magnetic set.
     */
    public ArrayList<Float> features;
    /**
     * A smoothness score below lowThreshold or above highThreshold on any axis raises the
     * smoothness flag, so with these defaults the accepted band is 0.1 to 0.9 inclusive.
     */
    public Double lowThreshold = 0.1D;
    public Double highThreshold = 0.9D;
    /**
     * A flat ratio strictly above ratioThreshold on any axis raises the ratio flag, and a min
     * difference strictly above varianceThreshold raises the variance flag.
     */
    public Double ratioThreshold = 0.9D;
    public Double varianceThreshold = 5.0E-5D;

    /**
     * Each array must hold at least three values in x, y, z order. A flag is true when any single
     * axis crosses its threshold, and the result is the OR of the three flags; smoothness {0.5,
     * 0.95, 0.3} trips the band on y alone, so this returns true whatever the other arrays hold.
     * NaN inputs compare false and never raise a flag.
     */
    public final boolean evaluateFirstSet(Double[] smoothness, Double[] ratios, Double[] minDiffs) {
        boolean result = false;
        boolean smoothFlag;
        if (smoothness[0] > this.highThreshold || smoothness[0] < this.lowThreshold || smoothness[1] > this.highThreshold || smoothness[1] < this.lowThreshold || smoothness[2] > this.highThreshold || smoothness[2] < this.lowThreshold) {
            smoothFlag = true;
        } else {
            smoothFlag = false;
        }
        boolean ratioFlag;
        if (ratios[0] > this.ratioThreshold || ratios[1] > this.ratioThreshold || ratios[2] > this.ratioThreshold) {
            ratioFlag = true;
        } else {
            ratioFlag = false;
        }
        boolean varianceFlag;
        if (minDiffs[0] > this.varianceThreshold || minDiffs[1] > this.varianceThreshold || minDiffs[2] > this.varianceThreshold) {
            varianceFlag = true;
        } else {
            varianceFlag = false;
        }
        // All nine metrics are stored even when no flag is raised, so features reflect the latest
        // accelerometer call.
        for (int i = 0; i < 3; i++) {
            this.features.set(i, smoothness[i].floatValue());
            this.features.set(i + 3, ratios[i].floatValue());
            this.features.set(i + 6, minDiffs[i].floatValue());
        }
        this.flags.set(0, smoothFlag);
        this.flags.set(1, ratioFlag);
        this.flags.set(2, varianceFlag);
        if (smoothFlag || ratioFlag || varianceFlag) {
            result = true;
        }
        return result;
    }

    /**
     * Runs the same ratio and variance checks as evaluateFirstSet, but smoothness is only
     * recorded, not tested, so the result depends on those two flags alone.
     */
    public final boolean evaluateSecondSet(Double[] smoothness, Double[] ratios, Double[] minDiffs) {
        boolean result = false;
        boolean ratioFlag;
        if (ratios[0] > this.ratioThreshold || ratios[1] > this.ratioThreshold || ratios[2] > this.ratioThreshold) {
            ratioFlag = true;
        } else {
            ratioFlag = false;
        }
        boolean varianceFlag;
        if (minDiffs[0] > this.varianceThreshold || minDiffs[1] > this.varianceThreshold || minDiffs[2] > this.varianceThreshold) {
            varianceFlag = true;
        } else {
            varianceFlag = false;
        }
        // Offsets 9, 12 and 15 place the magnetic metrics after the nine accelerometer slots.
        for (int i = 0; i < 3; i++) {
            this.features.set(i + 9, smoothness[i].floatValue());
            this.features.set(i + 12, ratios[i].floatValue());
            this.features.set(i + 15, minDiffs[i].floatValue());
        }
        this.flags.set(3, ratioFlag);
        this.flags.set(4, varianceFlag);
        if (ratioFlag || varianceFlag) {
            result = true;
        }
        return result;
    }

    /**
     * Returns n-1 consecutive differences, later minus earlier: [1, 4, 6] gives [3, 2]. Fewer than
     * two values throws, which isSpoofed turns into a spoof verdict.
     */
    public ArrayList<Double> differences(ArrayList<Double> values) {
        ArrayList<Double> arr = new ArrayList<>();
        if (values.size() < 2) {
            throw new RuntimeException("ArrayList is too small!");
        } else {
            for (int i = 1; i < values.size(); i++) {
                arr.add(values.get(i) - values.get(i - 1));
            }
            return arr;
        }
    }

    /**
     * The loop starts at index 1, so the first difference is not counted. For [1, 1, 1, 2] the
     * differences are [0, 0, 1], the counted ones are [0, 1], and the ratio is 1/2 = 0.5. With
     * exactly two values nothing is counted and the result is 0/0, which is NaN.
     */
    public Double flatRatio(ArrayList<Double> values) {
        ArrayList<Double> differences = differences(values);
        Double zero = 0.0d;
        ArrayList<Double> flagsArray = new ArrayList<>();
        for (int i = 1; i < differences.size(); i++) {
            // Only an exact zero difference counts as flat; any tiny change counts as movement.
            if (differences.get(i).equals(zero)) {
                flagsArray.add(1.0d);
            } else {
                flagsArray.add(0d);
            }
        }
        return (this.sum(flagsArray))
                / ((double) flagsArray.size());
    }

    /**
     * Turns the differences into signs (+1, -1, 0), takes differences of those signs and averages
     * their absolute values, which lie between 0 and 2, then returns 1 - mean/2. As in flatRatio,
     * the first element of each derived list is dropped. A steady ramp [0,1,2,3,4,5] scores 1.0,
     * while a zigzag [0,1,0,1,0,1,0] has sign changes of 2 each and scores 0. Three or fewer
     * values throw from the second differences call, and four give NaN.
     */
    public Double smoothnessScore(ArrayList<Double> values) {
        ArrayList<Double> differencesArray = differences(values);
        ArrayList<Double> signsArray = new ArrayList<>();
        int i = 1;
        while (i < differencesArray.size()) {
            signsArray.add((differencesArray.get(i) > 0) ? 1d
                    : (differencesArray.get(i) < 0) ? -1d : 0d);
            i++;
        }
        ArrayList<Double> differencesArray2 = differences(signsArray);
        ArrayList<Double> absArray = new ArrayList<>();
        for (int i2 = 1; i2 < differencesArray2.size(); i2++) {
            absArray.add((differencesArray2.get(i2) >= 0) ? differencesArray2.get(i2) : -differencesArray2.get(i2));
        }
        double sumArray = sum(absArray);
        double size = (double) absArray.size();
        return 1.0d - (sumArray / size) / 2.0d;
    }

    /**
     * Sorts a copy ascending, so every neighbouring difference is non-negative, and returns the
     * smallest gap between sorted neighbours. Duplicates are kept, so any repeated value gives 0.
     * [3, 1, 4, 1.5] sorts to [1, 1.5, 3, 4] with gaps [0.5, 1.5, 1] and returns 0.5. Fewer than
     * two values throws.
     */
    public Double minDifference(ArrayList<Double> values) {
        new HashSet<Double>(values);
        ArrayList uniqueArray = new ArrayList<Double>(values);
        Collections.sort(uniqueArray);
        ArrayList<Double> differencesArray = differences(new ArrayList<Double>(uniqueArray));
        Collections.sort(differencesArray);
        Double min = differencesArray.get(0);
        for (int i = 1; i < differencesArray.size(); i++) {
            if (differencesArray.get(i) < min) {
                min = differencesArray.get(i);
            }
        }
        return min;
    }

    // Resamples values at a fixed interval, repeating the last value across gaps.
    public ArrayList<ValueSample> resample(ArrayList<Double> times, ArrayList<Double> values) {
        ValueSample valueSample = new ValueSample();
        ArrayList<ValueSample> result = new ArrayList<ValueSample>();
        ArrayList<Double> differencesArray = new ArrayList<Double>();
        // Two timestamps are the minimum needed to measure a gap.
        if (times.size() < 2) {
            throw new RuntimeException("ArrayList is too small!");
        } else {
            for (int i = 1; i < times.size(); i++) {
                differencesArray.add(times.get(i) - times.get(i - 1));
            }
            // Smallest gap between timestamps that sit next to each other in list order.
            Double min = differencesArray.get(0);
            for (int i2 = 1; i2 < differencesArray.size(); i2++) {
                if (differencesArray.get(i2) < min) {
                    min = differencesArray.get(i2);
                }
            }
            Double minDiff = min;
            // Clamping the gap to 1 keeps the step from collapsing when timestamps repeat or sit
            // very close together.
            if (minDiff < 1.0d) {
                minDiff = 1.0d;
            }
            // The step is four times the smallest gap, capped at 10: a gap of 2 gives 8, a gap of
            // 0.5 is clamped to 1 and gives 4, and a gap of 5 gives 10.
            double minInterval = Math.min(10.0d, minDiff * 4.0d);
            Double startTime = times.get(0);
            Double lastValue = values.get(0);
            valueSample.value = lastValue;
            result.add(valueSample);
            ValueSample valueSample2;
            // Readings at index 2 through size-2 are emitted. With fewer than four readings the
            // loop does not run and only the first value is returned, which makes the later metric
            // calls throw.
            for (int i3 = 2; i3 < values.size() - 1; i3++) {
                // Fills a long gap with copies of the previous value: with step 4, last emitted
                // time 0 and next time 10, fill samples go in at 4 and 8, then the real reading at
                // 10.
                while ((times.get(i3) - startTime) > minInterval) {
                    startTime += minInterval;
                    valueSample2 = new ValueSample();
                    valueSample2.value = lastValue;
                    result.add(valueSample2);
                }
                startTime = times.get(i3);
                lastValue = values.get(i3);
                valueSample2 = new ValueSample();
                valueSample2.value = lastValue;
                result.add(valueSample2);
            }
            return result;
        }
    }

    /**
     * Adds left to right from 0, so an empty list sums to 0.
     */
    public Double sum(ArrayList<Double> values) {
        Double sumDouble = 0d;
        for (int i = 0; i < values.size(); i++) {
            Double current = sumDouble;
            Double item = values.get(i);
            sumDouble = current + item;
        }
        return sumDouble;
    }

    /**
     * Returns true when a source name is given but its readings are null or empty, when any step
     * throws (for example too few readings for resample or the metrics), or when either evaluation
     * raises a flag. Magnetic readings are optional, and without them only the accelerometer
     * verdict counts.
     */
    public boolean isSpoofed(ArrayList<SensorMonitor.AccelReading> accelReadings, ArrayList<SensorMonitor.MagneticReading> magneticReadings, String accelSource, String magneticSource) {
        ArrayList<Double> times = new ArrayList<Double>();
        ArrayList<Double> xValues = new ArrayList<Double>();
        ArrayList<Double> yValues = new ArrayList<Double>();
        ArrayList<Double> zValues = new ArrayList<Double>();
        ArrayList<Double> sampledX = new ArrayList<Double>();
        ArrayList<Double> sampledY = new ArrayList<Double>();
        ArrayList<Double> sampledZ = new ArrayList<Double>();
        if ((accelSource != null && (accelReadings == null || accelReadings.size() == 0)) || (magneticSource != null && (magneticReadings == null || magneticReadings.size() == 0))) {
            return true;
        }
        try {
            // A null accelReadings that got past the early check throws here, and the catch
            // returns true.
            int size = accelReadings.size();
            for (int i = 0; i < size; i++) {
                times.add((double) accelReadings.get(i).timestamp);
                xValues.add((double) accelReadings.get(i).x);
                yValues.add((double) accelReadings.get(i).y);
                zValues.add((double) accelReadings.get(i).z);
            }
            // All three axes share one timestamp list, so the resampled lists have equal length
            // and the X length can index all three.
            ArrayList<ValueSample> resampledX = resample(times, xValues);
            ArrayList<ValueSample> resampledY = resample(times, yValues);
            ArrayList<ValueSample> resampledZ = resample(times, zValues);
            int size2 = resampledX.size();
            for (int i2 = 0; i2 < size2; i2++) {
                sampledX.add(resampledX.get(i2).value);
                sampledY.add(resampledY.get(i2).value);
                sampledZ.add(resampledZ.get(i2).value);
            }
            Double[] smoothness = {smoothnessScore(sampledX), smoothnessScore(sampledY), smoothnessScore(sampledZ)};
            Double[] ratios = {flatRatio(sampledX), flatRatio(sampledY), flatRatio(sampledZ)};
            Double[] minDiffs = {minDifference(sampledX), minDifference(sampledY), minDifference(sampledZ)};
            boolean evaluateFirstSet = evaluateFirstSet(smoothness, ratios, minDiffs);
            boolean magneticSpoofed = false;
            // The early check has already returned true for a named magnetic source with no
            // readings, so this branch covers only readings that are present.
            if (magneticReadings != null && magneticReadings.size() > 0) {
                times = new ArrayList<Double>();
                xValues = new ArrayList<Double>();
                yValues = new ArrayList<Double>();
                zValues = new ArrayList<Double>();
                int size3 = magneticReadings.size();
                for (int i3 = 0; i3 < size3; i3++) {
                    times.add((double) magneticReadings.get(i3).timestamp);
                    xValues.add((double) magneticReadings.get(i3).x);
                    yValues.add((double) magneticReadings.get(i3).y);
                    zValues.add((double) magneticReadings.get(i3).z);
                }
                ArrayList<ValueSample> resampledMagX = resample(times, xValues);
                ArrayList<ValueSample> resampledMagY = resample(times, yValues);
                ArrayList<ValueSample> resampledMagZ = resample(times, zValues);
                ArrayList<Double> magX = new ArrayList<Double>();
                ArrayList<Double> magY = new ArrayList<Double>();
                ArrayList<Double> magZ = new ArrayList<Double>();
                int magSize = resampledMagZ.size();
                for (int i4 = 0; i4 < magSize; i4++) {
                    magX.add(resampledMagX.get(i4).value);
                    magY.add(resampledMagY.get(i4).value);
                    magZ.add(resampledMagZ.get(i4).value);
                }
                Double[] magSmoothness = {smoothnessScore(magX), smoothnessScore(magY), smoothnessScore(magZ)};
                Double[] magRatios = {flatRatio(magX), flatRatio(magY), flatRatio(magZ)};
                Double[] magMinDiffs = {minDifference(magX), minDifference(magY), minDifference(magZ)};
                magneticSpoofed = evaluateSecondSet(magSmoothness, magRatios, magMinDiffs);
            }
            if (magneticReadings != null && magneticReadings.size() > 0) {
                evaluateFirstSet = evaluateFirstSet || magneticSpoofed;
            }
            times.clear();
            resampledX.clear();
            resampledY.clear();
            resampledZ.clear();
            xValues.clear();
            yValues.clear();
            zValues.clear();
            sampledX.clear();
            sampledY.clear();
            sampledZ.clear();
            // Slot 5 is written only on this path; early returns and caught exceptions leave its
            // previous value.
            this.flags.set(5, Boolean.valueOf(evaluateFirstSet));
            return evaluateFirstSet;
        } catch (Exception e) {
            e.getMessage();
            return true;
        }
    }

    /**
     * Pre-fills six false flags and eighteen -1 features so the evaluate methods can write by
     * index with set; -1 stays in any slot not yet written.
     */
    public FeatureAnalyzer() {
        for (int i = 0; i < 6; i++) {
            this.flags.add(false);
        }
        this.features = new ArrayList<>();
        for (int i2 = 0; i2 < 18; i2++) {
            this.features.add(-1f);
        }
    }
}
