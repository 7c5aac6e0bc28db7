package co.belretor.m2m.push;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        // Only the data-payload keys "title" and "message" are read. A missing key yields null,
        // which is passed to the dialog unchanged.
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("message");

        showPushNotification(title, message);

    }

    // Display push notification
    private void showPushNotification(String title, String messageBody) {
        playNotificationSound();

        Intent dialogIntent = new Intent(this, PushNotificationDialog.class);
        dialogIntent.putExtra(TITLE, title);
        dialogIntent.putExtra(MESSAGE, messageBody);
        // NEW_TASK is required because startActivity is called from a service, not an activity.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(dialogIntent);
    }

    // Playing notification sound
    private void playNotificationSound() {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume_level = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume_level, 0);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), notification);
        // create() returns null when no player can be built. The sound is then skipped, but the
        // dialog is still shown.
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }
    }

}
