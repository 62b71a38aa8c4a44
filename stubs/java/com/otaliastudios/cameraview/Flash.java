// Stand-in for CameraView 1.x (a device): the flash mode.
package com.otaliastudios.cameraview;

public enum Flash {
    OFF, ON, AUTO
}
