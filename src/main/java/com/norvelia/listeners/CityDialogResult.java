package com.norvelia.listeners;

import com.norvelia.model.CityModel;

/**
 * Custom Interface for City Dialog Fragment Result.
 *
 */
public interface CityDialogResult {

    /**
     * Method of interface to set city object.
     * @param city
     */
    public void setState(CityModel city);

}
