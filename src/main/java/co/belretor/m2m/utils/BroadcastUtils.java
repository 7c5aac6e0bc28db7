/*
 * Wraps an action and optional string extras into an Intent and broadcasts it through the given
 * context.
 */
package co.belretor.m2m.utils;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class BroadcastUtils {

    public static void sendBroadcast(Context context, String action, HashMap<String, String> extras) {
        Intent intent = new Intent(action);
        // A null map sends the bare action with no extras.
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        context.sendBroadcast(intent);
    }
}
