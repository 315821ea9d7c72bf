/*
 * Keeps key/value entries in insertion order on a doubly linked list of Node objects, with a
 * linear key lookup that subclasses can replace, as HashedLinkedMap does with a hash index. Each
 * iterator handed out is registered in a WeakHashMap so remove can notify live iterators before
 * unlinking, letting them step past the removed node; iterators no longer referenced drop out of
 * that map. put never replaces: an existing key keeps its value, and that value is returned.
 */
package linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LinkedEntryMap implements Iterable<Map.Entry> {
    /**
     * Only the keys matter, every value is Boolean.FALSE; weak keys let the garbage collector drop
     * iterators once callers release them.
     */
    private final WeakHashMap iterators;
    /**
     * Updated by addEntry and remove, so size() needs no walk over the list.
     */
    private int count;
    Node first;
    private Node last;
    
    public static abstract class RemoveListener {
        abstract void onRemove(Node node);
    }
    
    static class ForwardIterator extends LinkedIterator {
        ForwardIterator(Node start, Node end) {
            super(start, end);
        }
        /**
         * Each direction supplies its own step, so LinkedIterator runs forward on next links and
         * the reverse subclass runs on prev links with the same code.
         */
        Node stepBack(Node n){
            return n.prev;
        }
        Node stepForward(Node n){
            return n.next;
        }
    }
    private static class ReverseIterator extends LinkedIterator {
        ReverseIterator(Node start, Node end) {
            super(start, end);
        }
        Node stepBack(Node n){
            return n.next;
        }
        Node stepForward(Node n){
            return n.prev;
        }
    }
    public LinkedEntryMap() {
        this.iterators = new WeakHashMap();
        this.count = 0;
    }
    public Map.Entry firstEntry() {
        return this.first;
    }
    /**
     * Linear scan using the stored key's equals, so every stored key must be non-null for this
     * scan; an absent key returns null.
     */
    protected Node findEntry(Object key) {
        Node n = this.first;
        while (n != null && !n.key.equals(key)) {
            n = n.next;
        }
        return n;
    }
    public Iterator descendingIterator() {
        // Walks from the last entry back to the first.
        ReverseIterator iterator = new ReverseIterator(this.last, this.first);
        this.iterators.put(iterator, Boolean.FALSE);
        return iterator;
    }
    public EntryIterator entryIterator() {
        EntryIterator iterator = new EntryIterator();
        this.iterators.put(iterator, Boolean.FALSE);
        return iterator;
    }

    /**
     * Order-sensitive: maps with the same entries inserted in a different order are unequal;
     * entries compare by key and value through Node.equals.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap that = (LinkedEntryMap) obj;
        if (this.size() != that.size()) {
            return false;
        }
        Iterator it1 = this.iterator();
        Iterator it2 = that.iterator();
        while (it1.hasNext() && it2.hasNext()) {
            Map.Entry a = (Map.Entry) it1.next();
            Object b = it2.next();
            if (a == null && b != null || !(a == null || a.equals(b))) {
                return false;
            }
        }
        return (it1.hasNext() || it2.hasNext()) ? false : true;
    }
    public Map.Entry lastEntry() {
        return this.last;
    }
    /**
     * Sum of each entry's key hash XOR value hash, independent of order, so equal maps always get
     * equal hashes.
     */
    public int hashCode() {
        int h = 0;
        for (Map.Entry e : this) {
            h += e.hashCode();
        }
        return h;
    }
    /**
     * Appends at the tail without checking for a duplicate key; put checks first. On an empty map
     * the new node becomes both first and last.
     */
    Node addEntry(Object mKey, Object mValue) {
        Node entry = new Node(mKey, mValue);
        this.count++;
        Node oldLast = this.last;
        if (oldLast == null) {
            this.first = entry;
            this.last = entry;
        } else {
            oldLast.next = entry;
            entry.prev = oldLast;
            this.last = entry;
        }
        return entry;
    }
    public Iterator<Map.Entry> iterator() {
        ForwardIterator iterator = new ForwardIterator(this.first, this.last);
        this.iterators.put(iterator, Boolean.FALSE);
        return iterator;
    }
    /**
     * Example: put("a", 1) returns null; a later put("a", 2) returns 1 and the value stays 1.
     */
    public Object put(Object mKey, Object mValue) {
        Node node = findEntry(mKey);
        if (node != null) {
            return node.value;
        }
        addEntry(mKey, mValue);
        return null;
    }
    /**
     * Iterators are told before the node is unlinked because they still need its prev and next
     * links to move past it; the links are cleared afterwards.
     */
    public Object remove(Object key) {
        Node entry = findEntry(key);
        if (entry == null) {
            return null;
        }
        this.count--;
        if (!this.iterators.isEmpty()) {
            // The cast holds because iterator(), descendingIterator() and entryIterator() only
            // ever register RemoveListener subclasses.
            for (RemoveListener iter : (Set<RemoveListener>) this.iterators.keySet()) {
                iter.onRemove(entry);
            }
        }
        Node prev = entry.prev;
        if (prev != null) {
            prev.next = entry.next;
        } else {
            this.first = entry.next;
        }
        Node next = entry.next;
        if (next != null) {
            next.prev = prev;
        } else {
            this.last = prev;
        }
        entry.next = null;
        entry.prev = null;
        return entry.value;
    }
    public int size() {
        return this.count;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator<Map.Entry> it = iterator();
        while (it.hasNext()) {
            sb.append(it.next().toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * The value is final and setValue throws, so entries are never changed in place; equals and
     * hashCode call methods on the key and value, so both must be non-null.
     */
    static class Node implements Map.Entry {
        final Object key;
        Node next;
        Node prev;
        final Object value;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node other = (Node) obj;
            return this.key.equals(other.key) && this.value.equals(other.value);
        }
        public Object getKey() {
            return this.key;
        }
        public Object getValue() {
            return this.value;
        }
        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }
        public Object setValue(Object object) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }
        public String toString() {
            return this.key + "=" + this.value;
        }
    }
    /**
     * Lazy cursor that begins before the first entry and reads next links on demand, so entries
     * appended after creation are visited. When the current node is removed, the cursor moves to
     * its predecessor, so the next call yields the removed node's successor; if there is no
     * predecessor, it returns to the start state.
     */
    public class EntryIterator extends RemoveListener implements Iterator {
        private Node current;
        private boolean atStart = true;
        EntryIterator() {}
        void onRemove(Node node) {
            Node currentNode = this.current;
            if (node == currentNode) {
                this.current = currentNode.prev;
                this.atStart = this.current == null;
            }
        }
        public Map.Entry next() {
            if (this.atStart) {
                this.atStart = false;
                this.current = LinkedEntryMap.this.first;
            } else {
                Node node = this.current;
                this.current = node != null ? node.next : null;
            }
            return this.current;
        }
        public boolean hasNext() {
            if (this.atStart) {
                return LinkedEntryMap.this.first != null;
            }
            Node node = this.current;
            return node != null && node.next != null;
        }
    }
    /**
     * Bounded by start and end nodes fixed at creation, so entries appended later are not visited;
     * hasNext turns false once advance finds the end reached.
     */
    private static abstract class LinkedIterator extends RemoveListener implements Iterator {
        Node endNode;
        Node nextNode;
        LinkedIterator(Node start, Node end) {
            this.endNode = end;
            this.nextNode = start;
        }
        /**
         * Returns null when the current node is the end node or the range has been emptied, ending
         * the iteration.
         */
        private Node advance() {
            Node n = this.nextNode;
            Node end = this.endNode;
            if (n == end || end == null) {
                return null;
            }
            return stepForward(n);
        }
        
        abstract Node stepForward(Node n);
        
        abstract Node stepBack(Node n);
        
        /**
         * Removing the node that is both next and end stops iteration; removing the end moves the
         * end one step back; removing the next node advances it. Example: iterating A, B, C
         * forward with next at B, removing B sets next to C; removing C instead moves the end to
         * B, so B is returned last.
         */
        public void onRemove(Node n) {
            if (this.endNode == n && n == this.nextNode) {
                this.nextNode = null;
                this.endNode = null;
            }
            Node currentNode = this.endNode;
            if (currentNode == n) {
                this.endNode = stepBack(currentNode);
            }
            if (this.nextNode == n) {
                this.nextNode = advance();
            }
        }
        public Map.Entry next() {
            Node result = this.nextNode;
            this.nextNode = advance();
            return result;
        }
        public boolean hasNext() {
            return this.nextNode != null;
        }
    }
}
