// Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): a location with an
// optional orderByChild and limitToFirst / limitToLast, read through value listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private String orderBy;
    private int first = -1, last = -1;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query with(String orderBy, int first, int last) {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.first = first;
        q.last = last;
        return q;
    }

    /**
     * A second orderByChild just replaces the first here, while the real client throws
     * IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String key) {
        return with(key, first, last);
    }

    /**
     * Limits stack here, so limitToFirst followed by limitToLast keeps both and applies the first,
     * then the last. The real client throws IllegalArgumentException when a limit is already set,
     * and also for a limit below 1. Here, a limit of 0 reads as no children and a negative one as
     * no limit.
     */
    public Query limitToFirst(int n) {
        return with(orderBy, n, last);
    }

    public Query limitToLast(int n) {
        return with(orderBy, first, n);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.mainHandler.post(() -> listener.onDataChange(snapshot()));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration registration = new Registration(this, listener);
        synchronized (db) {
            db.registrations.add(registration);
        }
        registration.schedule();
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (db) {
            db.registrations.removeIf(r -> r.listener == listener && r.query.path.equals(path));
        }
    }

    DataSnapshot snapshot() {
        Object value = db.get(path);
        if ((orderBy == null && first < 0 && last < 0) || !(value instanceof Map)) {
            return new DataSnapshot(getRef(), value);
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
        if (orderBy != null) {
            entries.sort(Comparator.comparing((Map.Entry<String, Object> e) -> childValue(e.getValue()), Query::compareValues)
                    .thenComparing(Map.Entry::getKey, FirebaseDatabase.KEY_ORDER));
        }
        if (first >= 0 && entries.size() > first) entries = entries.subList(0, first);
        if (last >= 0 && entries.size() > last) entries = entries.subList(entries.size() - last, entries.size());
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) ordered.put(e.getKey(), e.getValue());
        return new DataSnapshot(getRef(), ordered.isEmpty() ? null : ordered);
    }

    private Object childValue(Object child) {
        return child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null;
    }

    /** Firebase's value order: missing, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** A lasting listener: told once now and again whenever the value below its location changes. */
    static class Registration {
        final Query query;
        final ValueEventListener listener;
        private boolean told;
        private Object lastValue;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void schedule() {
            query.db.mainHandler.post(() -> {
                synchronized (query.db) {
                    if (!query.db.registrations.contains(this)) return;
                }
                DataSnapshot snapshot = query.snapshot();
                Object value = DataSnapshot.plain(snapshot.value);
                if (told && Objects.equals(value, lastValue)) return;
                told = true;
                lastValue = value;
                listener.onDataChange(snapshot);
            });
        }
    }
}
