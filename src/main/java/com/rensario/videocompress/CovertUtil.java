/*
 * Loads the native "compress" library and exposes its frame conversion between byte buffers.
 */
package com.rensario.videocompress;

import java.nio.ByteBuffer;

public class CovertUtil {

    static {
        System.loadLibrary("compress");
    }

    public static native int convertVideoFrame(ByteBuffer src, ByteBuffer dest, int destFormat, int width, int height, int padding, int swap);
}
