// Stand-in for the Realm library's RealmResults: the objects a query found.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E extends RealmModel> extends ArrayList<E> {

    RealmResults(Collection<E> rows) {
        super(rows);
    }

    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        Realm.remove(this);
        clear();
        return any;
    }
}
