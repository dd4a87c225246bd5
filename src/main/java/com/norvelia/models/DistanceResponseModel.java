package com.norvelia.models;

import java.util.ArrayList;

/**
 * Distance matrix answer: "OK", "ZERO_RESULTS", "INVALID_REQUEST" ... and one row per origin.
 */
public class DistanceResponseModel {

    private String status;
    /**
     * Null when the answer carries no rows, so check status before reading it.
     */
    private ArrayList<RowsModel> rows;

    public String getStatus() {
        return status;
    }

    public ArrayList<RowsModel> getRows() {
        return rows;
    }
}
