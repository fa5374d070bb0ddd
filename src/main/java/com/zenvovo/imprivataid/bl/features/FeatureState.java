package com.zenvovo.imprivataid.bl.features;

/**
 * State of a given feature: disabled (even if all requirements are met), enabled or active.
 */
public enum FeatureState {
    /**
     * enabled and disabled are persisted; active is set in memory only after a successful
     * activation.
     */
    disabled, enabled, active
}
