package com.norvelia.utils;

/**
 * Callback interface with no arguments. An implementer cannot tell which dialog fired it.
 */
public interface AlertDialogOkButtonDelegate {

    /**
     * Alert Dialog Ok Button Delegate Method
     */
    public void alertDialogOkButtonDelegate();
}
