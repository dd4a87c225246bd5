package com.norvelia.models;

import java.util.ArrayList;

/**
 * One route of a directions answer.
 */
public class Routes {

    /**
     * Null when the JSON has no legs key.
     */
    private ArrayList<Legs> legs;

    public ArrayList<Legs> getLegs() {
        return legs;
    }
}
