package com.norvelia.delegate;

/**
 * Callback of the two-button dialogs: the action tag the dialog was opened with and the button
 * pressed ("ok" or "cancel").
 */
public interface CommunicationInterfaceBoth {
    /**
     * Compare actionType with "ok" or "cancel"; the tag alone does not tell the buttons apart.
     */
    void setCommunication(String actionMessage, String actionType);
}
