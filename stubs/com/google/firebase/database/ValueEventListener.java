// Stand-in for Firebase Realtime Database's ValueEventListener (hosted database not available here).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
