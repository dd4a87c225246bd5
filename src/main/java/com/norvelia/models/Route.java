/*
 * Accumulates a route's LatLng points and HTML instruction strings, along with its start and stop
 * positions.
 */
package com.norvelia.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

//This class is for getting source to destinationpoints

public class Route {
    private ArrayList<LatLng> geoPoints;
    private LatLng startGp;
    private LatLng stopGp;
    private ArrayList<String> htmlInstruction;

    /**
     * Both lists are created here and never reassigned, so their getters never return null.
     */
    public Route() {
        geoPoints = new ArrayList<>();
        htmlInstruction=new ArrayList<>();
    }

    public ArrayList<String> getHtmlInstruction() {
        return htmlInstruction;
    }

    /**
     * Despite the setter name, this appends one instruction; repeated calls build the list in call
     * order.
     */
    public void setHtmlInstruction(String htmlInstruction) {
        this.htmlInstruction.add(htmlInstruction);
    }

    public LatLng getStartGp() {
        return startGp;
    }

    public void setStartGp(LatLng startGp) {
        this.startGp = startGp;
    }

    public LatLng getStopGp() {
        return stopGp;
    }

    public void setStopGp(LatLng stopGp) {
        this.stopGp = stopGp;
    }

    public void addPoints(ArrayList<LatLng> list) {
        geoPoints.addAll(list);
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this Route's points.
     */
    public ArrayList<LatLng> getPoints() {
        return geoPoints;
    }
}
