// Stand-in for CameraView 1.x (a device): a touch gesture on the preview.
package com.otaliastudios.cameraview;

public enum Gesture {
    PINCH, TAP
}
