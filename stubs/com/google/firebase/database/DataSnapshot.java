package com.google.firebase.database;

/** Stand-in (stubs/) for the value read at a Realtime Database location. */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return type.cast(value);
    }
}
