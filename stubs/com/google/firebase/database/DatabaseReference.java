// Stand-in for Firebase Realtime Database's DatabaseReference (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String part : pathString.split("/")) if (!part.isEmpty()) childPath.add(part);
        return new DatabaseReference(db, childPath);
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.set(path, db.normalize(value, path));
        if (listener != null) db.mainHandler.post(() -> listener.onComplete(null, this));
    }

    public void removeValue() {
        setValue(null);
    }

    /** Runs the handler on the current value and writes what it returns, if it succeeds. */
    public void runTransaction(Transaction.Handler handler) {
        MutableData data = new MutableData(DataSnapshot.plain(db.get(path)));
        // The handler runs exactly once, on the current value. Firebase may run it again when the
        // server's value differs.
        Transaction.Result result = handler.doTransaction(data);
        if (result.success) db.set(path, db.normalize(result.data.getValue(), path));
        DataSnapshot snapshot = new DataSnapshot(this, db.get(path));
        db.mainHandler.post(() -> handler.onComplete(null, result.success, snapshot));
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
