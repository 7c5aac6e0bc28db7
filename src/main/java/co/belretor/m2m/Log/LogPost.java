package co.belretor.m2m.Log;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.phong.utils.ConnectivityUtils;
import co.belretor.m2m.phong.utils.DateTimeUtils;
import co.belretor.m2m.phong.utils.FileUtils;
import co.belretor.m2m.utils.Utils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.IOException;

/**
 * Writes the CSV log file on external storage, and uploads it and the Realm database copy as
 * multipart posts.
 */
public class LogPost {
    private static final String TAG = "LogPost";
    private static final String LOG_TEXT_FILE_NAME = "solarbox_log.csv";
    private static final String LOG_DATABASE_FILE_NAME = "default.realm";
    public static final String ACTION_POST_LOG_SUCCESS = "ACTION_POST_LOG_SUCCESS";
    public static final String ACTION_POST_LOG_FAIL = "ACTION_POST_LOG_FAIL";


    /**
     *
     * Gọi hàm post sẽ post file log và database về cloud trong một luồng riêng,
     * nếu có kết nối internet.
     */
    public static void post(final Context context) {
        // Returns without starting any thread when offline. Exceptions from the check or from
        // starting the thread are only printed.
        try {
            if (!ConnectivityUtils.isConnected(context)) {
                Log.i(TAG, "post: " + "No internet connection");
                return;
            }

            // The text log is uploaded first. postDatabase then starts its own thread for the
            // database.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    postLogText(context);

                    postDatabase(context);
                }
            });
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    public static void saveData(String message) {
        saveData(null, message);
    }

    /**
     * context is not read here. message must be non-null, or replace throws.
     */
    public static void saveData(Context context, String message) {
        String time = DateTimeUtils.getDateTime("yyyy-MM-dd HH:mm:ss");
        // Commas become spaces so each entry stays exactly two CSV columns, time and message.
        message = message.replace(',', ' ');


        File file = FileUtils.createFile(Environment.getExternalStorageDirectory().toString(), LOG_TEXT_FILE_NAME);
        // Every entry starts with CRLF, so the file begins with a line break and the header added
        // by postLogText lands on its own line.
        FileUtils.append(file, "\r\n" + time + ", " + message);
    }

    public static void postDatabase(final Context context) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the copy fails, the error is written to the text log and no upload is
                    // attempted.
                    RealmDatabase.getInstance().copyDatabaseFileToLogFolder(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    saveData("RealmDatabase is null");
                    return;
                }


                String uri = "https://cloud.example/index.php/apis/ControllerApisPostLogReport";
                File file = new File(new File(context.getFilesDir(), "log"), LOG_DATABASE_FILE_NAME);
                String time = DateTimeUtils.getDateTime("yyyy-MM-dd HH:mm:ss");
                // The database file is deleted in the finally block whether or not the upload
                // succeeded. The response body is only logged.
                try {

                    HttpClient client = new DefaultHttpClient();
                    HttpPost postText = new HttpPost(uri);
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    // Thêm thông tin
                    builder.addTextBody("serial_number", Utils.getSerialNumber(context));
                    builder.addTextBody("customer_id", Utils.getCustomerId(context));
                    builder.addTextBody("device_id", Utils.getDeviceId(context));
                    builder.addTextBody("date_report", time);

                    // Thêm file
                    FileBody log = new FileBody(file);
                    builder.addPart("file", log);

                    // Get entity trong phần thân của HTTP msg
                    HttpEntity entity = builder.build();
                    postText.setEntity(entity);

                    // send request
                    HttpResponse res = client.execute(postText);
                    HttpEntity httpEntity = res.getEntity();

                    // Server trả về string
                    String result = EntityUtils.toString(httpEntity);
                    Log.d(TAG, "result: " + result);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Khi gửi xong thì xóa file
                    FileUtils.deleteFileSDCard(file);
                }
            }
        });

        t.start();
    }

    public static void postLogText(Context context) {
        String uri = "https://cloud.example/index.php/apis/ControllerApisPostLogReport";

        // Ghi log
        File file = new File(Environment.getExternalStorageDirectory().toString(), LOG_TEXT_FILE_NAME);
        // Time gửi lên cloud
        String time = DateTimeUtils.getDateTime("yyyy-MM-dd HH:mm:ss");

        if (!file.exists()) {

            FileUtils.createFile(Environment.getExternalStorageDirectory().toString(), LOG_TEXT_FILE_NAME);
        }

        // Ghi xuống file log luôn phiên bản app đang chạy
        saveData(context, "Android app version: 3.0.3");

        try {
            String content = FileUtils.readText(file);
            // This relies on saveData's leading CRLF, giving "Time, Message" followed by
            // "\r\n<time>, <message>" lines.
            if (!content.startsWith("Time, Message")) content = "Time, Message" + content;
            FileUtils.write(file, content);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        Log.d(TAG, "postLogText: " + uri);
        try {

            HttpClient client = new DefaultHttpClient();
            HttpPost postText = new HttpPost(uri);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Thêm thông tin
            builder.addTextBody("serial_number", Utils.getSerialNumber(context));
            builder.addTextBody("customer_id", Utils.getCustomerId(context));
            builder.addTextBody("device_id", Utils.getDeviceId(context));
            builder.addTextBody("date_report", time);

            // Thêm file
            FileBody log = new FileBody(file);
            builder.addPart("file", log);

            // Get entity trong phần thân của HTTP msg
            HttpEntity entity = builder.build();
            postText.setEntity(entity);

            // send request
            HttpResponse res = client.execute(postText);
            HttpEntity httpEntity = res.getEntity();

            // Server trả về string
            String result = EntityUtils.toString(httpEntity);
            Log.d(TAG, "result: " + result);
            // Any response containing "success" counts as success. Only then is the file deleted;
            // otherwise it is kept for the next upload.
            if (result.contains("success")) {
                // Send notify
                Intent i = new Intent(ACTION_POST_LOG_SUCCESS);
                if (context != null) {
                    context.sendBroadcast(i);
                }

                // Khi gửi xong thì xóa file
                FileUtils.deleteFileSDCard(file);
            } else {
                // Send notify
                Intent i = new Intent(ACTION_POST_LOG_FAIL);
                if (context != null) {
                    context.sendBroadcast(i);
                }
            }

        } catch (Exception ex) {
            // Network or parsing failures are reported the same way as a non-success response.
            Intent i = new Intent(ACTION_POST_LOG_FAIL);
            if (context != null) {
                context.sendBroadcast(i);
            }
        }

    }


}
