/*
 * Mutable holder for one resampled reading, produced by FeatureAnalyzer.resample.
 */
package app.face.metadata;

public class ValueSample {
    public Double value;
}
