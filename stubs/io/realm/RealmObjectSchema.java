// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

import java.util.Arrays;

/**
 * One class of the schema. Only its primary key is kept: the rest of the migration calls
 * describe columns of a stored file, which the in-memory store does not have.
 */
public class RealmObjectSchema {
    private final String className;
    private String primaryKey;

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public boolean hasPrimaryKey() {
        return primaryKey != null;
    }

    public String getPrimaryKey() {
        if (primaryKey == null) throw new IllegalStateException(className + " doesn't have a primary key.");
        return primaryKey;
    }

    /**
     * The type and every attribute other than PRIMARY_KEY are ignored, and a field name already in
     * use does not throw, unlike Realm's addField.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) primaryKey = fieldName;
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (fieldName.equals(primaryKey)) primaryKey = null;
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        if (currentFieldName.equals(primaryKey)) primaryKey = newFieldName;
        return this;
    }

    /**
     * Any primary key already set is silently replaced here, whereas Realm's addPrimaryKey throws
     * when the class already has one.
     */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        primaryKey = fieldName;
        return this;
    }

    /** Applies the function to each stored row of the class: a schema here has none. */
    public RealmObjectSchema transform(Function function) {
        return this;
    }
}
