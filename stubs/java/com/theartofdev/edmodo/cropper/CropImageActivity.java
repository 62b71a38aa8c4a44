// Stand-in for Android-Image-Cropper: crops the centre of the given image to the aspect ratio, no screen.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int ratioX = getIntent().getIntExtra(CropImage.EXTRA_RATIO_X, 1);
        int ratioY = getIntent().getIntExtra(CropImage.EXTRA_RATIO_Y, 1);
        try {
            Bitmap source;
            try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
                source = BitmapFactory.decodeStream(in);
            }
            int w = source.getWidth();
            int h = source.getHeight();
            // The largest centred rectangle of ratioX:ratioY inside the image.
            int cw = w;
            int ch = (int) ((long) w * ratioY / ratioX);
            if (ch > h) {
                ch = h;
                cw = (int) ((long) h * ratioX / ratioY);
            }
            Bitmap cropped = Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
            File out = new File(getCacheDir(), "cropped-" + UUID.randomUUID() + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        } catch (Exception e) {
            // Any failure, such as an image that does not decode or a zero ratioX, gives
            // RESULT_CANCELED; the real activity answers errors with its own error result code.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
