package com.norvelia.permissions;

import android.app.Activity;

/**
 * This interface defines APIs required for Application Permissions
 */
public interface AppPermissionsInterface {

    /**
     * This method shows Permission Alert Dialog before requesting Permissions & <br/>
     * shows the one's which are Denited before.
     *
     * @param activity : The activity context from which Alert Dialog is
     *                 shown & Permissions are requested
     * @param properties : Properties for Alert Dialog like Title,Msg,Cancel Text etc...
     * @param permissionList : Names of all Permissions that are needed
     */
    public void showPermissionDialog(final Activity activity, AlertDialogProperties properties, String[] permissionList);

    /**
     * This method asks for List of Permissions without any Alert Dialog with title.
     *
     * @param activity : The activity context from which Permissions are requested
     * @param permissionList : Names of all Permissions to be requested
     * @param permissionCode : This code is passed to onRequestPermissionsResult when user responds for Permissions requested.<br/>
     *                       This code can be used in various ways, like you can check differentiate requests from different Activity etc..
     * @return returns "true" if all permissions are already granted otherwise returns false
     */
    public boolean requestPermissionList(Activity activity, String[] permissionList, int permissionCode);

    /**
     * This method asks for List of Permissions without any Alert Dialog like <b>requestPermissionList()</b> with user <br>
     * mentioned Alert Dialog title.
     *
     * @param activity : The activity context from which Permissions are requested
     * @param permissionList : Array Resource Id in the form of " R.array.permission_list "
     * @param permissionCode : This code is passed to onRequestPermissionsResult when user responds for Permissions requested.<br/>
     *                       This code can be used in various ways, like you can check differentiate requests from different Activity etc..
     * @return returns "true" if all permissions are already granted otherwise returns false
     */
    public boolean requestPermissionList(Activity activity, int[] permissionList, int permissionCode);

    /**
     * This method asks for one Permissions without any Alert Dialog
     *
     * @param activity : The activity context from which Permission is requested
     * @param permission : Name of Permission to be requested
     * @return returns "true" if Permission is already granted otherwise returns false
     */
    public boolean requestPermission (Activity activity, String permission);

    /**
     * This method asks for one Permissions without any Alert Dialog with user mentioned Alert Dialog title
     *
     * @param activity : The activity context from which Permission is requested
     * @param permissionId : Resource Id in the form of " R.string.message "
     * @return returns "true" if Permission is already granted otherwise returns false
     */
    public boolean requestPermission (Activity activity, int permissionId);

    /**
     * This method dissmisses/closes the Permission Alert Dialog if Displayed
     */
    public void closeDialog();
}
