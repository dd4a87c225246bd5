package com.norvelia.models;

import java.util.ArrayList;

/**
 * One origin of a distance matrix answer.
 */
public class RowsModel {

    /**
     * One element per destination, in the order the destinations were asked.
     */
    private ArrayList<ElementModel> elements;

    public ArrayList<ElementModel> getElements() {
        return elements;
    }
}
