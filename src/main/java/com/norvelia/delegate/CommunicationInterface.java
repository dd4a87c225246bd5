package com.norvelia.delegate;

/**
 * Callback of the single-result dialogs: the dialog hands back one string (usually the action
 * tag it was opened with) when it closes.
 */
public interface CommunicationInterface {
    /**
     * Called after the dialog is dismissed, so the handler can open the next dialog.
     */
    void setCommunication(String message);
}
