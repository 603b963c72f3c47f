package com.google.firebase.storage;

/**
 * Stand-in (stubs/) for Firebase Storage: the bucket is a folder in the app's own files, so the
 * download URL of a stored file is a file URL that universal-image-loader shows.
 */
public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
