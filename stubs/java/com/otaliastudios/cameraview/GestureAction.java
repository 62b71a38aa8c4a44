// Stand-in for CameraView 1.x (a device): what a gesture does.
package com.otaliastudios.cameraview;

public enum GestureAction {
    ZOOM, FOCUS_WITH_MARKER
}
