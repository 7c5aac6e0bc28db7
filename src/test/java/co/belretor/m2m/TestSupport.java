package co.belretor.m2m;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in (stubs/server.py) once per test JVM when it is not already up, and
 * holds the steps every test shares: the app, the server's test endpoints, a view's text, and the
 * wait for asynchronous work while running the main looper. Surefire runs it as a listener, so the
 * server is up before any test's application starts.
 */
public final class TestSupport extends RunListener {
    /** The address stubs/hosts maps the server names to. */
    private static final String HOST = System.getProperty("stubs.host", "127.0.0.1");
    private static Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        startServer();
    }

    public static synchronized void startServer() throws Exception {
        if (server != null || isUp()) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/server.py");
        builder.environment().put("STUBS_HOST", HOST);
        builder.environment().put("STUBS_TEST_RUN", "1");
        server = builder.redirectOutput(new File("target/server.log")).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !isUp(); i++) {
            Thread.sleep(100);
        }
        if (!isUp()) {
            fail("server stand-in did not start: see target/server.log");
        }
    }

    /**
     * Stops the server this JVM started (tests of "no server"); startServer() then brings it back with
     * fresh state. Found as a child process: the listener and the tests load this class apart.
     */
    public static synchronized void stopServer() throws Exception {
        ProcessHandle child = ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("stubs/server.py")).findFirst()
                .orElseThrow(() -> new AssertionError("the server stand-in was not started by this test run"));
        child.destroy();
        child.onExit().get();
        server = null;
    }

    /** A request of the test's own to the server stand-in (set-up and checks): GET, or POST of a form. */
    public static String call(String url, String form) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (form != null) {
            request.post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), form));
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    /** The server stand-in's whole state (its test-only endpoint). */
    public static JsonObject state() throws Exception {
        return new JsonParser().parse(call("http://backend.example/__state", null)).getAsJsonObject();
    }

    /** The server's balance of a customer. */
    public static int balance(String customerId) throws Exception {
        return state().getAsJsonObject("customers").getAsJsonObject(customerId).get("balance").getAsInt();
    }

    /**
     * Gives a customer a balance: the test-only endpoint, the one way a balance is credited. Only the
     * server this test run started answers it; one started by hand refuses.
     */
    public static void setBalance(String customerId, int balance) throws Exception {
        String reply = call("http://backend.example/__balance", "customer_id=" + customerId + "&balance=" + balance);
        assertTrue(reply, reply.contains("\"success\""));
    }

    /** Makes the server's next answer to a path (after /index.php/apis) an HTTP 500 with no JSON body. */
    public static void failNext(String path) throws Exception {
        String reply = call("http://backend.example/__error", "path=" + path);
        assertTrue(reply, reply.contains("\"success\""));
    }

    /** The launch intent of the manifest's launcher entry for the given activity. */
    public static Intent launcher(Class<? extends Activity> activity) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        for (ResolveInfo entry : app().getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(activity.getName())) {
                return main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        throw new AssertionError(activity.getName() + " is not a launcher entry of the manifest");
    }

    /** Waits for a message dialog (not a progress one) to show, closes it and returns its message. */
    public static String awaitDialog() throws Exception {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean isUp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, 80), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(10, condition);
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in " + seconds + " s");
    }

    /**
     * On a phone Retrofit delivers callbacks on the main thread (its Android platform, chosen by
     * java.vm.name "Dalvik"); on the JVM it would call back on OkHttp's threads. Registered in
     * META-INF/services, this runs in each test's sandbox before the app starts, so Retrofit is
     * first loaded there as on a phone.
     */
    public static final class PhoneRetrofit implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform", true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            } finally {
                System.setProperty("java.vm.name", vm);
            }
        }
    }
}
