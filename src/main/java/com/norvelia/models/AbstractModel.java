/*
 * Builds the place endpoint URLs and two response-type strings as constants, and holds the parts
 * of one request: the URL, an optional POST body, and a single header key/value pair. The fields
 * are protected so subclasses can set them directly.
 */
package com.norvelia.models;

import com.norvelia.networking.AbstractApiModel;

public class AbstractModel {

    /**
     * Evaluated once when the class is initialized. Each endpoint below appends its path to this
     * value; for example, AUTO_COMPLETE_URL becomes the base plus "place/autocomplete/json?",
     * ending in '?' so query parameters can follow directly.
     */
    public static final String SERVER_BASE_API_URL = AbstractApiModel.GOOGLE_API_BASE_URL + "place/";
    public static final String AUTO_COMPLETE_URL = SERVER_BASE_API_URL + "autocomplete/json?";
    public static final String DETAIL_URL = SERVER_BASE_API_URL + "details/json?";
    public static final String SEARCH_URL = SERVER_BASE_API_URL + "search/json?";
    public static final String ADD_LOCATION_URL = SERVER_BASE_API_URL + "add/json?";
    public static final String DELETE_LOCATION_URL = SERVER_BASE_API_URL + "delete/json?";
    //request url
    protected String rquestUrl;
    //request jsonString if post
    protected String postJsonString;
    //header key
    protected String headerKey;
    //header value
    protected String headerValue;

    /**
     * The two values differ in case, so exact-string comparisons must use them exactly as written.
     */
    public static final String RESPONSE_MESSAGE_SUCCESS_TYPE = "Success";
    public static final String RESPONSE_MESSAGE_ERROR_TYPE = "ERROR";

    public String getRquestUrl() {
        return rquestUrl;
    }

    public void setRquestUrl(String rquestUrl) {
        this.rquestUrl = rquestUrl;
    }

    public String getPostJsonString() {
        return postJsonString;
    }

    public void setPostJsonString(String postJsonString) {
        this.postJsonString = postJsonString;
    }

    public void createJson() {}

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
