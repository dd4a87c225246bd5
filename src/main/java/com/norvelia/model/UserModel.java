package com.norvelia.model;

/**
 * User sent with login, sign-up and profile edits and answered by the server on login. The
 * same JSON is kept in the preferences as the stored user data.
 */
public class UserModel {

    /**
     * This class has no setter for userId or apiSessionKey, so they are only filled from the
     * server's JSON.
     */
    private String userId;
    private String apiSessionKey;
    /**
     * Write-only in this class: there is a setter but no getter.
     */
    private String roleId;
    private String firstName;
    private String lastName;
    private String fullName;
    private String email;
    private String password;
    private String phoneNo;
    private String phoneNoCode;
    private String photoUrl;
    private String referralCode;
    private String notificationStatus;
    private String tip;
    /**
     * A primitive, so it reads false when the JSON leaves it out. Its getter is getOnDuty, not
     * isOnDuty.
     */
    private boolean onDuty;
    /**
     * Null when the server does not say; only an explicit false asks for phone verification.
     */
    private Boolean isVerified;
    /**
     * Setter only. Like onDuty, it is false when the JSON does not carry it.
     */
    private boolean isCardAvailable;
    /**
     * Only drivers have a car.
     */
    private DriverCarModel carModel;

    public String getUserId() {
        return userId;
    }

    public String getApiSessionKey() {
        return apiSessionKey;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getPhoneNoCode() {
        return phoneNoCode;
    }

    public void setPhoneNoCode(String phoneNoCode) {
        this.phoneNoCode = phoneNoCode;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getNotificationStatus() {
        return notificationStatus;
    }

    public String getTip() {
        return tip;
    }

    public boolean getOnDuty() {
        return onDuty;
    }

    /**
     * May return null. Test it with Boolean.FALSE.equals(...), because unboxing a null throws a
     * NullPointerException.
     */
    public Boolean isVerified() {
        return isVerified;
    }

    public void setVerified(Boolean verified) {
        isVerified = verified;
    }

    public void setCardAvailable(boolean cardAvailable) {
        isCardAvailable = cardAvailable;
    }

    public DriverCarModel getCarModel() {
        return carModel;
    }
}
