// Stand-in for Realm (io.realm): query over the objects of a class, a RealmList or RealmResults.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Conditions are kept in the order they are added and evaluated like Realm does: conditions
 * next to each other are joined with AND, or() joins what is before and after it with OR (AND
 * binds tighter), not() negates the next condition or group, and beginGroup()/endGroup() work as
 * parentheses. A field name may be a path through links and lists ("positions.pId"): the
 * condition holds when it holds for any of the values reached. Sorts and limit apply in the
 * order they were given.
 */
public class RealmQuery<E> {

    interface Source {
        List<Object> elements();
    }

    private enum Marker {
        OR, AND, NOT, BEGIN, END
    }

    private enum Kind {
        EQUAL, NOT_EQUAL, CONTAINS, ENDS_WITH, IS_NULL, IS_NOT_NULL, IS_EMPTY, IS_NOT_EMPTY,
        GREATER, GREATER_OR_EQUAL, LESS
    }

    private static final class Condition {
        final String[] path;
        final Kind kind;
        final Object value;
        final boolean insensitive;

        Condition(String field, Kind kind, Object value, boolean insensitive) {
            this.path = field.split("\\.");
            this.kind = kind;
            this.value = value;
            this.insensitive = insensitive;
        }
    }

    private static final class SortSpec {
        final String[][] paths;
        final Sort[] orders;

        SortSpec(String[] fields, Sort[] orders) {
            this.paths = new String[fields.length][];
            for (int i = 0; i < fields.length; i++) {
                this.paths[i] = fields[i].split("\\.");
            }
            this.orders = orders;
        }
    }

    final Realm realm;
    final RealmStore store;
    final Class<?> clazz;
    private final Source source;
    private final List<Object> tokens;
    /** SortSpec or Long (a limit), in the order given. */
    private final List<Object> descriptors;

    private RealmQuery(Realm realm, RealmStore store, Class<?> clazz, Source source,
                       List<Object> tokens, List<Object> descriptors) {
        this.realm = realm;
        this.store = store;
        this.clazz = clazz;
        this.source = source;
        this.tokens = tokens;
        this.descriptors = descriptors;
    }

