package com.norvelia;

/**
 * Permission name constants; the two custom ones are scoped by the package prefix in their names.
 */
public final class Manifest {
    public static final class permission {
        public static final String ACCESS_FINE_LOCATION="android.permission.ACCESS_FINE_LOCATION";
        /**
         * This value must match the permission declared in the manifest, or messaging registration
         * will not be granted.
         */
        public static final String C2D_MESSAGE="com.sampletravel.passengers.permission.C2D_MESSAGE";
        public static final String CAMERA="android.permission.CAMERA";
        /** Held by this app alone: the tracker and the job screen take the driver's location only from it. */
        public static final String DRIVER_LOCATION="com.norvelia.permission.DRIVER_LOCATION";
        public static final String MAPS_RECEIVE="com.sampletravel.passengers.permission.MAPS_RECEIVE";
        public static final String READ_PHONE_STATE="android.permission.READ_PHONE_STATE";
        public static final String WRITE_EXTERNAL_STORAGE="android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
