package com.norvelia.models;

import java.util.ArrayList;

/**
 * Directions answer.
 */
public class ResponseModel {

    private String status;
    private ArrayList<Routes> routes;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<Routes> getRoutes() {
        return routes;
    }

    public void setRoutes(ArrayList<Routes> routes) {
        this.routes = routes;
    }
}
