package co.belretor.m2m;

import android.os.Looper;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in (stubs/server.py) once per test JVM when it is not already up, and
 * waits for asynchronous work while running the main looper. Surefire runs it as a listener, so the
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
        server = builder.redirectOutput(new File("target/server.log")).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        for (int i = 0; i < 100 && !isUp(); i++) {
            Thread.sleep(100);
        }
        if (!isUp()) {
            fail("server stand-in did not start: see target/server.log");
        }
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
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
