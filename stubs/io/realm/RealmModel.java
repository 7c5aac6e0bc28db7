// Stand-in for the Realm library's RealmModel: marks a class the store can hold.
package io.realm;

public interface RealmModel {
}
