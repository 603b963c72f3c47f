package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stand-in (stubs/) for a Firebase Storage location. */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(path + "/" + name);
    }

    /**
     * Gives a plain Task of the snapshot, where Firebase returns an UploadTask with progress and
     * cancel controls.
     */
    public Task<UploadTask.TaskSnapshot> putFile(Uri file) {
        return FirebaseApp.onMainThread(() -> {
            Context context = FirebaseApp.getApplicationContext();
            File stored = stored();
            stored.getParentFile().mkdirs();
            try (InputStream in = context.getContentResolver().openInputStream(file)) {
                if (in == null) {
                    throw new FileNotFoundException(file.toString());
                }
                Files.copy(in, stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new UploadTask.TaskSnapshot();
        });
    }

    public Task<Uri> getDownloadUrl() {
        return FirebaseApp.onMainThread(() -> {
            File stored = stored();
            if (!stored.exists()) {
                // A missing object fails with FileNotFoundException here; Firebase fails with a
                // StorageException whose code is object-not-found.
                throw new FileNotFoundException("Object does not exist at location " + path);
            }
            return Uri.fromFile(stored);
        });
    }

    private File stored() {
        return new File(FirebaseApp.getApplicationContext().getFilesDir(), "firebase_storage_stand_in" + path);
    }
}
