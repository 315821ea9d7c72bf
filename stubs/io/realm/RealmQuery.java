/*
 * Stand-in for Realm's RealmQuery (io.realm 10.x): a query over one class of the in-memory object
 * store (or over the objects a RealmResults holds). Conditions are joined by AND unless or() stands
 * between them (AND binds first), beginGroup()/endGroup() make brackets; a field name may be a path
 * through links ("a.b"), which matches when any linked object matches. Field values are read by
 * reflection.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    private static final Object OR = new Object();
    private static final Object OPEN = new Object();
    private static final Object CLOSE = new Object();

    final RealmStore store;
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    private final List<Object> tokens = new ArrayList<>();
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();
    private long limit = -1;

    @SuppressWarnings("unchecked")
    RealmQuery(RealmStore store, Class<E> clazz) {
        this(store, clazz, () -> (List<E>) store.rows(clazz));
    }

    private RealmQuery(RealmStore store, Class<E> clazz, Supplier<List<E>> source) {
        this.store = store;
        this.clazz = clazz;
        this.source = source;
    }

    // A frozen copy, kept by the RealmResults it makes.
    private RealmQuery<E> copy() {
        RealmQuery<E> copy = new RealmQuery<>(store, clazz, source);
        copy.tokens.addAll(tokens);
        copy.sortFields.addAll(sortFields);
        copy.sortOrders.addAll(sortOrders);
        copy.limit = limit;
        return copy;
    }

    static <E> RealmQuery<E> over(RealmStore store, Supplier<List<E>> source) {
        return new RealmQuery<>(store, null, source);
    }

    // ---- conditions ----

    private RealmQuery<E> condition(String fieldName, Predicate<Object> test) {
        checkField(fieldName);
        String[] path = fieldName.split("\\.");
        // No type check is made when a condition is added. A field whose type differs from the
        // argument just fails to match in equalTo, in and contains. In the Date comparisons it can
        // throw, but only once the query runs. Realm throws IllegalArgumentException at once for
        // such a mismatch, as with equalTo(String) on an int field.
        tokens.add((Predicate<Object>) object -> {
            List<Object> values = new ArrayList<>();
            collect(object, path, 0, values);
            for (Object value : values) {
                if (test.test(value)) {
                    return true;
                }
            }
            return false;
        });
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> equalStrings(v, value, casing));
    }

    public RealmQuery<E> equalTo(String fieldName, Byte value) {
        return condition(fieldName, v -> equalValues(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Short value) {
        return condition(fieldName, v -> equalValues(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, v -> equalValues(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, v -> equalValues(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, v -> equalValues(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        return condition(fieldName, v -> {
            for (String value : values) {
                if (equalStrings(v, value, Case.SENSITIVE)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> isNull(String fieldName) {
        return condition(fieldName, Objects::isNull);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> v instanceof String && value != null
                && fold((String) v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return condition(fieldName, v -> compareValues(v, value) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return condition(fieldName, v -> compareValues(v, value) >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return condition(fieldName, v -> v != null && compareValues(v, value) <= 0);
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(OPEN);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(CLOSE);
        return this;
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    // ---- order and size ----

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        checkField(fieldName);
        sortFields.add(fieldName);
        sortOrders.add(sortOrder);
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        }
        this.limit = limit;
        return this;
    }

    // ---- results ----

    public RealmResults<E> findAll() {
        return new RealmResults<>(copy());
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    /**
     * Runs the query: the matching objects in source order, then sorted and cut to the limit.
     */
    List<E> evaluate() {
        Predicate<Object> test = compile();
        List<E> rows = new ArrayList<>();
        for (E row : source.get()) {
            if (row != null && !RealmStore.isDeleted(row) && test.test(row)) {
                rows.add(row);
            }
        }
        if (!sortFields.isEmpty()) {
            rows.sort(comparator());
        }
        if (limit >= 0 && rows.size() > limit) {
            rows = new ArrayList<>(rows.subList(0, (int) limit));
        }
        return rows;
    }

    private Comparator<E> comparator() {
        return (a, b) -> {
            for (int i = 0; i < sortFields.size(); i++) {
                String[] path = sortFields.get(i).split("\\.");
                int result = compareForSort(first(a, path), first(b, path));
                if (result != 0) {
                    return sortOrders.get(i) == Sort.DESCENDING ? -result : result;
                }
            }
            return 0;
        };
    }

    private static Object first(Object row, String[] path) {
        List<Object> values = new ArrayList<>();
        collect(row, path, 0, values);
        return values.isEmpty() ? null : values.get(0);
    }

    // Nulls come first in ascending order.
    private static int compareForSort(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compareValues(a, b);
    }

    // ---- condition tree: OR of AND-chains of (NOT) conditions or groups ----

    private Predicate<Object> compile() {
        if (tokens.isEmpty()) {
            return row -> true;
        }
        int[] position = {0};
        Predicate<Object> test = parseOr(position);
        if (position[0] != tokens.size()) {
            throw new UnsupportedOperationException("Unbalanced endGroup() in query.");
        }
        return test;
    }

    private Predicate<Object> parseOr(int[] position) {
        Predicate<Object> test = parseAnd(position);
        while (position[0] < tokens.size() && tokens.get(position[0]) == OR) {
            position[0]++;
            test = test.or(parseAnd(position));
        }
        return test;
    }

    private Predicate<Object> parseAnd(int[] position) {
        Predicate<Object> test = parseTerm(position);
        while (position[0] < tokens.size() && tokens.get(position[0]) != OR && tokens.get(position[0]) != CLOSE) {
            test = test.and(parseTerm(position));
        }
        return test;
    }

    @SuppressWarnings("unchecked")
    private Predicate<Object> parseTerm(int[] position) {
        if (position[0] >= tokens.size()) {
            throw new UnsupportedOperationException("Missing condition in query.");
        }
        Object token = tokens.get(position[0]++);
        if (token == OPEN) {
            Predicate<Object> test = parseOr(position);
            if (position[0] >= tokens.size() || tokens.get(position[0]) != CLOSE) {
                throw new UnsupportedOperationException("Missing endGroup() in query.");
            }
            position[0]++;
            return test;
        }
        if (token == OR || token == CLOSE) {
            throw new UnsupportedOperationException("Missing condition in query.");
        }
        return (Predicate<Object>) token;
    }

    // ---- field values ----

    // Fails early, as Realm does, when the query's class lacks the field.
    private void checkField(String fieldName) {
        // Only the first name of a path is checked here, and nothing at all when the query runs
        // over a RealmResults, since clazz is then null. Realm checks every link of the path in
        // both cases.
        if (clazz != null) {
            RealmStore.info(clazz).field(fieldName.split("\\.")[0]);
        }
    }

    /**
     * Values found at the path: a null link gives null, a list gives the values of each element.
     */
    private static void collect(Object object, String[] path, int index, List<Object> out) {
        if (object == null) {
            out.add(null);
            return;
        }
        Field field = RealmStore.info(object.getClass()).field(path[index]);
        Object value = RealmStore.get(field, object);
        if (value instanceof RealmList) {
            for (Object item : ((RealmList<?>) value).items) {
                if (index == path.length - 1) {
                    out.add(item);
                } else if (item != null) {
                    collect(item, path, index + 1, out);
                }
            }
        } else if (index == path.length - 1) {
            out.add(value);
        } else {
            collect(value, path, index + 1, out);
        }
    }

    private static String fold(String value, Case casing) {
        return casing == Case.INSENSITIVE ? value.toLowerCase(Locale.ROOT) : value;
    }

    private static boolean equalStrings(Object value, String expected, Case casing) {
        if (value == null || expected == null) {
            return value == expected;
        }
        return value instanceof String && fold((String) value, casing).equals(fold(expected, casing));
    }

    private static boolean equalValues(Object value, Object expected) {
        if (value == null || expected == null) {
            return value == expected;
        }
        if (value instanceof Number && expected instanceof Number) {
            return compareValues(value, expected) == 0;
        }
        if (value instanceof Date && expected instanceof Date) {
            return ((Date) value).getTime() == ((Date) expected).getTime();
        }
        return Objects.deepEquals(value, expected);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        throw new IllegalArgumentException("Can't compare " + a.getClass().getSimpleName() + " with "
                + b.getClass().getSimpleName());
    }
}
