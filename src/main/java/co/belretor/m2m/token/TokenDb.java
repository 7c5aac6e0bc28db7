/*
 * Realm record for one token, keyed by its string, with integer type and status codes and an epoch
 * value.
 */
package co.belretor.m2m.token;

import android.util.Log;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class TokenDb extends RealmObject {

    private static final String TAG = "TokenDb";

    @PrimaryKey
    public String token;
    public int type;
    public int status;
    public long epoch;

    /**
     * Logs every field, then returns the inherited text.
     */
    public String toString() {
        Log.d(TAG, "token: " + token + ", type: " + type + ", epoch: " + epoch + ", status: " + status);
        return super.toString();
    }

    enum Status {

    }

}
