package co.belretor.m2m.token;

import android.content.Context;
import android.util.Log;

import co.belretor.m2m.activity.purchase_token.PurchaseTokenManager;
import co.belretor.m2m.data.BuyTokenHistory;
import co.belretor.m2m.database.RealmDatabase;

/**
 * Buys a 7- or 30-day token through PurchaseTokenManager and stores it in the buy history.
 */
public class BuyToken {
    private static final String TAG = "BuyToken";

    public interface BuyTokenListener {
        // token is null on failure, then error says why
        void onBoughtToken(String token, String error);
    }

    public void buy(String deviceId, String customerId, final String day, final BuyTokenListener listener, final Context context) {
        new PurchaseTokenManager().purchaseToken(customerId, deviceId, day, new PurchaseTokenManager.PurchaseTokenListener() {
            @Override
            public void didPurchaseToken(PurchaseTokenManager.State state, String token, String message, String award) {
                Log.i(TAG, "didPurchaseToken: " + state + ", " + message);
                if (state == PurchaseTokenManager.State.SUCCESS) {
                    BuyTokenHistory history = new BuyTokenHistory();
                    history.realmSet$token(token);
                    history.realmSet$time(System.currentTimeMillis() / 1000 + "");
                    history.realmSet$day(day);
                    RealmDatabase.createInstance(context).addBuyTokenHistoryData(history);
                    listener.onBoughtToken(token, null);
                } else if (state == PurchaseTokenManager.State.ERROR_INFO) {
                    listener.onBoughtToken(null, message);
                } else {
                    listener.onBoughtToken(null, "Network error");
                }
            }
        });
    }
}
