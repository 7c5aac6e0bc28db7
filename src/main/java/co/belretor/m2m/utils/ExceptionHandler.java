package co.belretor.m2m.utils;

import android.content.Context;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the trace of an uncaught exception to the log file, then hands the exception to the
 * handler that was installed before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionHandler";
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public ExceptionHandler(Context context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        Log.e(TAG, "uncaughtException: " + writer);
        LogPost.saveData(context, "Crash: " + writer);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
