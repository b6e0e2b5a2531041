// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** A field Realm indexes for faster queries; the in-memory store has no indexes. */
@Target(ElementType.FIELD)
public @interface Index {
}
