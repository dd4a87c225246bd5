package com.norvelia.model;

/**
 * Key the payment page encrypts the order with.
 */
public class RSAResponseModel {

    /**
     * Key text as received; nothing here parses or checks it.
     */
    private String rsaKey;

    public String getRsaKey() {
        return rsaKey;
    }
}
