// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

/** The model classes by class name. */
public class RealmSchema {
    private static Map<String, Class<?>> models;
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema() {
    }

    /** The schema of a Realm: every model class of the app. */
    static RealmSchema ofModels() {
        RealmSchema schema = new RealmSchema();
        modelClasses().forEach((name, type) -> {
            Field primaryKey = Store.primaryKeyField(type);
            RealmObjectSchema objectSchema = schema.create(name);
            if (primaryKey != null) objectSchema.addPrimaryKey(primaryKey.getName());
        });
        return schema;
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    /**
     * A class of the same name is silently replaced here, whereas Realm's create throws
     * IllegalArgumentException when the class already exists.
     */
    public RealmObjectSchema create(String className) {
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }

    public void remove(String className) {
        classes.remove(className);
    }

    /**
     * Realm's build lists the app's model classes; here they are found once, in the directories
     * of the class path (libraries in jars hold none), among the classes that name RealmObject or RealmModel.
     */
    private static synchronized Map<String, Class<?>> modelClasses() {
        if (models != null) return models;
        models = new HashMap<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Paths.get(entry);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> paths = Files.walk(root)) {
                for (Iterator<Path> it = paths.filter(p -> p.toString().endsWith(".class")).iterator(); it.hasNext(); ) {
                    Path file = it.next();
                    String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                    if (!bytes.contains("io/realm/RealmObject") && !bytes.contains("io/realm/RealmModel")) continue;
                    String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                    Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, RealmSchema.class.getClassLoader());
                    if (RealmModel.class.isAssignableFrom(type) && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
                        models.put(Store.className(type), type);
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return models;
    }
}
