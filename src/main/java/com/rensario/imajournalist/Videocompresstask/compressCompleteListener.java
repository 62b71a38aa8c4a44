/*
 * Callback receiving the file path a video compression produced.
 */
package com.rensario.imajournalist.Videocompresstask;

public interface compressCompleteListener {

    public void onComplete(String outputPath);
}
