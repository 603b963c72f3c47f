package com.google.firebase.storage;

/** Stand-in (stubs/) for a Firebase Storage upload; putFile hands its snapshot over a Task. */
public class UploadTask {
    public static class TaskSnapshot {
    }
}
