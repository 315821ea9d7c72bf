/*
 * Describes one unit of Realm work plus optional callbacks, and runs it on BelsatroRealm's thread.
 * A static read or transaction factory stores the work, and chained setters attach listeners.
 * getData, runTransactionSync or runTransactionAsync then hand the helper to BelsatroRealm, which
 * calls executeTransactions with the shared Realm. That method runs the work, records the result
 * or the error, and posts the matching listeners to the main thread through WorkService.
 */
package com.belsatro.sdk.db.realm;

import events.WorkService;

import io.realm.Realm;

import app.log.Logger2;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class BelsatroRealmHelper<T> {
    private static final String TAG = "C-RealmHelper";

    // Each factory fills exactly one of these four fields; executeTransactions still checks all of
    // them, in this order.
    private BelsatroRealmRead readRealm;
    private Realm.Transaction simpleTransaction;
    private BelsatroTransaction<T> returningRealmRead;
    private BelsatroTransaction<T> returningTransaction;

    // Written on the realm thread by executeTransactions. It stays null for Void helpers, and also
    // when a step throws before assigning it.
    private T result;
    private boolean isSuccessful;
    // Stays null on success, holds the caught Throwable otherwise, and decides whether the error
    // or the success listener is posted.
    private Throwable error = null;

    private TransactionSuccessListener successListener;
    private TransactionErrorListener errorListener;
    private OnAfterTransactionListener completedListener;
    private TransactionResultListener<T> resultListener;

    private BelsatroRealmHelper() {
    }


    // Blocking. Throws if called from inside another BelsatroRealm transaction.
    public T getData() {
        return BelsatroRealm.getData(this);
    }

    // Returns at once, so the listeners are the only way to see the result or an error.
    public void runTransactionAsync() {
        BelsatroRealm.postTransaction(this);
    }

    // Blocks like getData but discards the result; it also throws when called inside another
    // transaction.
    public void runTransactionSync() {
        BelsatroRealm.getData(this);
    }


    // The read runs directly on the realm, outside any write transaction, and the result stays
    // null.
    public static BelsatroRealmHelper<Void> read(BelsatroRealmRead belsatroRealmRead) {
        if (belsatroRealmRead == null) {
            throw new IllegalArgumentException("Trying to make Belsatro Realm transaction with null transaction");
        }
        BelsatroRealmHelper<Void> helper = new BelsatroRealmHelper<>();
        helper.readRealm = belsatroRealmRead;
        return helper;
    }

    // Runs inside executeTransaction, like transaction(BelsatroTransaction); its return value
    // becomes the result.
    public static <Data> BelsatroRealmHelper<Data> read(BelsatroTransaction<Data> belsatroTransaction) {
        if (belsatroTransaction == null) {
            throw new IllegalArgumentException("Trying to make Belsatro Realm transaction with null transaction");
        }
        BelsatroRealmHelper<Data> helper = new BelsatroRealmHelper<>();
        helper.returningRealmRead = belsatroTransaction;
        return helper;
    }

    // Runs the write inside executeTransaction; the result stays null.
    public static BelsatroRealmHelper<Void> transaction(Realm.Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Trying to make Belsatro Realm transaction with null transaction");
        }
        BelsatroRealmHelper<Void> helper = new BelsatroRealmHelper<>();
        helper.simpleTransaction = transaction;
        return helper;
    }

    // Example: transaction(realm -> realm.where(SomeModel.class).count()) runs the count inside a
    // write transaction and makes the returned Long the result.
    public static <Data> BelsatroRealmHelper<Data> transaction(BelsatroTransaction<Data> belsatroTransaction) {
        if (belsatroTransaction == null) {
            throw new IllegalArgumentException("Trying to make Belsatro Realm transaction with null transaction");
        }
        BelsatroRealmHelper<Data> helper = new BelsatroRealmHelper<>();
        helper.returningTransaction = belsatroTransaction;
        return helper;
    }

    TransactionResultListener<T> getResultListener() {
        return resultListener;
    }

    // Realm's executeTransaction commits when the lambda returns; on an exception it cancels and
    // rethrows, and the catch below turns that into error.
    T executeTransactions(Realm realm) {
        try {
            if (readRealm != null) {
                readRealm.readRealm(realm);
            }
            if (returningRealmRead != null) {
                realm.executeTransaction(realm1 -> result = returningRealmRead.runTransaction(realm1));
            }
            if (simpleTransaction != null) {
                realm.executeTransaction(simpleTransaction);
            }
            if (returningTransaction != null) {
                realm.executeTransaction(realm1 -> result = returningTransaction.runTransaction(realm1));
            }
            // Posted before the success, error and completion listeners, and only when no step
            // threw.
            if (resultListener != null) {
                WorkService.runOnMain(() -> resultListener.onTransactionResult(result));
            }
            isSuccessful = true;
        } catch (Throwable throwable) {
            isSuccessful = false;
            error = throwable;
            Logger2.logInfoThrowable(throwable, TAG, "Error executing Realm transactions");
        }
        // The error and success listeners are exclusive. When set, the completion listener below
        // follows either one and receives isSuccessful.
        if (error != null) {
            if (errorListener != null) {
                WorkService.runOnMain(() -> errorListener.onTransactionError(error));
            }
        } else {
            if (successListener != null) {
                WorkService.runOnMain(() -> successListener.onSuccess());
            }
        }
        if (completedListener != null) {
            WorkService.runOnMain(() -> completedListener.onAfterTransaction(isSuccessful));
        }
        return result;
    }

    // The realm thread reads the listener fields when the task runs, so attach them before calling
    // getData or runTransaction*.
    public BelsatroRealmHelper<T> onResult(TransactionResultListener<T> onResult) {
        resultListener = onResult;
        return this;
    }

    public BelsatroRealmHelper<T> onSuccess(TransactionSuccessListener onSuccess) {
        successListener = onSuccess;
        return this;
    }

    public BelsatroRealmHelper<T> onError(TransactionErrorListener onError) {
        errorListener = onError;
        return this;
    }

    public BelsatroRealmHelper<T> onAfterTransaction(OnAfterTransactionListener onComplete) {
        completedListener = onComplete;
        return this;
    }

    public interface BelsatroRealmRead {
        void readRealm(Realm realm);
    }

    // Also a read and a plain transaction, so that a lambda that returns a value picks the
    // returning overloads of read(...) and transaction(...).
    public interface BelsatroTransaction<Data> extends BelsatroRealmRead, Realm.Transaction {
        Data runTransaction(Realm realm);

        /**
         * Both defaults call runTransaction and drop its value, so a BelsatroTransaction also
         * works where a plain read or a Realm.Transaction is expected.
         */
        default void readRealm(Realm realm) {
            runTransaction(realm);
        }

        default void execute(Realm realm) {
            runTransaction(realm);
        }
    }

    public interface TransactionResultListener<Data> {
        void onTransactionResult(Data data);
    }

    public interface TransactionSuccessListener {
        void onSuccess();
    }

    public interface TransactionErrorListener {
        void onTransactionError(Throwable error);
    }

    public interface OnAfterTransactionListener {
        void onAfterTransaction(boolean isSuccess);
    }
}
