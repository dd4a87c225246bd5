// Stand-in for the Android Image Cropper's CropImageActivity (com.theartofdev.edmodo.cropper.CropImageActivity):
// the crop screen that CropImage.ActivityBuilder.getIntent starts. Without a source Uri it first
// lets the user pick an image (ACTION_GET_CONTENT). It then crops with Android's own Bitmap calls
// on a worker thread: decode (scaled down to at most 2048 pixels a side), turn upright as the
// image's EXIF orientation says, cut the largest centred part with the aspect ratio asked for
// (the whole image when the ratio is not fixed), and write it in the format and quality asked for
// to the output Uri, or to a new JPEG in the cache folder. It finishes with RESULT_OK and the
// Uri, or with result code 204 and the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the library's own crop screen, which shows the image in a crop window that the user can
 * move and resize before confirming, this screen shows only a centred progress spinner and never
 * lets the user choose the area: the crop is always the largest centred part of the image with the
 * aspect ratio asked for. The user's only choice is which image to pick, and only when no source
 * Uri was given.
 */
public class CropImageActivity extends Activity {

    static final int RESULT_ERROR = 204;
    private static final int REQUEST_PICK_IMAGE = 200;
    private static final int MAX_DECODE_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence title = getIntent().getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null && title.length() > 0) {
            setTitle(title);
        }
        FrameLayout content = new FrameLayout(this);
        content.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(content);

        if (savedInstanceState != null) {
            return; // the pick or the crop under way before the restart reports on its own
        }
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        } else {
            cropInBackground(source);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            cropInBackground(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void cropInBackground(final Uri source) {
        final Intent options = getIntent();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri output = null;
                Exception error = null;
                try {
                    output = crop(source, options);
                } catch (Exception e) {
                    error = e;
                }
                final Intent result = new Intent();
                final int code;
                if (error == null) {
                    result.putExtra(CropImage.EXTRA_RESULT_URI, output);
                    result.setData(output);
                    code = RESULT_OK;
                } else {
                    result.putExtra(CropImage.EXTRA_ERROR, error);
                    code = RESULT_ERROR;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(code, result);
                        finish();
                    }
                });
            }
        }, "CropImageActivity").start();
    }

    private Uri crop(Uri source, Intent options) throws IOException {
        Bitmap decoded = decode(source);
        try {
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            int cropWidth = width;
            int cropHeight = height;
            int degrees = orientation(source);
            boolean quarterTurn = degrees == 90 || degrees == 270;
            if (options.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
                // The ratio is of the upright image, so it is turned with the image.
                double ratioX = options.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
                double ratioY = options.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
                double ratio = quarterTurn ? ratioY / ratioX : ratioX / ratioY;
                if (width > height * ratio) {
                    cropWidth = Math.max(1, (int) Math.round(height * ratio));
                } else {
                    cropHeight = Math.max(1, (int) Math.round(width / ratio));
                }
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap cropped = Bitmap.createBitmap(decoded, (width - cropWidth) / 2, (height - cropHeight) / 2,
                    cropWidth, cropHeight, matrix, true);
            try {
                Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                        options.getStringExtra(CropImage.EXTRA_FORMAT));
                int quality = options.getIntExtra(CropImage.EXTRA_QUALITY, 90);
                Uri output = options.getParcelableExtra(CropImage.EXTRA_OUTPUT);
                if (output == null || Uri.EMPTY.equals(output)) {
                    String extension = format == Bitmap.CompressFormat.PNG ? ".png"
                            : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
                    output = Uri.fromFile(File.createTempFile("cropped", extension, getCacheDir()));
                }
                OutputStream out = ContentResolver.SCHEME_FILE.equals(output.getScheme())
                        ? new FileOutputStream(output.getPath())
                        : getContentResolver().openOutputStream(output);
                if (out == null) {
                    throw new IOException("cannot write " + output);
                }
                try {
                    if (!cropped.compress(format, quality, out)) {
                        throw new IOException("cannot encode the cropped image");
                    }
                } finally {
                    out.close();
                }
                return output;
            } finally {
                if (cropped != decoded) {
                    cropped.recycle();
                }
            }
        } finally {
            decoded.recycle();
        }
    }

    private Bitmap decode(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = open(source);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image: " + source);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > MAX_DECODE_SIDE) {
            decode.inSampleSize *= 2;
        }
        in = open(source);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, decode);
            if (bitmap == null) {
                throw new IOException("cannot decode " + source);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    /** Clockwise degrees that turn the stored image upright; 0 when unknown. */
    private int orientation(Uri source) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        try {
            InputStream in = open(source);
            try {
                int value = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (value) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private InputStream open(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("cannot read " + source);
        }
        return in;
    }
}
