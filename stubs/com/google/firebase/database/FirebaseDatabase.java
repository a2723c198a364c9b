// Stand-in for Firebase Realtime Database (not served here): a working in-memory tree, one per
// running application. Values are kept as maps, Long, Double, Boolean and String; objects are
// mapped through Jackson. Listeners are called on the main looper, as the real client does.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true);
    /** Firebase's key order: keys that are integers first, by value, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };
    private static FirebaseDatabase instance;

    private final Application app;
    private final Map<String, Object> root = new TreeMap<>(KEY_ORDER);
    final List<Query.Registration> registrations = new ArrayList<>();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastPushTime;
    private final char[] lastRandom = new char[12];

    private FirebaseDatabase(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.app != current) instance = new FirebaseDatabase(current);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    /**
     * Any key of at most ten characters that reads as a canonical integer counts here, so
     * 9999999999 sorts as a number and -1234567890, eleven characters long, sorts as a string;
     * Firebase instead takes exactly the keys that fit in a 32-bit int.
     */
    static Long asIndex(String key) {
        if (key.isEmpty() || key.length() > 10 || !key.matches("-?\\d+") || key.startsWith("-0")
                || (key.length() > 1 && key.startsWith("0"))) return null;
        return Long.parseLong(key);
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Writes an already normalized value (null removes), prunes emptied parents, tells listeners. */
    @SuppressWarnings("unchecked")
    synchronized void set(List<String> path, Object value) {
        // At the root only a map is kept here: getReference().setValue(5) leaves the tree empty
        // and reads back as null, while the real database can hold a plain value at its root.
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
        } else {
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> node = root;
            for (String key : path.subList(0, path.size() - 1)) {
                parents.add(node);
                Object next = node.get(key);
                if (!(next instanceof Map)) {
                    if (value == null) return;
                    next = new TreeMap<String, Object>(KEY_ORDER);
                    node.put(key, next);
                }
                node = (Map<String, Object>) next;
            }
            if (value == null) node.remove(path.get(path.size() - 1));
            else node.put(path.get(path.size() - 1), value);
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
        }
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            if (related(registration.query.path, path)) registration.schedule();
        }
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** Turns a value given to setValue into the tree's form, resolving server values at path. */
    @SuppressWarnings("unchecked")
    Object normalize(Object value, List<String> path) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Character || value instanceof Enum) return value.toString();
        if (value instanceof List) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
            return normalize(map, path);
        }
        if (!(value instanceof Map)) return normalize(MAPPER.convertValue(value, Map.class), path);
        Map<String, Object> given = (Map<String, Object>) value;
        if (given.containsKey(".sv")) {
            Object sv = given.get(".sv");
            if ("timestamp".equals(sv)) return System.currentTimeMillis();
            Object old = get(path);
            Number delta = (Number) ((Map<String, Object>) sv).get("increment");
            return normalize((old instanceof Number ? ((Number) old).longValue() : 0L) + delta.longValue(), path);
        }
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        // Keys are not checked here, while the real client throws DatabaseException for keys
        // containing . # $ [ or ].
        for (Map.Entry<String, Object> e : given.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.add(e.getKey());
            Object child = normalize(e.getValue(), childPath);
            if (child != null && !(child instanceof Map && ((Map<?, ?>) child).isEmpty())) map.put(e.getKey(), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Time-ordered unique key: 8 characters of the time, 12 random ones, raised by one in the same ms. */
    synchronized String pushKey() {
        final String chars = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            int i = 11;
            while (i >= 0 && lastRandom[i] == chars.charAt(63)) lastRandom[i--] = chars.charAt(0);
            if (i >= 0) lastRandom[i] = chars.charAt(chars.indexOf(lastRandom[i]) + 1);
            now = lastPushTime;
        } else {
            for (int i = 0; i < 12; i++) lastRandom[i] = chars.charAt((int) (Math.random() * 64));
        }
        lastPushTime = now;
        char[] time = new char[8];
        for (int i = 7; i >= 0; i--, now /= 64) time[i] = chars.charAt((int) (now % 64));
        return new String(time) + new String(lastRandom);
    }
}
