package com.rensario.imajournalist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private MainActivity main;
    private View composer;

    /** A tap takes a photo that returns to the composer; a camera video is then refused beside it. */
    @Test
    public void photoReturnsToComposer() throws Exception {
        ShadowActivity.IntentForResult request = openComposerAndCamera();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();
        camera.findViewById(R.id.take).performClick();
        Intent result = waitForResult(camera, "image");
        Uri photo = Uri.parse(result.getStringExtra("image"));
        assertEquals(640, BitmapFactory.decodeFile(photo.getPath()).getWidth());

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        RecyclerView images = composer.findViewById(R.id.post_images_recycler);
        assertEquals(View.VISIBLE, images.getVisibility());
        assertEquals(1, images.getAdapter().getItemCount());
        assertEquals(View.GONE, composer.findViewById(R.id.add_video).getVisibility());

        Intent video = new Intent().putExtra("type", "video").putExtra("video", Uri.fromFile(File.createTempFile("clip", ".mp4")).toString());
        shadowOf(main).receiveResult(openCamera().intent, Activity.RESULT_OK, video);
        assertEquals(main.getString(R.string.video_not_null), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, composer.findViewById(R.id.exo_player).getVisibility());
    }

    /** A long press records until the next tap; the video returns to the composer, which then refuses a camera photo. */
    @Test
    public void longPressRecordsVideo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult request = openComposerAndCamera();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();
        View take = camera.findViewById(R.id.take);
        take.performLongClick();
        Helpers.idleFor(100);
        assertFalse(camera.isFinishing());
        take.performClick();
        Intent result = waitForResult(camera, "video");
        File video = new File(Uri.parse(result.getStringExtra("video")).getPath());
        assertEquals("Journalist", video.getParentFile().getName());
        assertTrue(video.length() > 0);

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, composer.findViewById(R.id.exo_player).getVisibility());
        assertEquals(View.VISIBLE, composer.findViewById(R.id.clear).getVisibility());

        Intent photo = new Intent().putExtra("type", "image").putExtra("image", Uri.fromFile(File.createTempFile("photo", ".jpg")).toString());
        shadowOf(main).receiveResult(openCamera().intent, Activity.RESULT_OK, photo);
        assertEquals(main.getString(R.string.image_not_null), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) composer.findViewById(R.id.post_images_recycler)).getAdapter().getItemCount());
    }

    /** Without storage permission a long press asks for it, and the grant starts the recording. */
    @Test
    public void recordingWaitsForPermission() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.findViewById(R.id.take).performLongClick();
        assertEquals(10, shadowOf(camera).getLastRequestedPermission().requestCode);
        camera.findViewById(R.id.take).performClick();
        Helpers.waitUntil("photo", camera::isFinishing);
        assertEquals("image", shadowOf(camera).getResultIntent().getStringExtra("type"));

        camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.findViewById(R.id.take).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera.onRequestPermissionsResult(10, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        camera.findViewById(R.id.take).performClick();
        assertEquals("video", waitForResult(camera, "video").getStringExtra("type"));
    }

    /** The flash button cycles off, auto, on, off; the facing button flips back and front. */
    @Test
    public void flashAndFacingCycle() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CameraView view = camera.findViewById(R.id.camera_view);
        View flash = camera.findViewById(R.id.flash);
        StringBuilder flashes = new StringBuilder(view.getFlash().name());
        for (int i = 0; i < 3; i++) {
            flash.performClick();
            flashes.append(' ').append(view.getFlash());
        }
        assertEquals("OFF AUTO ON OFF", flashes.toString());
        assertEquals(Facing.BACK, view.getFacing());
        camera.findViewById(R.id.facing).performClick();
        assertEquals(Facing.FRONT, view.getFacing());
        camera.findViewById(R.id.facing).performClick();
        assertEquals(Facing.BACK, view.getFacing());
    }

    private ShadowActivity.IntentForResult openComposerAndCamera() throws Exception {
        String country = "Camland-" + UUID.randomUUID();
        Helpers.signIn("shooter" + UUID.randomUUID().toString().substring(0, 6), country);
        RuntimeEnvironment.getApplication().getSharedPreferences("first", Context.MODE_PRIVATE).edit().putString("Country", country).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Helpers.waitUntil("composer", () -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MainFragment && fragment.getView() != null) {
                    composer = fragment.getView();
                    return true;
                }
            }
            return false;
        });
        return openCamera();
    }

    private ShadowActivity.IntentForResult openCamera() {
        composer.findViewById(R.id.camera_buttton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    private static Intent waitForResult(CameraActivity camera, String type) {
        Helpers.waitUntil(type + " result", camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(type, result.getStringExtra("type"));
        return result;
    }
}
