// Stand-in for Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): numbers read back
// as Long or Double, objects through Jackson.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return plain(value);
    }

    public <T> T getValue(Class<T> type) {
        return value == null ? null : FirebaseDatabase.MAPPER.convertValue(plain(value), type);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** A copy of a tree value; a map whose keys are 0..n-1 reads back as a list, as in Firebase. */
    static Object plain(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        boolean isList = true;
        int i = 0;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            isList &= e.getKey().equals(String.valueOf(i++));
            copy.put((String) e.getKey(), plain(e.getValue()));
        }
        // Only keys exactly 0..n-1 give a list. Firebase also gives a list, filling gaps with
        // null, when over half the indexes are present.
        return isList ? new ArrayList<>(copy.values()) : copy;
    }
}
