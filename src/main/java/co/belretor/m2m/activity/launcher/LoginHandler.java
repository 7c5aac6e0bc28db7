/*
 * Runs the login screen's flow: login shows a progress dialog, remembers the customer id and hands
 * the credentials to LoginManager with this object as listener. When LoginManager answers,
 * didLogin moves to the UI thread, closes the dialog and dispatches on the state to one handler
 * per outcome. Success marks the user as logged in, opens LauncherActivity, finishes the current
 * screen and stores the customer id, while each error outcome shows a message dialog. The context
 * must be an Activity, since it is cast to one for runOnUiThread, startActivity and finish.
 */
package co.belretor.m2m.activity.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import co.belretor.m2m.activity.LauncherActivity;
import co.belretor.m2m.activity.RetrofitHandler;
import co.belretor.m2m.phong.utils.DialogUtils;
import co.belretor.m2m.utils.Utils;

import com.orhanobut.hawk.Hawk;

import dmax.dialog.SpotsDialog;

public class LoginHandler implements LoginManager.LoginManagerListener, RetrofitHandler {

    private final static String TAG = "LoginHandler";
    private Context context;
    private SpotsDialog loadingWebsiteProgress;
    /**
     * Kept from login so handleSuccess can save it once the server accepts the credentials.
     */
    private String customerId;

    public LoginHandler(Context context) {
        this.context = context;
    }

    public void login(String customerId, String pinCode) {
        // A new dialog is made for each login, and didLogin dismisses whichever one the latest
        // login created.
        loadingWebsiteProgress = new SpotsDialog(context, "Please wait ...");
        loadingWebsiteProgress.show();
        this.customerId = customerId;
        LoginManager loginManager = new LoginManager();
        loginManager.login(customerId, pinCode, this);
    }

    @Override
    public void didLogin(final LoginManager.State result, final LoginInformation info, final String message) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingWebsiteProgress.dismiss();
                handlerResponse(result, info, message);
            }
        });
    }

    @Override
    public void handlerResponse(final Object result, final Object info, final Object message) {
        // The Object parameter holds the LoginManager.State passed from didLogin, so the cast
        // succeeds for calls made from there.
        switch ((LoginManager.State) result) {
            case SUCCESS:
                // success case
                handleSuccess(info, context);
                break;
            case ERROR_INFO:
                // error information
                handleErrorInformation(message, context);
                break;
            case ERROR_NETWORK:
                // error network
                handleNetworkError(context);
                break;
            // No current LoginManager.State constant reaches this branch.
            default:
                // unknown error
                handleUnknownError(context);
                break;
        }
    }

    @Override
    public void handleSuccess(Object info, Context context) {
        // The steps below use the field context, not the parameter, though handlerResponse passes
        // the same Activity. finish closes this screen after LauncherActivity is started.
        Log.d(TAG, "didLogin: " + info.toString());
        // save login info
        Hawk.put("login", true);
        // change activity
        Intent intent = new Intent(LoginHandler.this.context, LauncherActivity.class);
        ((Activity) LoginHandler.this.context).startActivity(intent);
        ((Activity) LoginHandler.this.context).finish();
        // save customer id
        Utils.saveCustomerId(LoginHandler.this.context, customerId);
    }

    @Override
    public void handleErrorInformation(Object message, Context context) {
        // message is the server's text from an ERROR_INFO reply. Any exception while showing it,
        // including one from a null message, is swallowed and no dialog appears.
        try {
            DialogUtils.showMessage(context,
                    message.toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } catch (Exception ignore) {
        }
    }

    @Override
    public void handleNetworkError(Context context) {
        try {
            DialogUtils.showMessage(context,
                    "Network error. Please check your Internet connection.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } catch (Exception ignore) {
        }
    }

    @Override
    public void handleUnknownError(Context context) {
        try {
            DialogUtils.showMessage(context,
                    "Unknown error", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } catch (Exception ignore) {
        }
    }
}
