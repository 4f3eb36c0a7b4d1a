// Stand-in for Firebase Realtime Database (hosted database not available here): an in-memory JSON tree loaded from the file named by system property firebase.database.json.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Map.Entry<Query, ValueEventListener>> listeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private FirebaseDatabase() {
        try (Reader reader = new FileReader(System.getProperty("firebase.database.json", ""))) {
            Object tree = fromJson(JsonParser.parseReader(reader));
            if (tree instanceof Map) {
                root.putAll((Map<String, Object>) tree);
            }
        } catch (IOException e) {
            // No file: the tree starts empty
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Ignored here. Firebase turns on its disk cache, and throws if this is called after the
     * instance is first used.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    /**
     * The path is split and rejoined without checks here, whereas Firebase throws on keys
     * containing '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    /** Paths are kept as "" for the root or "/a/b". */
    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                sb.append('/').append(s);
            }
        }
        return sb.toString();
    }

    /** A copy of the value at path, or null when there is none. */
    synchronized Object read(String path) {
        Object node = root;
        for (String s : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        }
        return tree(node);
    }

    /** Writes each value at base plus its key (null removes), then tells the listeners concerned. */
    @SuppressWarnings("unchecked")
    synchronized void update(String base, Map<String, Object> values) {
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String path = base + normalize(e.getKey());
            paths.add(path);
            List<String> segs = segments(path);
            Map<String, Object> node = root;
            for (String s : segs.subList(0, segs.size() - 1)) {
                Object next = node.get(s);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    node.put(s, next);
                }
                node = (Map<String, Object>) next;
            }
            Object value = tree(e.getValue());
            if (value == null) {
                node.remove(segs.get(segs.size() - 1));
            } else {
                node.put(segs.get(segs.size() - 1), value);
            }
        }
        for (Map.Entry<Query, ValueEventListener> l : listeners) {
            for (String path : paths) {
                String a = l.getKey().path + "/";
                if (a.startsWith(path + "/") || (path + "/").startsWith(a)) {
                    deliver(l.getKey(), l.getValue());
                    break;
                }
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        listeners.add(new SimpleEntry<>(query, listener));
        deliver(query, listener);
    }

    synchronized void unlisten(ValueEventListener listener) {
        listeners.removeIf(l -> l.getValue() == listener);
    }

    /** Posts the query's current snapshot to the main thread, as the real client calls back. */
    void deliver(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = query.snapshot();
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    private static List<String> segments(String path) {
        List<String> parts = Arrays.asList(path.split("/"));
        return parts.subList(1, parts.size());
    }

    /** Deep copy in tree form: maps as LinkedHashMap, whole numbers as Long; empty maps become null. */
    static Object tree(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = tree(e.getValue());
                if (child != null) {
                    copy.put(String.valueOf(e.getKey()), child);
                }
            }
            return copy.isEmpty() ? null : copy;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                map.put(e.getKey(), fromJson(e.getValue()));
            }
            return map;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) p.getAsLong() : (Object) d;
        }
        return p.getAsString();
    }
}
