package com.norvelia.model;

/**
 * A valid promo code.
 */
public class PromoCodeResponseModel {

    private String promoCodeId;
    private String promoCode;
    /**
     * 2: discount is an amount; otherwise discount is a percentage of the fare.
     */
    private int mode;
    /**
     * With mode 2 and discount 50, a fare of 200 drops to 150. With another mode, 50 means 50 %,
     * so 200 drops to 100.
     */
    private double discount;

    public String getPromoCodeId() {
        return promoCodeId;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public int getMode() {
        return mode;
    }

    public double getDiscount() {
        return discount;
    }
}
