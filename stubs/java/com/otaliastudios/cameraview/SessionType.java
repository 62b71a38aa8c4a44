// Stand-in for CameraView 1.x (a device): taking pictures or videos.
package com.otaliastudios.cameraview;

public enum SessionType {
    PICTURE, VIDEO
}
