package com.norvelia.model;

/**
 * Device registration for push messages.
 */
public class RegisterModel {

    private String deviceType;
    private String appName;
    private String appVersion;
    private String deviceUid;
    private String deviceToken;
    private String deviceName;
    private String deviceModel;
    private String deviceVersion;
    private String timezone;
    private String pushAlert;
    private String pushBadge;
    private String pushSound;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getPushAlert() {
        return pushAlert;
    }

    public void setPushAlert(String pushAlert) {
        this.pushAlert = pushAlert;
    }

    public String getPushBadge() {
        return pushBadge;
    }

    public void setPushBadge(String pushBadge) {
        this.pushBadge = pushBadge;
    }

    public String getPushSound() {
        return pushSound;
    }

    public void setPushSound(String pushSound) {
        this.pushSound = pushSound;
    }
}
