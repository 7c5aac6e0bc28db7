// Stand-in for the Realm library's RealmObject: base class of the stored model classes.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
