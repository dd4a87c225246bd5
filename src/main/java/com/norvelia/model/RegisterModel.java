/*
 * Collects the device, app and push settings of one device as plain String fields, each written
 * through its own setter. This class has no getters and no logic, so all values stay exactly as
 * the caller passed them.
 */
package com.norvelia.model;

/**
 * Device registration for push messages.
 */
public class RegisterModel {

    private String deviceType;
    private String appName;
    private String appVersion;
    /**
     * deviceUid and deviceToken are separate fields; each must be set through its own setter.
     */
    private String deviceUid;
    private String deviceToken;
    private String deviceName;
    private String deviceModel;
    private String deviceVersion;
    /**
     * The timezone is kept as text, in whatever form the caller passes.
     */
    private String timezone;
    /**
     * The three push settings are Strings, not booleans, so any text the caller sets is kept as it
     * is.
     */
    private String pushAlert;
    private String pushBadge;
    private String pushSound;

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setPushAlert(String pushAlert) {
        this.pushAlert = pushAlert;
    }

    public void setPushBadge(String pushBadge) {
        this.pushBadge = pushBadge;
    }

    public void setPushSound(String pushSound) {
        this.pushSound = pushSound;
    }
}
