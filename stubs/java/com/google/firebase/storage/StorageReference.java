// Stand-in for Firebase Storage: one stored file, uploaded at once, reported later on the main thread.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Uploads write the bytes synchronously under the storage folder before the task is returned;
 * unlike Firebase, only file: addresses or plain paths are accepted.
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** Uploads a local file (file: address or plain path). */
    public UploadTask putFile(Uri uri) {
        try {
            if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
                throw new IOException("Only file: addresses can be uploaded: " + uri);
            }
            return putBytes(Files.readAllBytes(new File(uri.getPath()).toPath()));
        } catch (IOException e) {
            return new UploadTask(0, e);
        }
    }

    public UploadTask putBytes(byte[] bytes) {
        try {
            File file = new File(FirebaseStorage.FOLDER, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return new UploadTask(bytes.length, null);
        } catch (IOException e) {
            return new UploadTask(0, e);
        }
    }

    /** The http address of the stored file, with a random access token as real addresses carry. */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        Exception error = null;
        Uri uri = null;
        try {
            if (!new File(FirebaseStorage.FOLDER, path).isFile()) {
                throw new IOException("Object does not exist at location.");
            }
            // The token is new on each call and the server never checks it.
            uri = Uri.parse(FirebaseStorage.baseUrl() + Uri.encode(path)
                    + "?alt=media&token=" + UUID.randomUUID());
        } catch (IOException e) {
            error = e;
        }
        final Uri result = uri;
        final Exception failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    source.setResult(result);
                } else {
                    source.setException(failure);
                }
            }
        });
        return source.getTask();
    }
}
