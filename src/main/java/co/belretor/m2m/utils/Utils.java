/*
 * Static helpers that keep app state as key-value pairs in the app's default SharedPreferences,
 * where each public String constant is the key shared by a save/get pair. Setters write through an
 * Editor and call apply(), which updates the in-memory values at once and writes to disk in the
 * background, so a get right after a save already sees the new value. Getters supply a fallback
 * when a key was never written, and these fallbacks differ per key (false, null, "", 0 or true),
 * so callers must test for the matching one. One method instead makes a blocking HTTP request to
 * read the current time from a server.
 */
package co.belretor.m2m.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.belretor.m2m.activity.launcher.LoginInformation;
import co.belretor.m2m.activity.mainscreen.GetCustomerInfo;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "Utils";

    public Utils() {
    }

    public static final String UNLOCKED = "UNLOCKED";
    /**
     * Whatever context is passed, getDefaultSharedPreferences opens the same per-package file, so
     * setters that use ctx directly and getters that use getApplicationContext read and write the
     * same values.
     */
    public static void saveUnlocked(Context ctx, boolean unlocked) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(UNLOCKED, unlocked);
        editor.apply();
    }

    public static boolean getUnlocked(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getBoolean(UNLOCKED, false);
    }

    public static final String FCM_TOKEN = "FCM_TOKEN";
    /**
     * Stores the token as given; passing null removes the key, so getFCMToken returns null again,
     * the same as before any save.
     */
    public static void saveFCMToken(Context ctx, String fcmToken) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FCM_TOKEN, fcmToken);
        editor.apply();
    }

    public static String getFCMToken(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getString(FCM_TOKEN, null);
    }

    public static final String SHOWED_FREE_TOKEN = "SHOWED_FREE_TOKEN";
    public static void saveShowFreeToken(Context ctx, boolean showed) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOWED_FREE_TOKEN, showed);
        editor.apply();
    }

    public static boolean getShowFreeToken(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getBoolean(SHOWED_FREE_TOKEN, false);
    }

    public static final String HAVE_SETUPED = "HAVE_SETUPED";
    /**
     * Writes false instead of removing the key, so afterwards hasSetup cannot tell a cleared setup
     * from one that never happened, since both give false.
     */
    public static void clearSetup(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HAVE_SETUPED, false);
        editor.apply();
    }

    public static void saveHasSetup(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HAVE_SETUPED, true);
        editor.apply();
    }

    public static boolean hasSetup(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getBoolean(HAVE_SETUPED, false);
    }

    public static final String HAVE_LOGIN         = "HAVE_LOGIN";
    /**
     * Only ever writes true; no method in this class sets the login flag back to false.
     */
    public static void saveLogin(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HAVE_LOGIN, true);
        editor.apply();
    }

    public static boolean hasLogin(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getBoolean(HAVE_LOGIN, false);
    }

    public static final String CUSTOMER_NAME = "CUSTOMER_NAME";
    public static final String AVATAR        = "AVATAR";
    public static final String ADDRESS       = "ADDRESS";
    public static final String SUBCOUNTRY    = "SUBCOUNTRY";
    public static final String BALANCE       = "BALANCE";
    /**
     * The subcounty field is stored under the SUBCOUNTRY key, and getCustomerInfo reads it back
     * from that same key, so the pair stays consistent. A null field removes its key, so saving
     * with a null name makes getCustomerInfo return null afterwards.
     */
    public static void saveCustomerInfo(Context ctx, GetCustomerInfo.CustomerInformation info) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CUSTOMER_NAME, info.name);
        editor.putString(AVATAR, info.avatar);
        editor.putString(ADDRESS, info.address);
        editor.putString(SUBCOUNTRY, info.subcounty);
        editor.putString(BALANCE, info.balance);
        editor.apply();
    }

    /**
     * Rebuilds the saved fields into a LoginInformation, not the CustomerInformation type that was
     * saved. It returns null unless name, avatar and address are all present, while subcounty and
     * balance may still be null in a returned object, e.g. after a save whose balance was null.
     */
    public static LoginInformation getCustomerInfo(Context ctx) {
        LoginInformation ret = new LoginInformation();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        ret.name = prefs.getString(CUSTOMER_NAME, null);
        ret.avatar = prefs.getString(AVATAR, null);
        ret.address = prefs.getString(ADDRESS, null);
        ret.subcounty = prefs.getString(SUBCOUNTRY, null);
        ret.balance = prefs.getString(BALANCE, null);
        if (ret.name != null && ret.avatar != null && ret.address != null) {
            return ret;
        }
        return null;
    }

    public static final String SOLAR_BOX_ADDRESS = "SOLARBOX_ADDRESS";
    public static final String SOLAR_BOX_NAME = "SOLARBOX_NAME";
    /**
     * Unlike the other setters, this one takes the name and address first and the context last.
     */
    public static void saveChoseSolarBox(String name, String address, Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SOLAR_BOX_ADDRESS, address);
        editor.putString(SOLAR_BOX_NAME, name);
        editor.apply();
    }

    /**
     * Returns "" rather than null when no box was chosen, so callers test for emptiness, not null;
     * getSolarBoxName and getSerialNumber behave the same way.
     */
    public static String getSolarBoxAddress(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(SOLAR_BOX_ADDRESS, "");
    }

    public static String getSolarBoxName(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(SOLAR_BOX_NAME, "");
    }

    public static final String SERIAL_NUMBER = "SERIAL_NUMBER";
    public static void saveSerialNumber(Context ctx, String serialNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SERIAL_NUMBER, serialNumber);
        editor.apply();
    }

    public static String getSerialNumber(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(SERIAL_NUMBER, "");
    }

    public static final String DEVICE_ID     = "DEVICE_ID";
    public static void saveDeviceId(Context ctx, String deviceId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DEVICE_ID, deviceId);
        editor.apply();
    }

    /**
     * Returns null when unset, unlike the empty-string fallbacks of the solar box and serial
     * number getters.
     */
    public static String getDeviceId(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(DEVICE_ID, null);
    }

    public static final String SOLARBOX_DEVICE_VERSION = "SOLARBOX_DEVICE_VERSION";
    public static void saveSolarBoxDeviceVersion(Context ctx, int version) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SOLARBOX_DEVICE_VERSION, version);
        editor.apply();
    }
    /**
     * Gives 0 when no version was saved, so a stored 0 cannot be told apart from a version that
     * was never saved.
     */
    public static int getSolarBoxDeviceVersion(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getInt(SOLARBOX_DEVICE_VERSION, 0);
    }
    public static final String SKU = "SKU";
    public static void saveSolarBoxDeviceSku(Context ctx, String sku) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SKU, sku);
        editor.apply();
    }
    /**
     * Null when unset, so callers must check before using the SKU.
     */
    public static String getSolarBoxDeviceSku(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(SKU, null);
    }

    public static final String DEBUG = "DEBUG";
    public static void saveDebug(Context ctx, boolean debug) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DEBUG, debug);
        editor.apply();
    }

    /**
     * Debug mode stays off until saveDebug(ctx, true) has been called.
     */
    public static boolean getDebug(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(DEBUG, false);
    }

    public static final String SERVER = "SERVER";
    public static void saveServer(Context ctx, String server) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SERVER, server);
        editor.apply();
    }

    /**
     * Falls back to a built-in base URL until saveServer stores another one, which then applies to
     * every later call.
     */
    public static String getServer(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(SERVER, "https://api.example");
    }

    public static final String TIGO_MONEY = "TIGO_MONEY";
    public static void saveTigoMoney(Context ctx, boolean enabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(TIGO_MONEY, enabled);
        editor.apply();
    }

    /**
     * Defaults to true, the only boolean flag in this class that stays enabled until it is
     * explicitly saved as false.
     */
    public static boolean getTigoMoney(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(TIGO_MONEY, true);
    }

    public static final String CUSTOMER_ID     = "CUSTOMER_ID";
    public static void saveCustomerId(Context ctx, String customerId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CUSTOMER_ID, customerId);
        editor.apply();
    }

    public static String getCustomerId(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(CUSTOMER_ID, null);
    }

    /**
     * Blocks until the time server answers, so it must run off the main thread. Returns the
     * server's current_time (epoch seconds), or null when it could not be read.
     */
    public static String getTimeFromServer() {
        // A one-element array lets the anonymous handler pass the value back, because the handler
        // can capture only effectively final locals and cannot assign to a plain local String.
        final String[] time = new String[1];
        // SyncHttpClient runs the request and its callbacks on the calling thread, so the handler
        // has finished before get returns and time[0] is read.
        new SyncHttpClient().get("https://timeserver.example/index.php/apis/backend/time/", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    time[0] = response.getString("current_time");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return time[0];
    }
}
