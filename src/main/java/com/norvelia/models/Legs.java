package com.norvelia.models;

/**
 * One leg of a directions route.
 */
public class Legs {

    /**
     * value is in metres and may be null. Summing value over the legs gives the length of the
     * route.
     */
    private ElementModel.TextValueModel distance;

    public ElementModel.TextValueModel getDistance() {
        return distance;
    }
}
