// Stand-in for Firebase Realtime Database's DatabaseReference (hosted database not available here): writes the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, this.path + FirebaseDatabase.normalize(path));
    }

    /**
     * Does nothing here; Firebase keeps this location's data fresh in its local cache.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public Task<Void> setValue(Object value) {
        db.update(path, Collections.singletonMap("", value));
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        db.update(path, update);
        return Tasks.forResult(null);
    }
}
