// Stand-in for the Realm library's RealmQuery: filters the rows of one class by field value.
package io.realm;

import java.util.Iterator;
import java.util.List;

/**
 * Each filter drops rows at once from the list copied by Realm.where, and findAll returns a fixed
 * copy rather than Realm's live results.
 */
public class RealmQuery<E extends RealmModel> {
    private final List<E> rows;

    RealmQuery(List<E> rows) {
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        Iterator<E> it = rows.iterator();
        while (it.hasNext()) {
            Object v = Realm.value(it.next(), fieldName);
            if (v == null ? value != null : !v.equals(value)) {
                it.remove();
            }
        }
        return this;
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        Iterator<E> it = rows.iterator();
        while (it.hasNext()) {
            Object v = Realm.value(it.next(), fieldName);
            if (v == null || !((String) v).contains(value)) {
                it.remove();
            }
        }
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(rows);
    }
}
