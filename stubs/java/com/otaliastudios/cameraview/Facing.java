// Stand-in for CameraView 1.x (a device): which camera is used.
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