    static <E> RealmQuery<E> forTable(Realm realm, final Class<E> clazz) {
        ModelInfo.of(clazz);
        final RealmStore store = realm.store;
        return new RealmQuery<>(realm, store, clazz, new Source() {
            @Override
            public List<Object> elements() {
                return store.objects(clazz);
            }
        }, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * An unmanaged list (null store) is queried here with no Realm at all, whereas Realm's
     * RealmList.where() throws UnsupportedOperationException for an unmanaged list.
     */
    static <E> RealmQuery<E> forList(final RealmList<E> list) {
        RealmStore store = list.store();
        Realm realm = store == null ? null : Realm.forStore(store);
        return new RealmQuery<>(realm, store, list.elementType(), new Source() {
            @Override
            public List<Object> elements() {
                return list.elementsForQuery();
            }
        }, new ArrayList<>(), new ArrayList<>());
    }

    static <E> RealmQuery<E> forResults(final RealmResults<E> results) {
        return new RealmQuery<>(results.realm, results.store, results.query.clazz, new Source() {
            @Override
            public List<Object> elements() {
                return new ArrayList<Object>(results.items());
            }
        }, new ArrayList<>(), new ArrayList<>());
    }

    /** A copy that later changes to this query do not affect. */
    RealmQuery<E> copy() {
        return new RealmQuery<>(realm, store, clazz, source, new ArrayList<>(tokens), new ArrayList<>(descriptors));
    }

    // ---------------------------------------------------------------------------------------
    // Conditions
    // ---------------------------------------------------------------------------------------

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return add(fieldName, Kind.EQUAL, value, casing);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, Kind.EQUAL, value, null);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, Kind.EQUAL, value, null);
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return add(fieldName, Kind.EQUAL, value, null);
    }

    public RealmQuery<E> equalTo(String fieldName, Float value) {
        return add(fieldName, Kind.EQUAL, value, null);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, Kind.EQUAL, value, null);
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return add(fieldName, Kind.EQUAL, value, null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return notEqualTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) {
        return add(fieldName, Kind.NOT_EQUAL, value, casing);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, Kind.NOT_EQUAL, value, null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return add(fieldName, Kind.NOT_EQUAL, value, null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Double value) {
        return add(fieldName, Kind.NOT_EQUAL, value, null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Float value) {
        return add(fieldName, Kind.NOT_EQUAL, value, null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return add(fieldName, Kind.NOT_EQUAL, value, null);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Date value) {
        return add(fieldName, Kind.NOT_EQUAL, value, null);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, Kind.CONTAINS, value, casing);
    }

    public RealmQuery<E> endsWith(String fieldName, String value) {
        return endsWith(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        return add(fieldName, Kind.ENDS_WITH, value, casing);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, Kind.IS_NULL, null, null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, Kind.IS_NOT_NULL, null, null);
    }

    /** An empty list, or an empty (not null) string. */
    public RealmQuery<E> isEmpty(String fieldName) {
        return add(fieldName, Kind.IS_EMPTY, null, null);
    }

    /** A non-empty list, or a string that is not empty (null counts as not empty). */
    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, Kind.IS_NOT_EMPTY, null, null);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(fieldName, Kind.GREATER, value, null);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return add(fieldName, Kind.GREATER, value, null);
    }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return add(fieldName, Kind.GREATER, value, null);
    }

    public RealmQuery<E> greaterThan(String fieldName, float value) {
        return add(fieldName, Kind.GREATER, value, null);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return add(fieldName, Kind.GREATER, value, null);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, Kind.GREATER_OR_EQUAL, value, null);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, Kind.GREATER_OR_EQUAL, value, null);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return add(fieldName, Kind.GREATER_OR_EQUAL, value, null);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, float value) {
        return add(fieldName, Kind.GREATER_OR_EQUAL, value, null);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return add(fieldName, Kind.GREATER_OR_EQUAL, value, null);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return add(fieldName, Kind.LESS, value, null);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return add(fieldName, Kind.LESS, value, null);
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return add(fieldName, Kind.LESS, value, null);
    }

    public RealmQuery<E> lessThan(String fieldName, float value) {
        return add(fieldName, Kind.LESS, value, null);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return add(fieldName, Kind.LESS, value, null);
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(Marker.BEGIN);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(Marker.END);
        return this;
    }

    public RealmQuery<E> or() {
        tokens.add(Marker.OR);
        return this;
    }

    public RealmQuery<E> and() {
        tokens.add(Marker.AND);
        return this;
    }

    public RealmQuery<E> not() {
        tokens.add(Marker.NOT);
        return this;
    }

    /**
     * Conditions are added without the thread and open-Realm checks that Realm makes on each call,
     * which throw IllegalStateException.
     */
    private RealmQuery<E> add(String fieldName, Kind kind, Object value, Case casing) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Non-empty 'fieldName' required.");
        }
        if (casing == null && (kind == Kind.EQUAL || kind == Kind.NOT_EQUAL) && value instanceof String) {
            casing = Case.SENSITIVE;
        }
        if (value instanceof Date) {
            value = new Date(((Date) value).getTime());
        }
        Condition condition = new Condition(fieldName, kind, value, casing == Case.INSENSITIVE);
        // Only the field's existence is checked. A value whose type differs from the field's
        // simply fails to match, and numbers are compared across types, whereas Realm throws
        // IllegalArgumentException for the type mismatch.
        checkPath(condition.path);
        tokens.add(condition);
        return this;
    }

    /** Throws, as Realm does, for a field the model class does not have. */
    private void checkPath(String[] path) {
        if (clazz == null) {
            return;
        }
        Class<?> type = clazz;
        for (int i = 0; i < path.length; i++) {
            ModelInfo info = ModelInfo.of(type);
            Field f = info.field(path[i]);
            if (f == null) {
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Invalid query: field '%s' not found in class '%s'.", path[i], type.getSimpleName()));
            }
            if (i < path.length - 1) {
                if (ModelInfo.isLink(f)) {
                    type = f.getType();
                } else if (ModelInfo.isList(f) && ModelInfo.elementType(f) != null
                        && ModelInfo.isModelClass(ModelInfo.elementType(f))) {
                    type = ModelInfo.elementType(f);
                } else if (ModelInfo.isList(f)) {
                    return;
                } else {
                    throw new IllegalArgumentException(String.format(Locale.US,
                            "Invalid query: field '%s' in class '%s' is not a link.", path[i], type.getSimpleName()));
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sorting and limits
    // ---------------------------------------------------------------------------------------

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames == null || sortOrders == null || fieldNames.length == 0
                || fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        SortSpec spec = new SortSpec(fieldNames, sortOrders);
        for (String[] path : spec.paths) {
            checkPath(path);
        }
        descriptors.add(spec);
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        if (limit < 1) {
            throw new IllegalArgumentException("Only positive numbers above 0 are allowed. Yours was: " + limit);
        }
        descriptors.add(limit);
        return this;
    }

    // ---------------------------------------------------------------------------------------
    // Results
    // ---------------------------------------------------------------------------------------

    /** Live results: they run this query again after each later commit. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this.copy());
    }

    public E findFirst() {
        List<E> list = evaluate();
        return list.isEmpty() ? null : list.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    /** Runs the query now. */
    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        Predicate<Object> predicate = new Parser(new ArrayList<>(tokens)).parse();
        List<Object> out = new ArrayList<>();
        for (Object obj : source.elements()) {
            if (obj == null) {
                continue;
            }
            RealmStore.Row row = RealmStore.rowOf(obj);
            if (row != null && !row.valid) {
                continue;
            }
            if (predicate.test(obj)) {
                out.add(obj);
            }
        }
        for (Object d : descriptors) {
            if (d instanceof SortSpec) {
                out.sort(comparator((SortSpec) d));
            } else {
                long limit = (Long) d;
                if (out.size() > limit) {
                    out = new ArrayList<>(out.subList(0, (int) limit));
                }
            }
        }
        return (List<E>) out;
    }

    /** The query's order and limit applied to other objects (RealmResults.sort). */
    RealmQuery<E> withSort(String[] fieldNames, Sort[] sortOrders) {
        RealmQuery<E> q = copy();
        q.sort(fieldNames, sortOrders);
        return q;
    }

    // ---------------------------------------------------------------------------------------
    // Evaluation
    // ---------------------------------------------------------------------------------------

    /** Recursive descent over the tokens: or-expression of and-terms of (negated) factors. */
    private static final class Parser {
        private final List<Object> tokens;
        private int pos;

        Parser(List<Object> tokens) {
            this.tokens = tokens;
        }

        /**
         * Unbalanced groups, a dangling or() and a trailing not() are tolerated: a stray
         * endGroup() is skipped and an empty side matches everything. Realm instead throws
         * UnsupportedOperationException for such a query when it runs.
         */
        Predicate<Object> parse() {
            Predicate<Object> p = parseOr();
            while (pos < tokens.size()) {
                // a stray endGroup(): skip it and go on
                pos++;
                p = p.and(parseOr());
            }
            return p;
        }

        private Predicate<Object> parseOr() {
            Predicate<Object> left = parseAnd();
            while (pos < tokens.size() && tokens.get(pos) == Marker.OR) {
                pos++;
                left = left.or(parseAnd());
            }
            return left;
        }

        private Predicate<Object> parseAnd() {
            Predicate<Object> acc = null;
            while (pos < tokens.size()) {
                Object t = tokens.get(pos);
                if (t == Marker.OR || t == Marker.END) {
                    break;
                }
                if (t == Marker.AND) {
                    pos++;
                    continue;
                }
                Predicate<Object> f = parseFactor();
                acc = acc == null ? f : acc.and(f);
            }
            return acc == null ? o -> true : acc;
        }

        private Predicate<Object> parseFactor() {
            Object t = tokens.get(pos++);
            if (t == Marker.NOT) {
                if (pos >= tokens.size()) {
                    return o -> true;
                }
                return parseFactor().negate();
            }
            if (t == Marker.BEGIN) {
                Predicate<Object> inner = parseOr();
                if (pos < tokens.size() && tokens.get(pos) == Marker.END) {
                    pos++;
                }
                return inner;
            }
            final Condition c = (Condition) t;
            return o -> matches(o, c);
        }
    }

    private static boolean matches(Object obj, Condition c) {
        List<Object> values = new ArrayList<>();
        collect(obj, c.path, 0, values);
        for (Object v : values) {
            switch (c.kind) {
                case IS_NULL:
                    if (v == null) {
                        return true;
                    }
                    break;
                case IS_NOT_NULL:
                    if (v != null) {
                        return true;
                    }
                    break;
                case IS_EMPTY:
                    if (isEmptyValue(v)) {
                        return true;
                    }
                    break;
                case IS_NOT_EMPTY:
                    if (!isEmptyValue(v)) {
                        return true;
                    }
                    break;
                default:
                    if (v instanceof Collection) {
                        for (Object e : ((Collection<?>) v).toArray()) {
                            if (test(c, e)) {
                                return true;
                            }
                        }
                    } else if (test(c, v)) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * The values the path reaches from obj. A null link gives a null value; a list gives the
     * values of each of its elements (none for an empty list).
     */
    private static void collect(Object current, String[] path, int i, List<Object> out) {
        ModelInfo info = ModelInfo.of(current.getClass());
        Field f = info.field(path[i]);
        if (f == null) {
            throw new IllegalArgumentException(String.format(Locale.US,
                    "Invalid query: field '%s' not found in class '%s'.", path[i], info.type.getSimpleName()));
        }
        Object value = ModelInfo.get(current, f);
        if (i == path.length - 1) {
            out.add(value == null && ModelInfo.isList(f) ? Collections.emptyList() : value);
            return;
        }
        if (value instanceof Collection) {
            for (Object e : ((Collection<?>) value).toArray()) {
                if (e != null) {
                    collect(e, path, i + 1, out);
                }
            }
        } else if (value == null) {
            if (!ModelInfo.isList(f)) {
                out.add(null);
            }
        } else {
            collect(value, path, i + 1, out);
        }
    }

    private static boolean isEmptyValue(Object v) {
        if (v instanceof Collection) {
            return ((Collection<?>) v).isEmpty();
        }
        if (v instanceof String) {
            return ((String) v).isEmpty();
        }
        if (v instanceof byte[]) {
            return ((byte[]) v).length == 0;
        }
        return false;
    }

    private static boolean test(Condition c, Object v) {
        Object arg = c.value;
        switch (c.kind) {
            case EQUAL:
                return same(v, arg, c.insensitive);
            case NOT_EQUAL:
                return !same(v, arg, c.insensitive);
            case CONTAINS:
                return v instanceof String && arg != null
                        && fold((String) v, c.insensitive).contains(fold((String) arg, c.insensitive));
            case ENDS_WITH:
                return v instanceof String && arg != null
                        && fold((String) v, c.insensitive).endsWith(fold((String) arg, c.insensitive));
            case GREATER: {
                Integer cmp = compare(v, arg);
                return cmp != null && cmp > 0;
            }
            case GREATER_OR_EQUAL: {
                Integer cmp = compare(v, arg);
                return cmp != null && cmp >= 0;
            }
            case LESS: {
                Integer cmp = compare(v, arg);
                return cmp != null && cmp < 0;
            }
            default:
                return false;
        }
    }

    private static String fold(String s, boolean insensitive) {
        return insensitive ? s.toLowerCase(Locale.ROOT) : s;
    }

    private static boolean same(Object v, Object arg, boolean insensitive) {
        if (v == null || arg == null) {
            return v == null && arg == null;
        }
        if (v instanceof String && arg instanceof String) {
            return insensitive ? ((String) v).equalsIgnoreCase((String) arg) : v.equals(arg);
        }
        if (v instanceof Number && arg instanceof Number) {
            return compareNumbers((Number) v, (Number) arg) == 0;
        }
        if (v instanceof Date && arg instanceof Date) {
            return ((Date) v).getTime() == ((Date) arg).getTime();
        }
        if (v instanceof byte[] && arg instanceof byte[]) {
            return Arrays.equals((byte[]) v, (byte[]) arg);
        }
        return v.equals(arg);
    }

    /** Order of two non-null values of comparable types, or null when they cannot be compared. */
    private static Integer compare(Object v, Object arg) {
        if (v == null || arg == null) {
            return null;
        }
        if (v instanceof Number && arg instanceof Number) {
            return compareNumbers((Number) v, (Number) arg);
        }
        if (v instanceof Date && arg instanceof Date) {
            return ((Date) v).compareTo((Date) arg);
        }
        if (v instanceof String && arg instanceof String) {
            return ((String) v).compareTo((String) arg);
        }
        if (v instanceof Boolean && arg instanceof Boolean) {
            return Boolean.compare((Boolean) v, (Boolean) arg);
        }
        return null;
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    static int compareNumbers(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static Comparator<Object> comparator(final SortSpec spec) {
        return new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                for (int i = 0; i < spec.paths.length; i++) {
                    int c = compareForSort(sortValue(a, spec.paths[i]), sortValue(b, spec.paths[i]));
                    if (c != 0) {
                        return spec.orders[i] == Sort.DESCENDING ? -c : c;
                    }
                }
                return 0;
            }
        };
    }

    /** The value of a field, or of a field reached through links; null when a link is null. */
    static Object sortValue(Object obj, String[] path) {
        Object current = obj;
        for (String name : path) {
            if (current == null) {
                return null;
            }
            Field f = ModelInfo.of(current.getClass()).field(name);
            if (f == null) {
                throw new IllegalArgumentException("Invalid field name: '" + name + "'.");
            }
            current = ModelInfo.get(current, f);
        }
        return current;
    }

    /** Nulls first, then by value; strings ignore case first, then put upper case first. */
    static int compareForSort(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String && b instanceof String) {
            int c = ((String) a).compareToIgnoreCase((String) b);
            return c != 0 ? c : ((String) a).compareTo((String) b);
        }
        Integer c = compare(a, b);
        return c == null ? 0 : c;
    }
}
