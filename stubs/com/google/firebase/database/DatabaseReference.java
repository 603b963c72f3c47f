package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;

/** Stand-in (stubs/) for a Realtime Database location. */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public Task<Void> setValue(Object value) {
        // Each exact path holds its own value here, so unlike Firebase a write reaches neither its
        // parent's listeners nor its children's.
        database.values.put(path, value);
        for (ValueEventListener listener : new ArrayList<>(database.listenersOf(path))) {
            deliver(listener);
        }
        return FirebaseApp.onMainThread(() -> null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listenersOf(path).add(listener);
        deliver(listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.listenersOf(path).remove(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        deliver(listener);
    }

    private void deliver(ValueEventListener listener) {
        FirebaseApp.onMainThread(() -> {
            listener.onDataChange(new DataSnapshot(database.values.get(path)));
            return null;
        });
    }
}
