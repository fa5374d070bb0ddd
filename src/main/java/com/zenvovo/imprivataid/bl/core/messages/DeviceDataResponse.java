/*
 * Holds one snapshot of device details, each string stored as a Blob so it can be written as a
 * length-prefixed field.
 */
package com.zenvovo.imprivataid.bl.core.messages;

public class DeviceDataResponse {
    private DeviceType deviceType;
    private Blob osReleaseVersion;
    private Blob deviceModel;
    private Blob osName;
    private Blob osVersion;
    private Blob appName;
    private Blob deviceLanguage;

    /**
     * Parameter order differs from field order: language is second and osReleaseVersion sixth.
     * Every string must be non-null, since Blob calls getBytes on it.
     */
    public DeviceDataResponse(DeviceType deviceType, String language, String deviceModel, String osName, String osVersion, String osReleaseVersion, String appName) {
        this.deviceType = deviceType;
        this.deviceLanguage = new Blob(language);
        this.deviceModel = new Blob(deviceModel);
        this.osName = new Blob(osName);
        this.osVersion = new Blob(osVersion);
        this.appName = new Blob(appName);
        this.osReleaseVersion = new Blob(osReleaseVersion);
    }

    public String getOsReleaseVersion() {
        return osReleaseVersion.getString();
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public Blob getDeviceModel() {
        return deviceModel;
    }

    /**
     * Builds a new Blob on each call from the decoded name and API level, e.g. "Android X" and
     * "30" give "Android X (API: 30)".
     */
    public Blob getOsFullName() {
        return new Blob(getOsName().getString() + " (API: " + getOsVersion().getString() + ")");
    }

    public Blob getOsName() {
        return osName;
    }

    public Blob getOsVersion() {
        return osVersion;
    }

    public Blob getAppName() {
        return appName;
    }

    public Blob getDeviceLanguage() {
        return deviceLanguage;
    }
}
