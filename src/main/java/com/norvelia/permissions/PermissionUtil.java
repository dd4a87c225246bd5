package com.norvelia.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions by the request codes the screens use: each code stands for one
 * permission, and the answer comes back to the activity's onRequestPermissionsResult with the
 * same code.
 */
public class PermissionUtil {

    /**
     * Codes must stay distinct because getPermissionName maps each one back to exactly one
     * permission. A new permission needs both a constant and a case.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 102;
    private static final int PERMISSION_REQUEST_PHONE_STATE = 106;
    private static final int PERMISSION_REQUEST_CALL = 108;
    private static final int PERMISSION_REQUEST_STORAGE = 109;
    private static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 113;
    private static final int PERMISSION_REQUEST_ACCESS_NOTIFICATION_POLICY = 116;
    private static final int PERMISSION_REQUEST_READ_CONTACTS = 123;

    /**
     * The permission that a request code stands for, or null for an unknown code.
     */
    public String getPermissionName(int requestCode) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                return Manifest.permission.CAMERA;
            case PERMISSION_REQUEST_PHONE_STATE:
                return Manifest.permission.READ_PHONE_STATE;
            case PERMISSION_REQUEST_CALL:
                return Manifest.permission.CALL_PHONE;
            case PERMISSION_REQUEST_STORAGE:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case PERMISSION_REQUEST_ACCESS_NOTIFICATION_POLICY:
                return Manifest.permission.ACCESS_NOTIFICATION_POLICY;
            case PERMISSION_REQUEST_READ_CONTACTS:
                return Manifest.permission.READ_CONTACTS;
            default:
                // Any code not listed here, including codes used by other requests, gives null.
                return null;
        }
    }

    /**
     * Asks the user for the permission unless it is already granted.
     *
     * @return true if the permission was already granted, false if it has been asked for
     */
    public boolean checkSelfPermission(Activity activity, String permission, int requestCode) {
        // Only an already granted permission returns true here. A grant made after asking is
        // reported later to onRequestPermissionsResult with the same requestCode.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // If the user refused with "don't ask again", the system answers with a denial at once and
        // shows no prompt.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
