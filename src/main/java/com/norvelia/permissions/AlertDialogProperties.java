package com.norvelia.permissions;

/**
 * Texts of the alert shown before permissions are asked for (see
 * AppPermissionsInterface.showPermissionDialog). No screen uses that alert yet, so it holds none.
 */
public class AlertDialogProperties {
}
