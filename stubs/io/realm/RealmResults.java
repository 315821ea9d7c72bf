/*
 * Stand-in for Realm's RealmResults (io.realm 10.x): the objects a query of the in-memory object
 * store found. It is live: after the store changes, it runs its query again on the next access.
 * Iterating walks a snapshot, so deleting or changing objects during the loop skips none.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private List<E> rows;
    private long version;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    private synchronized List<E> rows() {
        long current = query.store.version();
        if (rows == null || version != current) {
            rows = query.evaluate();
            version = current;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public RealmQuery<E> where() {
        return RealmQuery.over(query.store, this::rows);
    }

    public E last() {
        List<E> list = rows();
        if (list.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return list.get(list.size() - 1);
    }

    /**
     * Deletes every object found from the store; false when there were none.
     */
    public boolean deleteAllFromRealm() {
        query.store.checkInTransaction();
        List<E> list = rows();
        if (list.isEmpty()) {
            return false;
        }
        query.store.delete(new ArrayList<>(list));
        return true;
    }
}
