// Stand-in for CameraView 1.x (a device): hears of captured pictures and videos.
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }
}
