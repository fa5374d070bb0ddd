/*
 * Maps the three capabilities that the bottom snackbar can request to their message text, and maps
 * business-layer connect and disconnect events to the matching entry. Both lookups return null for
 * anything unmapped, and callers treat null as nothing to show.
 */
package com.zenvovo.imprivataid.ui.activities;

import androidx.annotation.StringRes;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.bl.BlEvent;
import com.zenvovo.imprivataid.bl.features.FeatureType;
import com.zenvovo.imprivataid.common.Capability;

enum CapabilitySnackbarInfo {

    internet(Capability.internet),
    bluetooth(Capability.bluetooth),
    notifications(Capability.notifications);

    private Capability mCapability;

    CapabilitySnackbarInfo(Capability capability) {
        mCapability = capability;
    }

    Capability getCapability() {
        return mCapability;
    }

    @StringRes
    int getStringResourceForFeature(FeatureType featureType) {
        // The bluetooth text depends on the feature: hfa and swable have their own strings, and
        // any other feature falls through to 0.
        switch (mCapability) {
            case internet:
                return R.string.dialog_title_internet_required;
            case bluetooth:
                if (featureType == FeatureType.hfa) {
                    return R.string.snackbar_hfa_requires_bluetooth;
                } else if (featureType == FeatureType.swable) {
                    return R.string.snackbar_swable_requires_bluetooth;
                }
                break;
            case notifications:
                return R.string.snackbar_fast_access_requires_notifications;
        }
        return 0;
    }

    static CapabilitySnackbarInfo fromCapability(Capability capability) {
        // Linear search over the entries; returns null when the capability has no entry.
        for (CapabilitySnackbarInfo info : values()) {
            if (info.getCapability() == capability) {
                return info;
            }
        }

        return null;
    }

    static CapabilitySnackbarInfo fromBlEvent(BlEvent blEvent) {
        // The connected and disconnected events of each pair map to the same entry; callers tell
        // them apart by the event's influence type.
        switch (blEvent) {
            case connectedToInternet:
            case disconnectedFromInternet:
                return internet;
            case connectedToBluetooth:
            case disconnectedFromBluetooth:
                return bluetooth;
            case connectedToNotifications:
            case disconnectedFromNotifications:
                return notifications;
            default:
                break;
        }

        return null;
    }
}
