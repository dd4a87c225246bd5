package com.norvelia.models;

import java.util.ArrayList;

/**
 * Directions answer.
 */
public class ResponseModel {

    private String status;
    /**
     * Null when the JSON has no routes key.
     */
    private ArrayList<Routes> routes;

    public ArrayList<Routes> getRoutes() {
        return routes;
    }
}
