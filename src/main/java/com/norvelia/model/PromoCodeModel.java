package com.norvelia.model;

/**
 * Promo code the passenger typed, posted for checking.
 */
public class PromoCodeModel {

    private String promoCode;

    /**
     * Stored as typed; no trimming or case change happens here.
     */
    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }
}
