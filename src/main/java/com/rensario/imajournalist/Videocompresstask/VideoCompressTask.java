package com.rensario.imajournalist.Videocompresstask;

import android.os.AsyncTask;

import com.rensario.videocompress.MediaController;

import java.io.File;
import java.io.IOException;

import net.ypresto.qtfaststart.QtFastStart;

/**
 * Takes a source path and an intermediate output path. It returns a temp file path holding the
 * fast-start copy, or the intermediate path when no copy was moved.
 */
public class VideoCompressTask extends AsyncTask<String,String,String> {

    private compressCompleteListener compressCompleteListener;

    @Override
    protected String doInBackground(String... strings) {
        MediaController.getInstance().convertVideo(strings[0],strings[1]);
        File inFile = new File(strings[1]);
        File outFile = null;
        try {
            outFile = File.createTempFile("video",".mp4");
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean moved = false;
        try {
            // Moves the MP4 index to the front so playback can start before the whole file
            // downloads.
            moved = QtFastStart.fastStart(inFile,outFile);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (QtFastStart.MalformedFileException e) {
            e.printStackTrace();
        } catch (QtFastStart.UnsupportedFileException e) {
            e.printStackTrace();
        }
        // Without a moved copy (already fast-start, or fast start failed) the converted file itself
        // is the result; otherwise it is removed once it has been copied.
        if (!moved) {
            outFile.delete();
            return inFile.getAbsolutePath();
        }
        inFile.delete();
        return outFile.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        compressCompleteListener.onComplete(s);
    }

    public void addOnCompressComleteListener(compressCompleteListener mListener) {
        this.compressCompleteListener = mListener;
    }
}
