/*
 * Keeps reusable objects made by the factory in an idle queue and tracks handed-out ones in a map
 * keyed by hashCode. The constructor fills the pool in the background through WorkService, and
 * each new object goes into the idle queue via release2. acquire2 takes an idle object or creates
 * one, release2 moves it back, and releaseAll2 returns every tracked one. Changes to the queue and
 * map happen inside synchronized(this).
 */
package app.concurrent;

import util.ResourceFactory;
import events.WorkService;
import app.log.Logger2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Pool of reusable resources created by a {@link ResourceFactory}.
 */
public class ResourcePool {
    private final Queue idle = new LinkedList();
    private final Map inUse = new HashMap();
    private final ResourceFactory factory;

    public ResourcePool(ResourceFactory factory, int poolSize) {
        this.factory = factory;
        // Filling runs asynchronously, so an early acquire2 may find the queue empty and create an
        // object itself.
        WorkService.execute(() -> incrementPool(poolSize, factory));
    }

    private void incrementPool(int poolSize, ResourceFactory factory) {
        // create 'poolSize' new resources
        for (int i = 0; i < poolSize; i++) {
            Object r = factory.create();
            if (r != null) {
                // A fresh object has no in-use entry, so release2 returns false and simply queues
                // it.
                release2(r);
            }
        }
        Logger2.logDebug("C-ResourcePool", "initialPool(%s) poolSize[%s]", poolSize,
                idle.size());
    }

    public Object acquire2() {
        Object r = null;

        synchronized (this) {
            r = idle.poll();
        }
        if (r == null) {
            // first try or pool is empty, create a new object
            r = factory.create();
            Logger2.logError("C-ResourcePool", "new resource created used[%s]", inUse.size());
        }

        if (r != null) {
            synchronized (this) {
                // Keyed by hashCode; release2 removes the entry by the same key.
                inUse.put(r.hashCode(), r);
            }
        }
        Logger2.logDebug("C-ResourcePool", "acquire()=%s poolSize[%s] used[%s]", r != null,
                idle.size(), inUse.size());

        return r;
    }

    public boolean release2(Object r) {
        boolean wasInUse = false;
        synchronized (this) {
            if (inUse.remove(r.hashCode()) != null) {
                wasInUse = true;
            }
            // The result only reports whether an entry was removed; the object is queued either
            // way.
            idle.add(r);
        }
        Logger2.logDebug("C-ResourcePool", "release()=%s poolSize[%s]", wasInUse, idle.size());

        return wasInUse;
    }

    public void releaseAll2() {
        synchronized (this) {
            idle.addAll(inUse.values());
            inUse.clear();
        }
        Logger2.logDebug("C-ResourcePool", "releaseAll() poolSize[%s]", idle.size());
    }
}
