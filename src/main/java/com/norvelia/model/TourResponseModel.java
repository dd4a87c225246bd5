/*
 * Plain data holder for a tour response: an afterTime value kept as a String and a list of
 * TourDetailModel entries, both null until set.
 */
package com.norvelia.model;

import java.util.ArrayList;

public class TourResponseModel {

    private String afterTime;
    private ArrayList<TourDetailModel> tourList;

    public String getAfterTime() {
        return afterTime;
    }

    public void setAfterTime(String afterTime) {
        this.afterTime = afterTime;
    }

    public ArrayList<TourDetailModel> getTourList() {
        return tourList;
    }

    public void setTourList(ArrayList<TourDetailModel> tourList) {
        this.tourList = tourList;
    }
}
