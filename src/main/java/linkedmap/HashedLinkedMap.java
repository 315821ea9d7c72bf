package linkedmap;

import java.util.HashMap;
import java.util.Map;

/**
 * A map with the faster access of HashMap (access by key) with the predictable order of LinkedEntryMap
 */
public class HashedLinkedMap extends LinkedEntryMap {

    /**
     * Maps each key to its list node. put and remove keep it in step with the list.
     */
    private final HashMap index;

    public HashedLinkedMap(){
        index = new HashMap();
    }

    @Override
    protected Node findEntry(Object key){
        // Constant-time lookup replaces the linear scan; the inherited remove() also goes through
        // here.
        return (Node) index.get(key);
    }

    public boolean contains(Object key){
        return index.containsKey(key);
    }
    public Object put(Object key, Object value){
        Node existing = findEntry(key);
        // Same rule as the superclass: an existing value is kept, not replaced.
        if(existing != null) return existing.value;
        Node node = addEntry(key, value);
        index.put(key, node);
        return null;
    }
    public Object remove(Object key){
        // The superclass remove looks the node up through the index, so the key must leave the
        // index only afterwards.
        Object ret = super.remove(key);
        index.remove(key);
        return ret;
    }

    // Returns the entry that precedes the given key, or null if the key is absent
    public Map.Entry getEntry(Object key){
        if(contains(key)){
            Node node = (Node) index.get(key);
            // Null also when the key is the first entry.
            return node.prev;
        }

        return null;
    }

}
