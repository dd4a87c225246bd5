package com.norvelia.model;

/**
 * HTML of the information pages; each answer fills the one page asked for.
 */
public class MixResponseModel {

    /**
     * Only the page asked for is filled. The other three stay null, so read only that one.
     */
    private String aboutUs;
    private String privacyPolicy;
    private String refundPolicy;
    private String termsConditions;

    public String getAboutUs() {
        return aboutUs;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getRefundPolicy() {
        return refundPolicy;
    }

    public String getTermsConditions() {
        return termsConditions;
    }
}
