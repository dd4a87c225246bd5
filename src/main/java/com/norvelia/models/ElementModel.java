package com.norvelia.models;

/**
 * One origin-destination pair of a distance matrix answer.
 */
public class ElementModel {

    private String status;
    private TextValueModel distance;
    private TextValueModel duration;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public TextValueModel getDistance() {
        return distance;
    }

    public void setDistance(TextValueModel distance) {
        this.distance = distance;
    }

    public TextValueModel getDuration() {
        return duration;
    }

    public void setDuration(TextValueModel duration) {
        this.duration = duration;
    }

    /**
     * A distance (metres) or a duration (seconds): the number and the text to show.
     */
    public static class TextValueModel {

        private String text;
        private Integer value;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Integer getValue() {
            return value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }
    }
}
