/*
 * Lets features ask whether any active feature still has a capability enabled.
 */
package com.zenvovo.imprivataid.bl.features;

import com.zenvovo.imprivataid.common.Capability;

interface IFeatureManager {
    boolean haveActiveCapabilities(Capability capabilitiesToCheck);
}
