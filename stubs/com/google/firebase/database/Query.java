// Stand-in for Firebase Realtime Database's Query (hosted database not available here): reads the in-memory tree.
package com.google.firebase.database;

import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private final String orderKey;
    private final String equalValue;

    Query(FirebaseDatabase db, String path, String orderKey, String equalValue) {
        this.db = db;
        this.path = path;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    /**
     * On its own this only records the key. Children keep tree order here, unlike Firebase, which
     * returns them sorted by that child.
     */
    public Query orderByChild(String key) {
        return new Query(db, path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderKey, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.deliver(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The node at path; with equalTo, only the children whose child orderKey equals the value. */
    DataSnapshot snapshot() {
        Object value = db.read(path);
        if (equalValue != null && value instanceof Map) {
            Map<?, ?> children = (Map<?, ?>) value;
            children.values().removeIf(
                    c -> !(c instanceof Map) || !equalValue.equals(((Map<?, ?>) c).get(orderKey)));
            if (children.isEmpty()) {
                value = null;
            }
        }
        return new DataSnapshot(key(), value);
    }
}
