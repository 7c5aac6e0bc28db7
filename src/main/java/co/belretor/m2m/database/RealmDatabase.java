/*
 * Wraps one Realm store that keeps the disconnect counter and times, solar box readings with their
 * post status, tokens, token purchase history and GPS fixes. createInstance must run first: it
 * initialises Realm, installs the default configuration and opens one shared instance, and
 * getInstance only returns what it built, so it gives null before that. Most other methods open
 * the calling thread's default Realm, turn auto-refresh on, and then either run a short write
 * transaction or return a live query result. Several writes are posted to the main looper, so
 * objects handed to them must belong to a main-thread Realm.
 */
package co.belretor.m2m.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.belretor.m2m.data.BuyTokenHistory;
import co.belretor.m2m.data.PostData;
import co.belretor.m2m.data.SolarBoxData;
import co.belretor.m2m.data.Token;
import co.belretor.m2m.gps.GPSData;
import co.belretor.m2m.disable_ui.DisconnectCounter;
import co.belretor.m2m.disable_ui.DisconnectTime;
import co.belretor.m2m.phong.utils.FileUtils;
import co.belretor.m2m.phong.utils.StringUtils;
import co.belretor.m2m.token.PostTokenResponse;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RealmDatabase {
    private static final String TAG = "RealmDatabase";

    private static RealmDatabase instance;

    private static Realm realm;

    /**
     * Builds the singleton on the first call only; later calls ignore their context and return the
     * same object without touching Realm again.
     */
    public static RealmDatabase createInstance(Context context) {
        if (instance == null) {
            instance = new RealmDatabase();

            Realm.init(context);
            // Schema version 4 with deleteRealmIfMigrationNeeded: when the stored schema does not
            // match the model classes, Realm deletes the file and starts empty instead of
            // migrating, so every stored record is lost.
            RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                    .schemaVersion(4)
                    .deleteRealmIfMigrationNeeded()
                    .build();
            Realm.setDefaultConfiguration(realmConfig);

            // Kept in the static field and used only by readPostStatus; the other methods fetch
            // their own thread's instance.
            realm = Realm.getDefaultInstance();

            // Auto-refresh lets live results on this Looper thread pick up commits made elsewhere;
            // Realm refuses it on a thread without a Looper.
            realm.setAutoRefresh(true);
        }

        return instance;
    }

    public static RealmDatabase getInstance() {
        return instance;
    }

    /**
     * DisconnectTime has no primary key, so each call appends a new row rather than replacing one.
     */
    public void addTime(DisconnectTime disconnectTime) {
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        realm.beginTransaction();
        realm.insertOrUpdate(disconnectTime);
        realm.commitTransaction();
    }

    /**
     * The setter runs inside the transaction because a managed counter can only be changed there;
     * an unmanaged one, such as a fresh DisconnectCounter with id 0, is stored by insertOrUpdate,
     * and because id is the primary key it overwrites the single existing row.
     */
    public void setDisconnectCounter(DisconnectCounter disconnectCounter, int counter) {
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        realm.beginTransaction();
        disconnectCounter.realmSet$counter(counter);
        realm.insertOrUpdate(disconnectCounter);
        realm.commitTransaction();
    }

    public void clearDisconnectCounter() {
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        realm.beginTransaction();
        realm.delete(DisconnectCounter.class);
        realm.commitTransaction();
    }

    /**
     * Returns a live result over all counter rows; callers read index 0 as the one counter and
     * treat an empty result as no stored count.
     */
    public RealmResults<DisconnectCounter> getDisconnectCounter() {
        RealmResults<DisconnectCounter> result = null;
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        RealmQuery<DisconnectCounter> query = realm.where(DisconnectCounter.class);
        result = query.findAll();
        return result;
    }

    public void addSolarboxData(SolarBoxData solarBoxData) {

        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        realm.beginTransaction();
        realm.insertOrUpdate(solarBoxData);
        realm.commitTransaction();
    }

    public RealmResults<SolarBoxData> getSolarboxData() {
        RealmResults<SolarBoxData> result = null;
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        RealmQuery<SolarBoxData> query = realm.where(SolarBoxData.class);
        result = query.findAll();
        return result;
    }

    public RealmResults<DisconnectTime> getDisconnectTime() {
        RealmResults<DisconnectTime> result = null;
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        RealmQuery<DisconnectTime> query = realm.where(DisconnectTime.class);
        result = query.findAll();
        return result;
    }

    public void clearSolarboxData() {
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        realm.beginTransaction();
        realm.delete(SolarBoxData.class);
        realm.commitTransaction();
    }

    /**
     * Sets the status on stored solar box rows whose startTime equals a posted item's time_start
     * parsed as a long. Each PostData is compared with every stored row, so one item updates all
     * rows sharing its start time, and each match gets its own transaction. A time_start that is
     * not a decimal number makes Long.parseLong throw NumberFormatException and stops the loop,
     * leaving earlier matches committed.
     */
    public void setSolarboxPostStatus(ArrayList<PostData> dataList, int status) {
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        RealmResults<SolarBoxData> resultsData = realm.where(SolarBoxData.class).findAll();
        for (PostData postData : dataList) {
            for (SolarBoxData solarBoxData : resultsData) {
                if (solarBoxData.realmGet$startTime() == Long.parseLong(postData.time_start)) {
                    realm.beginTransaction();
                    solarBoxData.realmSet$postStatus(status);
                    realm.commitTransaction();
                }
            }
        }
    }

    /**
     * Posts the write to the main looper, so data must be a managed object from the main thread's
     * Realm; the status is set when the posted task runs, not when this method returns.
     */
    public void setSolarboxPostStatus(final SolarBoxData data, final int status) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Realm realm = Realm.getDefaultInstance();
                realm.setAutoRefresh(true);

                realm.beginTransaction();
                    data.realmSet$postStatus(status);
                realm.commitTransaction();
            }
        });
    }

    public void clearDisconnectTimeData() {
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        realm.beginTransaction();
        realm.delete(DisconnectTime.class);
        realm.commitTransaction();
    }

    public void clearTokenData() {
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        realm.beginTransaction();
        realm.delete(Token.class);
        realm.commitTransaction();
    }

    /**
     * Removes every object of every model class, including tokens, purchase history and GPS fixes,
     * not just the disconnect and solar box data.
     */
    public void clearAllData() {
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }

    /**
     * Copies Realm's default file, default.realm under the app's files directory, into a log
     * subfolder, creating that folder first; a copy failure only prints the stack trace.
     */
    public void copyDatabaseFileToLogFolder(Context mContext) {
        final String realmFileName = "default.realm";
        final File srcFile = new File(mContext
                .getFilesDir(), realmFileName);
        final File dstFile = new File(new File(mContext.getFilesDir(), "log"), realmFileName);
        dstFile.getParentFile().mkdirs();

        try {
            FileUtils.copyFile(srcFile, dstFile);
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    public RealmResults<Token> getTokenData() {
        RealmResults<Token> result = null;
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        RealmQuery<Token> query = realm.where(Token.class);
        result = query.findAll();
        return result;
    }

    /**
     * Flattens the response: each entry's type is paired with every token string in its list, and
     * each token is passed through StringUtils.convertToLong and stored as that number's decimal
     * text. All tokens are written in one transaction, so they become visible together at commit.
     */
    public void addToken(PostTokenResponse response) {

        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        realm.beginTransaction();
        for (int i = 0; i < response.list_token.size(); i++) {
            String type = response.list_token.get(i).type;
            ArrayList<String> list = response.list_token.get(i).list_token;
            for (String stringToken : list) {
                long num = StringUtils.convertToLong(stringToken);
                String token = num + "";
                Token databaseToken = new Token();
                databaseToken.realmSet$type(type);
                databaseToken.realmSet$token(token);
                realm.insertOrUpdate(databaseToken);
            }
        }
        realm.commitTransaction();

    }

    public void addBuyTokenHistoryData(BuyTokenHistory history) {
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        realm.beginTransaction();
        realm.insertOrUpdate(history);
        realm.commitTransaction();
    }

    public RealmResults<BuyTokenHistory> getBuyTokenHistory() {
        RealmResults<BuyTokenHistory> result = null;
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        RealmQuery<BuyTokenHistory> query = realm.where(BuyTokenHistory.class);
        result = query.findAll();
        return result;
    }


    /**
     * Deletes, on the main thread, every purchase history row whose day field contains the text
     * Free; Realm's contains is case-sensitive by default.
     */
    public void clearFreeToken() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                final Realm realm = Realm.getDefaultInstance();
                realm.setAutoRefresh(true);
                realm.beginTransaction();
                RealmResults<BuyTokenHistory> rows = realm.where(BuyTokenHistory.class).contains("day", "Free").findAll();
                rows.deleteAllFromRealm();
                realm.commitTransaction();


            }
        });
    }

    /**
     * Uses the static instance from createInstance rather than a per-thread one, so createInstance
     * must have run and the call must come from that instance's thread, as Realm instances are
     * confined to their thread.
     */
    public void readPostStatus() {
        RealmResults<SolarBoxData> dataList = realm.where(SolarBoxData.class).findAll();
        for (SolarBoxData data : dataList) {
            Log.i(TAG, "readPostStatus: " + data.realmGet$postStatus());
        }
    }

    /**
     * Creates the fix as a managed object inside the transaction with status 1; the returned
     * object stays tied to the calling thread's Realm, which matters for updateGPS.
     */
    public GPSData createGPSData(String time, double latitude, double longitude, String type) {
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        realm.beginTransaction();
        GPSData gpsData = realm.createObject(GPSData.class);
        gpsData.realmSet$time(time);
        gpsData.realmSet$latitude(latitude);
        gpsData.realmSet$longitude(longitude);
        gpsData.realmSet$status(1);
        gpsData.realmSet$type(type);
        realm.commitTransaction();
        return gpsData;
    }

    /**
     * Runs on the main looper, so gpsData must have been created or queried on the main thread;
     * status replaces the 1 set by createGPSData.
     */
    public void updateGPS(final GPSData gpsData, final int status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Realm realm = Realm.getDefaultInstance();
                realm.setAutoRefresh(true);
                realm.beginTransaction();
                gpsData.realmSet$status(status);
                realm.commitTransaction();
            }
        });

    }

    /**
     * Posted to the main looper, so rows disappear only once the queued task runs; a getGPS call
     * made right after this may still see them.
     */
    public void clearGPSData() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Realm realm = Realm.getDefaultInstance();
                realm.setAutoRefresh(true);
                realm.beginTransaction();
                realm.delete(GPSData.class);
                realm.commitTransaction();
            }
        });
    }

    /**
     * Any exception from building or running the query is printed and null is returned instead of
     * a result, so callers must handle null.
     */
    public RealmResults<GPSData> getGPS() {
        RealmResults<GPSData> result = null;
        final Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        try {


            RealmQuery<GPSData> query = realm.where(GPSData.class);
            result = query.findAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
