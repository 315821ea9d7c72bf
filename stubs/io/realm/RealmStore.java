/*
 * Stand-in for the storage engine of Realm (io.realm 10.x), whose native library can't load on this
 * JVM: an in-memory object store, one per Realm file path, living as long as the process. It keeps
 * the model objects themselves in one table per class (a managed object is the stored Java object,
 * so a write through its setters is what later queries read), reads and writes their fields by
 * reflection, copies objects in (by @PrimaryKey) and out, deletes them, runs write transactions
 * (one writer at a time, rolled back on cancel) and tells object change listeners after a commit.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    // Managed state of models that implement RealmModel without extending RealmObject.
    private static final Map<Object, RealmStore> OTHER_MODELS = new IdentityHashMap<>();
    private static final Map<Class<?>, ModelInfo> INFOS = new ConcurrentHashMap<>();
    private static final Object NULL_KEY = new Object();
    // Depth to which changes of linked objects count as a change of the listened object.
    private static final int LISTENER_DEPTH = 4;

    /**
     * The same Java objects serve every thread and every instance opened on this path, so other
     * threads see a write at once, even before a commit. Realm objects belong to one thread, and
     * other threads see only committed versions.
     */
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    private final Map<Class<?>, Map<Object, Object>> primaryKeys = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final List<ObjectListener> listeners = new ArrayList<>();
    /**
     * Insert, delete, list replacement, commit and cancel raise this value, but a plain field
     * write does not. A RealmResults runs its query again only when the value changes. So during a
     * transaction it can keep objects that a write has since made not match, while Realm's results
     * on the writing thread reflect the write at once.
     */
    private volatile long version;
    private Snapshot snapshot;

    /**
     * Each path gets one store, kept in memory until the process ends. Nothing is written to a
     * file, so no data outlives the process, unlike a Realm file on disk.
     */
    static RealmStore forPath(String path) {
        synchronized (STORES) {
            RealmStore store = STORES.get(path);
            if (store == null) {
                store = new RealmStore();
                STORES.put(path, store);
            }
            return store;
        }
    }

    // ---- managed state of single objects ----

    static RealmStore storeOf(Object object) {
        if (object instanceof RealmObject) {
            return ((RealmObject) object).realm$store;
        }
        synchronized (OTHER_MODELS) {
            return OTHER_MODELS.get(object);
        }
    }

    static boolean isDeleted(Object object) {
        return object instanceof RealmObject && ((RealmObject) object).realm$deleted;
    }

    private static void setStore(Object object, RealmStore store, boolean deleted) {
        if (object instanceof RealmObject) {
            ((RealmObject) object).realm$store = store;
            ((RealmObject) object).realm$deleted = deleted;
            return;
        }
        synchronized (OTHER_MODELS) {
            if (store == null) {
                OTHER_MODELS.remove(object);
            } else {
                OTHER_MODELS.put(object, store);
            }
        }
    }

    long version() {
        return version;
    }

    void touch() {
        version++;
    }

    // ---- model classes read by reflection ----

    static final class ModelInfo {
        final Class<?> type;
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        Field primaryKey;
        private Constructor<?> constructor;

        ModelInfo(Class<?> type) {
            this.type = type;
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isAnnotationPresent(Ignore.class) || byName.containsKey(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                    byName.put(field.getName(), field);
                    if (primaryKey == null && field.isAnnotationPresent(PrimaryKey.class)) {
                        primaryKey = field;
                    }
                }
            }
        }

        Field field(String name) {
            Field field = byName.get(name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + type.getSimpleName() + "'.");
            }
            return field;
        }

        Object newInstance() {
            try {
                if (constructor == null) {
                    Constructor<?> c = type.getDeclaredConstructor();
                    c.setAccessible(true);
                    constructor = c;
                }
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not create an object of " + type.getName(), e);
            }
        }
    }

    static ModelInfo info(Class<?> type) {
        ModelInfo info = INFOS.get(type);
        if (info == null) {
            info = new ModelInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RealmException("Could not read " + field, e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new RealmException("Could not write " + field, e);
        }
    }

    private static Object keyOf(Object value) {
        if (value == null) {
            return NULL_KEY;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value;
    }

    // ---- tables ----

    synchronized List<Object> rows(Class<?> type) {
        List<Object> table = tables.get(type);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    synchronized Object findByPrimaryKey(Class<?> type, Object key) {
        Map<Object, Object> index = primaryKeys.get(type);
        return index == null ? null : index.get(keyOf(key));
    }

    /**
     * The stored object is a plain instance of the model class rather than a Realm proxy, so a
     * write to its fields outside a transaction meets no check here. Realm throws
     * IllegalStateException for a change to a managed object outside a write transaction.
     */
    private synchronized void insert(Object object) {
        Class<?> type = object.getClass();
        List<Object> table = tables.get(type);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(type, table);
        }
        table.add(object);
        Field primaryKey = info(type).primaryKey;
        if (primaryKey != null) {
            Map<Object, Object> index = primaryKeys.get(type);
            if (index == null) {
                index = new HashMap<>();
                primaryKeys.put(type, index);
            }
            index.put(keyOf(get(primaryKey, object)), object);
        }
        setStore(object, this, false);
        version++;
    }

    private synchronized void rebuildPrimaryKeys() {
        primaryKeys.clear();
        for (Map.Entry<Class<?>, List<Object>> entry : tables.entrySet()) {
            Field primaryKey = info(entry.getKey()).primaryKey;
            if (primaryKey == null) {
                continue;
            }
            Map<Object, Object> index = new HashMap<>();
            for (Object object : entry.getValue()) {
                index.put(keyOf(get(primaryKey, object)), object);
            }
            primaryKeys.put(entry.getKey(), index);
        }
    }

    /**
     * Removes the objects from their tables and unlinks them: links to them become null and lists
     * drop them, as in Realm.
     */
    synchronized void delete(Collection<?> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object object : objects) {
            if (object != null && storeOf(object) == this) {
                gone.add(object);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        for (List<Object> table : tables.values()) {
            table.removeIf(gone::contains);
        }
        for (Object object : gone) {
            // A deleted object is only marked here and keeps its last field values, so it can
            // still be read. Realm throws IllegalStateException on access to a deleted object.
            setStore(object, null, true);
        }
        rebuildPrimaryKeys();
        unlink(gone);
        version++;
    }

    synchronized void deleteClass(Class<?> type) {
        List<Object> table = tables.get(type);
        if (table != null) {
            delete(new ArrayList<>(table));
        }
    }

    private void unlink(Set<Object> gone) {
        for (List<Object> table : tables.values()) {
            for (Object object : table) {
                for (Field field : info(object.getClass()).fields) {
                    Object value = get(field, object);
                    if (value instanceof RealmModel && gone.contains(value)) {
                        set(field, object, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).items.removeIf(gone::contains);
                    }
                }
            }
        }
    }

    // ---- copies ----

    /**
     * Copies an unmanaged object graph into the store and returns the managed object. An object
     * whose primary key is already stored is updated in place when update is true, else refused.
     */
    Object copyIn(Object source, boolean update, Map<Object, Object> done) {
        if (source == null) {
            return null;
        }
        if (storeOf(source) == this) {
            return source;
        }
        if (isDeleted(source)) {
            throw new IllegalArgumentException("Only valid objects can be copied to Realm.");
        }
        Object target = done.get(source);
        if (target != null) {
            return target;
        }
        ModelInfo info = info(source.getClass());
        if (info.primaryKey != null) {
            Object key = get(info.primaryKey, source);
            target = findByPrimaryKey(info.type, key);
            if (target != null && !update) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key + " .");
            }
        }
        if (target == null) {
            target = info.newInstance();
            if (info.primaryKey != null) {
                set(info.primaryKey, target, get(info.primaryKey, source));
            }
            insert(target);
        }
        done.put(source, target);
        for (Field field : info.fields) {
            if (field != info.primaryKey) {
                set(field, target, copyValueIn(field, get(field, source), get(field, target), update, done));
            }
        }
        return target;
    }

    private Object copyValueIn(Field field, Object value, Object current, boolean update, Map<Object, Object> done) {
        if (value instanceof RealmModel) {
            return copyIn(value, update, done);
        }
        if (value instanceof RealmList || (value == null && field.getType() == RealmList.class)) {
            List<Object> items = new ArrayList<>();
            if (value != null) {
                for (Object item : (RealmList<?>) value) {
                    items.add(item instanceof RealmModel ? copyIn(item, update, done) : copyPlain(item));
                }
            }
            return managedList(current, items);
        }
        return copyPlain(value);
    }

    @SuppressWarnings("unchecked")
    private RealmList<Object> managedList(Object current, List<Object> items) {
        RealmList<Object> list;
        if (current instanceof RealmList && ((RealmList<?>) current).store == this) {
            list = (RealmList<Object>) current;
            list.items.clear();
        } else {
            list = new RealmList<>();
            list.store = this;
        }
        list.items.addAll(items);
        version++;
        return list;
    }

    private static Object copyPlain(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    /**
     * Brings a model object set on a managed object (or added to a managed list) into the store,
     * as Realm does: by primary key when it has one.
     */
    Object adopt(Object object) {
        checkInTransaction();
        return copyIn(object, true, new IdentityHashMap<>());
    }

    /**
     * Makes a new managed object; the model's constructor gives the starting values.
     */
    Object create(Class<?> type, boolean withKey, Object key) {
        ModelInfo info = info(type);
        if (info.primaryKey == null && withKey) {
            throw new IllegalStateException(type.getSimpleName() + " does not have a primary key defined.");
        }
        if (info.primaryKey != null && !withKey) {
            throw new RealmException("'" + type.getSimpleName()
                    + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        Object object = info.newInstance();
        if (withKey) {
            if (findByPrimaryKey(type, key) != null) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key + " .");
            }
            set(info.primaryKey, object, key);
        }
        insert(object);
        for (Field field : info.fields) {
            if (field.getType() == RealmList.class) {
                Object value = get(field, object);
                List<Object> items = new ArrayList<>();
                if (value != null) {
                    items.addAll((RealmList<?>) value);
                }
                set(field, object, managedList(null, items));
            }
        }
        return object;
    }

    /**
     * Detached deep copy of a managed object graph; an object met twice is copied once.
     */
    static Object copyOut(Object source, Map<Object, Object> done) {
        if (source == null) {
            return null;
        }
        Object copy = done.get(source);
        if (copy != null) {
            return copy;
        }
        ModelInfo info = info(source.getClass());
        copy = info.newInstance();
        done.put(source, copy);
        for (Field field : info.fields) {
            Object value = get(field, source);
            if (value instanceof RealmModel) {
                value = copyOut(value, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) {
                    list.items.add(item instanceof RealmModel ? copyOut(item, done) : copyPlain(item));
                }
                value = list;
            } else {
                value = copyPlain(value);
            }
            set(field, copy, value);
        }
        return copy;
    }

    // ---- transactions ----

    private static final class Snapshot {
        final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
        final Map<Object, Object[]> values = new IdentityHashMap<>();
        final Map<RealmList<?>, Object[]> lists = new IdentityHashMap<>();
    }

    boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    void beginTransaction() {
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        synchronized (this) {
            snapshot = takeSnapshot();
        }
    }

    private Snapshot takeSnapshot() {
        Snapshot s = new Snapshot();
        for (Map.Entry<Class<?>, List<Object>> entry : tables.entrySet()) {
            s.tables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            for (Object object : entry.getValue()) {
                List<Field> fields = info(object.getClass()).fields;
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = get(fields.get(i), object);
                    if (values[i] instanceof RealmList) {
                        s.lists.put((RealmList<?>) values[i], ((RealmList<?>) values[i]).items.toArray());
                    }
                }
                s.values.put(object, values);
            }
        }
        return s;
    }

    void commitTransaction() {
        checkInTransaction();
        List<ObjectListener> toNotify = new ArrayList<>();
        try {
            synchronized (this) {
                adoptLinks();
                Set<Object> changed = changedObjects();
                for (ObjectListener listener : listeners) {
                    if (touches(listener.object, changed, LISTENER_DEPTH, Collections.newSetFromMap(new IdentityHashMap<>()))) {
                        toNotify.add(listener);
                    }
                }
                snapshot = null;
                version++;
            }
        } finally {
            writeLock.unlock();
        }
        for (ObjectListener listener : toNotify) {
            listener.deliver();
        }
    }

    void cancelTransaction() {
        checkInTransaction();
        try {
            synchronized (this) {
                Snapshot s = snapshot;
                snapshot = null;
                for (List<Object> table : tables.values()) {
                    for (Object object : table) {
                        if (!s.values.containsKey(object)) {
                            setStore(object, null, true);
                        }
                    }
                }
                tables.clear();
                for (Map.Entry<Class<?>, List<Object>> entry : s.tables.entrySet()) {
                    tables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
                for (Map.Entry<Object, Object[]> entry : s.values.entrySet()) {
                    Object object = entry.getKey();
                    setStore(object, this, false);
                    List<Field> fields = info(object.getClass()).fields;
                    for (int i = 0; i < fields.size(); i++) {
                        set(fields.get(i), object, entry.getValue()[i]);
                    }
                }
                for (Map.Entry<RealmList<?>, Object[]> entry : s.lists.entrySet()) {
                    @SuppressWarnings("unchecked")
                    RealmList<Object> list = (RealmList<Object>) entry.getKey();
                    list.items.clear();
                    Collections.addAll(list.items, entry.getValue());
                }
                rebuildPrimaryKeys();
                version++;
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * A setter on a managed object may have stored an unmanaged object or list in it; Realm would
     * have copied those in at once, so they are copied in here before the commit ends.
     */
    private void adoptLinks() {
        Set<Object> checked = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<Object, Object> done = new IdentityHashMap<>();
        boolean again = true;
        while (again) {
            // objects copied in by one round are checked in the next
            again = false;
            List<Object> all = new ArrayList<>();
            for (List<Object> table : tables.values()) {
                all.addAll(table);
            }
            for (Object object : all) {
                if (!checked.add(object)) {
                    continue;
                }
                again = true;
                for (Field field : info(object.getClass()).fields) {
                    Object value = get(field, object);
                    if (value instanceof RealmModel && storeOf(value) != this) {
                        set(field, object, isDeleted(value) ? null : copyIn(value, true, done));
                    } else if ((value instanceof RealmList && ((RealmList<?>) value).store != this)
                            || (value == null && field.getType() == RealmList.class)) {
                        set(field, object, copyValueIn(field, value, null, true, done));
                    }
                }
            }
        }
    }

    private Set<Object> changedObjects() {
        Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        Snapshot s = snapshot;
        for (Object object : s.values.keySet()) {
            if (storeOf(object) != this) {
                changed.add(object);
            }
        }
        for (List<Object> table : tables.values()) {
            for (Object object : table) {
                Object[] before = s.values.get(object);
                if (before == null) {
                    changed.add(object);
                    continue;
                }
                List<Field> fields = info(object.getClass()).fields;
                for (int i = 0; i < fields.size(); i++) {
                    Object value = get(fields.get(i), object);
                    if (value instanceof RealmModel || value instanceof RealmList ? value != before[i]
                            : !Objects.deepEquals(value, before[i])) {
                        changed.add(object);
                        break;
                    }
                    if (value instanceof RealmList && !sameItems(((RealmList<?>) value).items, s.lists.get(value))) {
                        changed.add(object);
                        break;
                    }
                }
            }
        }
        return changed;
    }

    private static boolean sameItems(List<?> items, Object[] before) {
        if (before == null || before.length != items.size()) {
            return false;
        }
        for (int i = 0; i < before.length; i++) {
            Object item = items.get(i);
            if (item instanceof RealmModel ? item != before[i] : !Objects.deepEquals(item, before[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean touches(Object object, Set<Object> changed, int depth, Set<Object> seen) {
        if (object == null || !seen.add(object)) {
            return false;
        }
        if (changed.contains(object)) {
            return true;
        }
        if (depth <= 0 || isDeleted(object)) {
            return false;
        }
        for (Field field : info(object.getClass()).fields) {
            Object value = get(field, object);
            if (value instanceof RealmModel && touches(value, changed, depth - 1, seen)) {
                return true;
            }
            if (value instanceof RealmList) {
                for (Object item : ((RealmList<?>) value).items) {
                    if (item instanceof RealmModel && touches(item, changed, depth - 1, seen)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---- change listeners ----

    private static final class ObjectListener {
        final Object object;
        final RealmChangeListener<Object> listener;
        final Handler handler;

        ObjectListener(Object object, RealmChangeListener<Object> listener, Handler handler) {
            this.object = object;
            this.listener = listener;
            this.handler = handler;
        }

        // Told on the thread that added the listener, through its Looper, as Realm does.
        void deliver() {
            if (handler != null) {
                handler.post(() -> listener.onChange(object));
            } else {
                listener.onChange(object);
            }
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void addObjectListener(Object object, RealmChangeListener<?> listener) {
        Looper looper = Looper.myLooper();
        // Without a Looper the listener is kept anyway, and commitTransaction calls it directly on
        // the committing thread. Realm refuses to add a change listener on a thread without a
        // Looper and throws IllegalStateException.
        listeners.add(new ObjectListener(object, (RealmChangeListener<Object>) listener,
                looper == null ? null : new Handler(looper)));
    }
}
