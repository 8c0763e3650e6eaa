/*
 * Receives Firebase Cloud Messaging callbacks: a new registration token is only logged, and an
 * incoming message with a notification part becomes a local system notification that shows its
 * title and body, plays the default notification sound and opens the splash activity when tapped.
 */
package it.gear.mobilereplica.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.SplashActivity;

public class PushingMessageService extends FirebaseMessagingService {


    public PushingMessageService() {
    }

    @Override
    public void onNewToken(String s) {
        Log.i("tagd", "token service: "+s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification=remoteMessage.getNotification();
        // Data-only messages carry no notification payload
        if (notification == null) {
            return;
        }
        Log.i("tagd", "message received: "+notification.getBody());
        NotificationCompat.Builder mBuilder;
        // A tap on the notification opens SplashActivity, and FLAG_ONE_SHOT lets the pending
        // intent be used only once.
        Intent resultIntent = new Intent(this, SplashActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent,PendingIntent.FLAG_ONE_SHOT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification is posted with id 0, so a new message replaces the one still shown
        // instead of stacking beside it.
        notificationManager.notify(0, mBuilder.build());
    }
}
