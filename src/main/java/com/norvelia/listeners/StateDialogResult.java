package com.norvelia.listeners;

import com.norvelia.model.StateModel;

/**
 * Custom Interface for State Dialog Fragment Result.
 *
 */
public interface StateDialogResult {

    /**
     * Method of Interface to set state object.
     *
     * @param state
     */
    public void setState(StateModel state);



}
