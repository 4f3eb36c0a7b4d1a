// Stand-in for Firebase Realtime Database's DataSnapshot (hosted database not available here): a copy of one node.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        String childKey = key;
        Object node = value;
        for (String s : FirebaseDatabase.normalize(path).split("/")) {
            if (!s.isEmpty()) {
                childKey = s;
                node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
            }
        }
        return new DataSnapshot(childKey, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Object getValue() {
        return value;
    }

    /**
     * A plain cast here, unlike Firebase, which also converts maps into objects of the given class
     * and numbers between types.
     */
    public <T> T getValue(Class<T> type) {
        return type.cast(value);
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
