package co.belretor.m2m.lock;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DisconnectCounter extends RealmObject {

    /**
     * Every instance defaults to id 0, so saving by primary key keeps one counter row unless id is
     * changed.
     */
    @PrimaryKey
    public int id = 0;
    public int counter;
}
