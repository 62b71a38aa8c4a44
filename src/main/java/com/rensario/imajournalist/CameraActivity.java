/*
 * Shows a live camera preview and returns one captured photo or video to the calling activity
 * through setResult, then finishes. A tap on the take button captures a picture. A long press
 * starts recording into a Journalist folder under the public DCIM directory, first asking for
 * storage write permission if it is missing, and a later tap stops the recording. The taking_video
 * flag ties these handlers together: it decides what a tap does and is cleared when the video
 * ends. Both capture paths put a "type" extra ("image" or "video") into the result intent, plus a
 * file URI string under the matching key.
 */
package com.rensario.imajournalist;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Gesture;
import com.otaliastudios.cameraview.GestureAction;
import com.otaliastudios.cameraview.SessionType;
import com.otaliastudios.cameraview.VideoQuality;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener,View.OnLongClickListener {
    private CameraView cameraView;
    private Button take,flash,facing;
    private ProgressBar progressBar;

    /**
     * True from the moment video capture starts until the video is stopped or delivered; while it
     * is true, a tap on the take button ends recording instead of taking a picture.
     */
    private boolean taking_video=false;

    /**
     * Labels for the three flash states; flash_type holds one of them, and the flash button steps
     * through them in a fixed cycle.
     */
    private final String FLASH_OFF = "flash_off";
    private final String FLASH_ON = "flash_on";
    private final String FLASH_AUTO = "flash_auto";

    /**
     * Starts at FLASH_OFF, so the first press of the flash button selects AUTO.
     */
    private String flash_type = FLASH_OFF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        cameraView = findViewById(R.id.camera_view);
        progressBar = findViewById(R.id.camera_progress);
        take = findViewById(R.id.take);
        flash = findViewById(R.id.flash);
        facing = findViewById(R.id.facing);

        take.setOnClickListener(this);
        flash.setOnClickListener(this);
        facing.setOnClickListener(this);

        // Only the take button has a long-press handler; it is the way to start video recording.
        take.setOnLongClickListener(this);




        // Recorded video is capped at 720p, pinch zooms, and a tap focuses and shows a marker at
        // the touched point.
        cameraView.setVideoQuality(VideoQuality.MAX_720P);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        cameraView.mapGesture(Gesture.TAP, GestureAction.FOCUS_WITH_MARKER);

        cameraView.start();

       // Receives finished captures; each callback sets the activity result and closes the screen,
       // except when writing the picture fails.
       cameraView.addCameraListener(new CameraListener() {
           @Override
           public void onPictureTaken(byte[] picture) {
               super.onPictureTaken(picture);

               progressBar.setVisibility(View.VISIBLE);

               // The JPEG bytes go into a new temp file named image*.jpg in the default temp
               // directory, so the caller receives only a file URI and never the bytes themselves.
               File destroyable = null;
               try {
                   destroyable = File.createTempFile("image", ".jpg");
                   FileOutputStream fos = new FileOutputStream(destroyable);

                   // The inner finally closes the stream even if write throws; the IOException
                   // still reaches the outer catch, which logs it, hides the progress bar and
                   // leaves the activity open without a result.
                   try {
                       fos.write(picture);
                   } finally {
                       fos.close();
                   }
                   Uri imageUri = Uri.fromFile(destroyable);
                   Log.i("image111",imageUri.toString());
                   Intent intent = new Intent();
                   intent.putExtra("type", "image");
                   intent.putExtra("image",imageUri.toString());

                   setResult(RESULT_OK, intent);

                   progressBar.setVisibility(View.GONE);


                   finish();
               } catch (IOException e) {
                   e.printStackTrace();
                   progressBar.setVisibility(View.GONE);
               }


           }

           @Override
           public void onVideoTaken(File video) {
               super.onVideoTaken(video);



               Intent intent = new Intent();
               intent.putExtra("type", "video");
               intent.putExtra("video",Uri.fromFile(video).toString());

               setResult(RESULT_OK, intent);

               progressBar.setVisibility(View.GONE);
               taking_video=false;

               cameraView.setSessionType(SessionType.PICTURE);

               finish();


           }
       });


    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recording is stopped before the camera is released, so a video in progress is ended when
        // the activity leaves the foreground.
        cameraView.stopCapturingVideo();
        cameraView.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.stopCapturingVideo();
        cameraView.stop();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // A tap either takes a picture or, while recording, ends the video; the finished file
            // is then delivered to onVideoTaken, which sets the result and finishes.
            case R.id.take:
                if (!taking_video) {
                    cameraView.capturePicture();
                }
                else
                {
                    taking_video=false;
                    cameraView.stopCapturingVideo();
                    cameraView.setSessionType(SessionType.PICTURE);
                    take.setBackground(getResources().getDrawable(R.drawable.take_null));
                }
                break;

            case R.id.flash:
                // Flash cycles OFF to AUTO to ON and back to OFF, keeping flash_type, the camera
                // setting and the button drawable in step.
                switch (flash_type)
                {
                    case FLASH_OFF:

                        flash_type =FLASH_AUTO;
                        cameraView.setFlash(Flash.AUTO);
                        flash.setBackground(getResources().getDrawable(R.drawable.flash_auto));
                        break;

                    case FLASH_AUTO:

                        flash_type =FLASH_ON;
                        cameraView.setFlash(Flash.ON);

                        flash.setBackground(getResources().getDrawable(R.drawable.flash_on));
                        break;

                    case FLASH_ON:
                        flash_type = FLASH_OFF;
                        cameraView.setFlash(Flash.OFF);

                        flash.setBackground(getResources().getDrawable(R.drawable.flash_off));
                        break;
                }
                break;

            case R.id.facing:
                // Toggles between the front and back cameras.
                switch (cameraView.getFacing())
                {
                    case FRONT: cameraView.setFacing(Facing.BACK); break;
                    case BACK: cameraView.setFacing(Facing.FRONT); break;
                }
                break;


        }
    }

    @Override
    public boolean onLongClick(View view) {

        switch (view.getId())
        {
            case R.id.take:
                // Video is written to public external storage, so WRITE_EXTERNAL_STORAGE is
                // needed; without it this press only requests the permission, and recording starts
                // later in onRequestPermissionsResult if the user grants it.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                }
                else {
                    cameraView.setSessionType(SessionType.VIDEO);
                    // Each file is named video<current millis>.mp4 inside DCIM/Journalist; mkdirs
                    // returns false both on failure and when the folder already exists, so the log
                    // line also appears on every recording after the first.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"Journalist");
                    File video = new File(dir,"video"+System.currentTimeMillis()+".mp4");
                    if (!dir.mkdirs()) {
                        Log.i("file ","Directory not creaed");
                    }
                    cameraView.startCapturingVideo(video);
                    take.setBackground(getResources().getDrawable(R.drawable.taking_video));
                    taking_video=true;

                }


                break;
        }

        // Returning true consumes the long press, so it is not also delivered to onClick as a tap.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Request code 10 must match the one used in onLongClick; only a granted first result
        // starts recording, using the same steps as the long-press branch.
        if (requestCode==10 && grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraView.setSessionType(SessionType.VIDEO);
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"Journalist");
            File video = new File(dir,"video"+System.currentTimeMillis()+".mp4");
            if (!dir.mkdirs()) {
                Log.i("file ","Directory not creaed");
            }
            cameraView.startCapturingVideo(video);
            take.setBackground(getResources().getDrawable(R.drawable.taking_video));
            taking_video=true;
        }
    }
}
