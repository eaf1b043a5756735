// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * A query on one table: conditions are joined by and, not() negates the next condition or group.
 */
public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    /**
     * The enclosing groups of the current one, each with whether not() came before its beginGroup.
     */
    private final ArrayDeque<Object[]> enclosing = new ArrayDeque<>();
    private List<Predicate<Object>> group = new ArrayList<>();
    private boolean not;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return add(row -> {
            Object stored = BaseRealm.value(row, fieldName);
            return casing == Case.INSENSITIVE && value != null ? value.equalsIgnoreCase((String) stored) : Objects.equals(stored, value);
        });
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> list = Arrays.asList(values);
        return add(row -> list.contains(BaseRealm.value(row, fieldName)));
    }

    public RealmQuery<E> not() {
        not = true;
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> beginGroup() {
        enclosing.push(new Object[] {group, not});
        group = new ArrayList<>();
        not = false;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> endGroup() {
        Predicate<Object> inner = all(group);
        Object[] outer = enclosing.pop();
        group = (List<Predicate<Object>>) outer[0];
        not = (Boolean) outer[1];
        return add(inner);
    }

    public RealmResults<E> findAll() {
        Predicate<Object> condition = all(group);
        // The results are filled once, so later writes never show in them, unlike Realm's live
        // RealmResults.
        RealmResults<E> results = new RealmResults<>(realm, clazz);
        synchronized (realm.store) {
            for (RealmModel row : realm.table(clazz)) {
                if (condition.test(row)) {
                    results.add(clazz.cast(row));
                }
            }
        }
        return results;
    }

    /**
     * The first match in table order, or null.
     */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        group.add(not ? condition.negate() : condition);
        not = false;
        return this;
    }

    private static Predicate<Object> all(List<Predicate<Object>> conditions) {
        return row -> conditions.stream().allMatch(condition -> condition.test(row));
    }
}
