// Stand-in for the Android Image Cropper's CropImageView (com.theartofdev.edmodo.cropper.CropImageView).
// The app only names its guideline setting when it asks CropImage for the crop screen.
package com.theartofdev.edmodo.cropper;

/**
 * A plain final class here that cannot be created; the library's CropImageView is an Android view.
 */
public final class CropImageView {

    /** When the crop window's guidelines show; the stand-in's crop screen has no crop window. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private CropImageView() {
    }
}
