package com.norvelia.permissions;

import android.app.Activity;

/**
 * Purpose : Interface for Sending data <br>
 */

public interface PermissionCommunicationInterface {

    /**
     * Hands the activity, requested permissions and their request code onward.
     */
    public void setCommunication(Activity activity, String[] permissions, String permissionCode);
}
