// Stand-in for CameraView 1.x (a device): the recording size.
package com.otaliastudios.cameraview;

public enum VideoQuality {
    MAX_720P
}
