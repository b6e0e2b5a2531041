// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** A field that may not hold null; the in-memory store keeps it like any other. */
@Target(ElementType.FIELD)
public @interface Required {
}
