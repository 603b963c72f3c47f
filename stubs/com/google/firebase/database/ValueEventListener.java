package com.google.firebase.database;

/** Stand-in (stubs/) for a Realtime Database value listener. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
