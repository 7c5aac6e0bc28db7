// Stand-in for the Realm library (native code, can't run on a JVM): an in-memory object store, one per
// process, holding the very instances the app stores, in tables keyed by class. Each commit writes the
// store to its file, default.realm in the app's files folder (as JSON), as Realm keeps its file there.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each model is kept in a static list per class that every handle shares. getDefaultInstance makes
 * a new handle on each call, where Realm hands out a cached one per thread. insertOrUpdate stores
 * the caller's own object, where Realm copies its data into a managed row and leaves the passed
 * object unmanaged.
 */
public class Realm {
    private static final Map<Class<?>, List<RealmModel>> tables = new HashMap<>();
    // One writer at a time, as Realm's write transactions.
    private static final ReentrantLock writeLock = new ReentrantLock();
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    /**
     * Kept but never read in this stub.
     */
    private boolean autoRefresh;

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() first");
        }
        return new Realm();
    }

    // Results are the stored instances themselves, so they are always up to date.
    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * The lock is reentrant, so a second beginTransaction on the same thread just nests here,
     * where Realm throws IllegalStateException for a thread already in a write transaction.
     */
    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        try {
            save();
        } finally {
            writeLock.unlock();
        }
    }

    private static void save() {
        Map<String, List<RealmModel>> dump = new TreeMap<>();
        synchronized (tables) {
            for (Map.Entry<Class<?>, List<RealmModel>> table : tables.entrySet()) {
                dump.put(table.getKey().getName(), new ArrayList<>(table.getValue()));
            }
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(applicationContext.getFilesDir(), "default.realm")), "UTF-8")) {
            new Gson().toJson(dump, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Closing ends a transaction this thread left open.
    public void close() {
        while (writeLock.isHeldByCurrentThread()) {
            writeLock.unlock();
        }
    }

    /**
     * No open write transaction is checked here, nor in createObject or the delete methods, where
     * Realm throws IllegalStateException for a write made outside one.
     */
    public void insertOrUpdate(RealmModel object) {
        synchronized (tables) {
            List<RealmModel> table = table(object.getClass());
            Field key = primaryKey(object.getClass());
            Iterator<RealmModel> it = table.iterator();
            while (it.hasNext()) {
                RealmModel stored = it.next();
                if (stored == object || (key != null && equal(value(stored, key), value(object, key)))) {
                    it.remove();
                }
            }
            table.add(object);
        }
    }

    /**
     * The new object gets no primary key value here, where Realm rejects createObject without that
     * value for a class that has a primary key.
     */
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        try {
            E object = clazz.newInstance();
            synchronized (tables) {
                table(clazz).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    public void delete(Class<? extends RealmModel> clazz) {
        synchronized (tables) {
            tables.remove(clazz);
        }
    }

    public void deleteAll() {
        synchronized (tables) {
            tables.clear();
        }
    }

    /**
     * Rows are copied at this call, so a later store change never reaches this query, where a
     * Realm query reads the store when it is run.
     */
    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        synchronized (tables) {
            List<E> rows = new ArrayList<>();
            for (RealmModel object : table(clazz)) {
                rows.add(clazz.cast(object));
            }
            return new RealmQuery<>(rows);
        }
    }

    static void remove(List<? extends RealmModel> objects) {
        synchronized (tables) {
            for (RealmModel object : objects) {
                List<RealmModel> table = tables.get(object.getClass());
                if (table != null) {
                    table.removeIf(stored -> stored == object);
                }
            }
        }
    }

    // Reads the named field of an object, as a query on that field does.
    static Object value(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return value(object, c.getDeclaredField(fieldName));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + fieldName);
    }

    private static Object value(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }
}
