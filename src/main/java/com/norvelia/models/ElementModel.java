package com.norvelia.models;

/**
 * One origin-destination pair of a distance matrix answer.
 */
public class ElementModel {

    /**
     * Each pair has its own status, apart from the status of the whole answer.
     */
    private String status;
    private TextValueModel distance;
    private TextValueModel duration;

    public String getStatus() {
        return status;
    }

    public TextValueModel getDistance() {
        return distance;
    }

    public TextValueModel getDuration() {
        return duration;
    }

    /**
     * A distance (metres) or a duration (seconds): the number and the text to show.
     */
    public static class TextValueModel {

        private String text;
        /**
         * An Integer, so a missing value stays null rather than 0. Unboxing it without a check
         * throws.
         */
        private Integer value;

        public Integer getValue() {
            return value;
        }
    }
}
