package com.google.firebase.database;

/** Stand-in (stubs/) for a Realtime Database error; the in-memory tree never raises one. */
public class DatabaseError {
}
