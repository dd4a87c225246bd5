package com.norvelia.networking;

/**
 * One HTTP request header (name and value) of an AbstractApiModel.
 */
public class HeaderData {

    /**
     * Both fields stay null until set; nothing here checks or trims them.
     */
    private String headerKey;
    private String headerValue;

    public String getHeaderKey() {
        return headerKey;
    }

    public void setHeaderKey(String headerKey) {
        this.headerKey = headerKey;
    }

    public String getHeaderValue() {
        return headerValue;
    }

    public void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }
}
