/*
 * Runs one TIGO payment request. requestTigoPay shows a spinner and, if a customer id is stored,
 * asks TigoDepositManager for a payment URL with this object as listener. didGetTigoUrl switches
 * to the UI thread, dismisses the spinner and passes the State to handlerResponse. SUCCESS opens
 * TigoActivity with the URL, ERROR_INFO shows the given message, ERROR_NETWORK shows a connection
 * message, and anything else shows a generic error. The context must be an Activity, because the
 * callback casts it to reach runOnUiThread.
 */
package co.belretor.m2m.activity.deposit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.activity.RetrofitHandler;
import co.belretor.m2m.phong.utils.DialogUtils;
import co.belretor.m2m.utils.Utils;

import dmax.dialog.SpotsDialog;

public class TigoDepositHandler implements TigoDepositManager.TigoDepositManagerListener, RetrofitHandler {

    private Context context;
    /**
     * Created afresh by each requestTigoPay call; it is dismissed either in handleNoCustomerId or
     * when the manager calls back.
     */
    private SpotsDialog dialogLoadTIGOSite;
    private static final String TAG = TigoDepositHandler.class.getSimpleName();

    public TigoDepositHandler(Context context) {
        this.context = context;
    }

    public void requestTigoPay(long amount) {
        dialogLoadTIGOSite = new SpotsDialog(context, "Processing ...");
        dialogLoadTIGOSite.show();
        String customerID = Utils.getCustomerId(context);
        // Without a customer id the request ends here with a log entry and a message, and no
        // network call is made.
        if(customerID == null) {
            handleNoCustomerId();
        } else {
            TigoDepositManager tigoDeposit = new TigoDepositManager();
            tigoDeposit.getTigoDepositUrl(customerID, amount, this);
        }
    }

    private void handleNoCustomerId() {
        dialogLoadTIGOSite.dismiss();
        LogPost.saveData(context, "Buy token, no device id or no customer id");
        Log.i(TAG, "No device id");
        try {
            DialogUtils.showMessage(context, "Buy token, no device id or no customer id", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        } catch (Exception ignored) {
            ignored.printStackTrace();

        }
    }

    @Override
    public void didGetTigoUrl(TigoDepositManager.State result, String url, String message) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogLoadTIGOSite.dismiss();
                handlerResponse(result, url, message);
            }
        });
    }

    @Override
    public void handlerResponse(Object result, Object data, Object message) {
        // A null result makes the switch throw NullPointerException.
        switch ((TigoDepositManager.State)result) {
            case SUCCESS:
                handleSuccess(data, context);
                break;
            case ERROR_INFO:
                handleErrorInformation(message, context);
                break;
            case ERROR_NETWORK:
                handleNetworkError(context);
                break;
            default:
                handleUnknownError(context);
                break;
        }
    }

    @Override
    public void handleSuccess(Object url, Context context) {
        // Uses the field context, not the parameter; handlerResponse passes the field anyway, so
        // both refer to the same object here.
        LogPost.saveData("Get Tigo uri success");
        Intent intent = new Intent(this.context, TigoActivity.class);
        intent.putExtra("TIGO_URL", url.toString());
        this.context.startActivity(intent);
    }

    @Override
    public void handleErrorInformation(Object message, Context context) {
        try {
            // A null message makes toString throw inside the try, so the exception is printed and
            // no dialog appears.
            DialogUtils.showMessage(this.context, message.toString(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        } catch (Exception ignored) {
            ignored.printStackTrace();

        }
    }

    @Override
    public void handleNetworkError(Context context) {
        try {
            DialogUtils.showMessage(context, "Network error. Please check your Internet connection.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void handleUnknownError(Context context) {
        try {
            DialogUtils.showMessage(context, "Unknown error", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

}
