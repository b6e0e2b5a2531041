// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

import java.util.HashMap;
import java.util.Map;

/** A row seen by a migration's transform, its fields by name. */
public class DynamicRealmObject {
    private final Map<String, Object> values = new HashMap<>();

    DynamicRealmObject() {
    }

    public void set(String fieldName, Object value) {
        values.put(fieldName, value);
    }

    public void setString(String fieldName, String value) {
        values.put(fieldName, value);
    }

    /**
     * A field that was never set makes this throw NullPointerException; Realm reads the field from
     * the stored row instead.
     */
    public int getInt(String fieldName) {
        return ((Number) values.get(fieldName)).intValue();
    }
}
