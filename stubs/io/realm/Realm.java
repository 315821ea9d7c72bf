/*
 * Stand-in for Realm (io.realm 10.x), whose native library can't load on this JVM: one open handle
 * on the in-memory object store (RealmStore) of a RealmConfiguration's path. The store lives for
 * the process, so each start begins empty. Writes run in executeTransaction, one writer at a time;
 * a failing transaction is rolled back.
 */
package io.realm;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static Context applicationContext;

    private final RealmConfiguration configuration;
    private final RealmStore store;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.forPath(configuration.getPath());
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (applicationContext == null) {
            Context app = context.getApplicationContext();
            applicationContext = app != null ? app : context;
        }
    }

    // Where Realm files go by default: the app's files folder.
    static synchronized File defaultFolder() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return applicationContext.getFilesDir();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(configuration);
    }

    public String getPath() {
        return configuration.getPath();
    }

    // ---- transactions ----

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Runs the transaction and commits it; if it throws, its changes are rolled back and the
     * exception passed on.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        store.beginTransaction();
        try {
            transaction.execute(this);
            store.commitTransaction();
        } catch (Throwable e) {
            if (store.isInTransaction()) {
                store.cancelTransaction();
            }
            throw e;
        }
    }

    // ---- reads ----

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * A detached deep copy of a managed object, its linked objects and lists.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkValidManaged(realmObject);
        return (E) RealmStore.copyOut(realmObject, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        if (realmObjects == null) {
            return new ArrayList<>(0);
        }
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            checkValidManaged(object);
            copies.add((E) RealmStore.copyOut(object, done));
        }
        return copies;
    }

    private void checkValidManaged(Object object) {
        if (object == null || RealmStore.storeOf(object) == null) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }

    // ---- writes ----

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkWrite();
        return (E) store.create(clazz, false, null);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkWrite();
        return (E) store.create(clazz, true, primaryKeyValue);
    }

    /**
     * Copies the object (with its linked objects) into the store and returns the managed copy; an
     * object whose primary key is already stored makes it throw.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        return copyIn(object, false);
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        return copyIn(objects, false);
    }

    /**
     * As copyToRealm, but a stored object with the same primary key is updated instead.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return copyIn(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        return copyIn(objects, true);
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copyIn(E object, boolean update) {
        checkWrite();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        checkPrimaryKey(object, update);
        return (E) store.copyIn(object, update, new IdentityHashMap<>());
    }

    private <E extends RealmModel> List<E> copyIn(Iterable<E> objects, boolean update) {
        if (objects == null) {
            return new ArrayList<>(0);
        }
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(copyIn(object, update));
        }
        return managed;
    }

    // Update needs a primary key to find the stored object by.
    private void checkPrimaryKey(Object object, boolean update) {
        if (update && RealmStore.info(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass().toString());
        }
    }

    /**
     * Deletes every object of the class.
     */
    public void delete(Class<? extends RealmModel> clazz) {
        checkWrite();
        store.deleteClass(clazz);
    }

    private void checkWrite() {
        store.checkInTransaction();
    }
}
