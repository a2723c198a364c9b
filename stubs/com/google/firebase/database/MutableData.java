// Stand-in for Firebase Realtime Database's MutableData (see FirebaseDatabase): the value a
// transaction reads and sets.
package com.google.firebase.database;

public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        return value == null ? null : FirebaseDatabase.MAPPER.convertValue(value, type);
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
