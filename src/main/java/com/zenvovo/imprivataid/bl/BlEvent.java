package com.zenvovo.imprivataid.bl;

/**
 * BL layer events that should be handled at the UI level.
 *
 */
public enum BlEvent {
    /**
     * Each event carries an influence type (positive, negative or neutral) that the UI can use to
     * weigh it.
     */
    connectedToInternet(InfluenceType.positive),
    disconnectedFromInternet(InfluenceType.negative),

    connectedToBluetooth(InfluenceType.positive),
    disconnectedFromBluetooth(InfluenceType.negative),

    /**
     * Device is able to receive push notifications from the app.
     */
    connectedToNotifications(InfluenceType.positive),
    /**
     * Device is NOT able to receive push notifications from the app.
     */
    disconnectedFromNotifications(InfluenceType.negative),

    /**
     * CTS is available.
     */
    ctsAvailable(InfluenceType.positive),

    /**
     * CTS is not available together with Internet being available.
     */
    ctsStatusError(InfluenceType.negative),
    enrolled(InfluenceType.neutral);

    private InfluenceType mInfluenceType;

    BlEvent(InfluenceType influenceType) {
        this.mInfluenceType = influenceType;
    }

    public InfluenceType getInfluenceType() {
        return mInfluenceType;
    }

    /**
     * True for no Internet and for a CTS error while Internet is up. It is false for every other
     * event.
     */
    public boolean isCtsUnreachable() {
        return this == disconnectedFromInternet || this == ctsStatusError;
    }

}
