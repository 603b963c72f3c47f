/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. An incoming message
 * becomes a local notification only while MainApplication.currentUser is non-null, and tapping it
 * opens MainActivity with the message's paymentId as an extra. A token refresh posts a multipart
 * form to the backend with the remote-config auth token, the stored external user id, the cached
 * device id, the current language and the instance token, and the reply is ignored. Building the
 * notification relies on the application context that the constructor copies into the context
 * field.
 */
package md.msoft.tips.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.activity.MainActivity;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.data.result.EmptyResult;
import md.msoft.tips.repository.PreferenceRepository;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirebaseMessageService extends FirebaseMessagingService {
    /**
     * Copied from MainApplication when the service is constructed and used for the channel id
     * string and the notification manager.
     */
    public Context context;

    public FirebaseMessageService()
    {
        context = MainApplication.context;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(MainApplication.TAG, "Message data payload: " + remoteMessage.getData());

        // Title and body come from the message's notification part, and paymentId comes from its
        // data map. paymentId is null when the data map has no such key.
        String title = remoteMessage.getNotification().getTitle();
        String messageBody = remoteMessage.getNotification().getBody();
        String paymentId = remoteMessage.getData().get("paymentId");

        // While currentUser is null, the message is only logged and no notification is shown.
        if(MainApplication.currentUser != null){
            sendNotification(title, messageBody, paymentId);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(MainApplication.TAG, "Refreshed token: " + token);
        // The refresh is reported only when the REST client has been set up; otherwise nothing is
        // sent.
        if (RestClient.apiInterface != null) {
            // The fmcToken field takes the token from FirebaseInstanceId rather than from the
            // token parameter. The user and device ids come from PreferenceRepository and are
            // empty or null when nothing is stored.
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                    .addFormDataPart("userId", PreferenceRepository.current().getUserExternalId())
                    .addFormDataPart("deviceId", PreferenceRepository.current().getDeviceId())
                    .addFormDataPart("lang", Locale.getDefault().getLanguage())
                    .addFormDataPart("fmcToken", FirebaseInstanceId.getInstance().getToken())
                    .build();
            // Sent asynchronously; both callbacks are empty, so the outcome does not change any
            // state here.
            RestClient.apiInterface.setLastActive(body)
                    .enqueue(new Callback<EmptyResult>() {
                        @Override
                        public void onFailure(Call<EmptyResult> call, Throwable t) {
                        }

                        @Override
                        public void onResponse(Call<EmptyResult> call, Response<EmptyResult> response) {
                        }
                    });
        }
    }
    /**
     * Request code 0 and notification ID 0 are fixed, so each new notification replaces the
     * previous one, and its intent takes the new paymentId.
     */
    private void sendNotification(String title, String messageBody, String paymentId) {
        Intent intent = new Intent(MainApplication.context, MainActivity.class);
        intent.putExtra("paymentId", paymentId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        // Android 12 and later require an explicit mutability flag; earlier versions use a
        // one-shot intent. Either way the extras of a pending intent still held are updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(MainApplication.context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingIntent = PendingIntent.getActivity(MainApplication.context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The channel id comes from a string resource and is attached below only on Android 8 and
        // later, where channels exist.
        String channelId = context.getString(R.string.default_notification_channel_id);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Built without a channel id; setChannelId is applied below only on Android 8 (API 26) and
        // later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MainApplication.context);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // Auto-cancel removes the notification when it is tapped, and the system default
        // notification sound is used.
        notificationBuilder.setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }

        notificationManager.notify(0, notificationBuilder.build());
    }
}
