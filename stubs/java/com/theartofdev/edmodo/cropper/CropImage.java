// Stand-in for Android-Image-Cropper: starts CropImageActivity and reads its answer.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_RATIO_X = "aspect_ratio_x";
    static final String EXTRA_RATIO_Y = "aspect_ratio_y";

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The cropped image of a CropImageActivity answer, or null without one. */
    public static ActivityResult getActivityResult(Intent data) {
        // Reads the Intent's data, whereas the real library reads a parcelable result extra that
        // its own activity sets.
        return data == null || data.getData() == null ? null : new ActivityResult(data.getData());
    }

    public static class ActivityBuilder {
        private final Uri uri;
        private int ratioX = 1;
        private int ratioY = 1;

        ActivityBuilder(Uri uri) {
            this.uri = uri;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            ratioX = x;
            ratioY = y;
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .setData(uri)
                    .putExtra(EXTRA_RATIO_X, ratioX)
                    .putExtra(EXTRA_RATIO_Y, ratioY);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
