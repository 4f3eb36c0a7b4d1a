// Stand-in for Firebase Realtime Database's DatabaseError (hosted database not available here): never raised by the in-memory tree.
package com.google.firebase.database;

public class DatabaseError {
}
