/*
 * Stand-in for Realm's RealmList (io.realm 10.x): an ordered list of model objects or plain values.
 * Unmanaged it is a plain list; held by a managed object of the in-memory object store
 * (RealmStore) it is managed, and a model object added to it is first copied into the store, as
 * Realm does.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {
    final List<E> items = new ArrayList<>();
    // The store that holds this list's owner, or null while unmanaged.
    transient RealmStore store;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        if (objects == null) {
            throw new IllegalArgumentException("The objects argument cannot be null");
        }
        items.addAll(Arrays.asList(objects));
    }

    // A managed list changes only inside a transaction, and takes model objects into the store.
    @SuppressWarnings("unchecked")
    private E adopt(E element) {
        change();
        if (store != null && element instanceof RealmModel) {
            return (E) store.adopt(element);
        }
        return element;
    }

    private void change() {
        if (store != null) {
            store.checkInTransaction();
            store.touch();
        }
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E element) {
        items.add(location, adopt(element));
        modCount++;
    }

    @Override
    public E set(int location, E element) {
        return items.set(location, adopt(element));
    }

    @Override
    public E remove(int location) {
        change();
        modCount++;
        return items.remove(location);
    }

    @Override
    public void clear() {
        change();
        items.clear();
        modCount++;
    }

    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return items.get(0);
    }
}
