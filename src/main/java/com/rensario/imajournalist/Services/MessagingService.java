/*
 * Turns incoming push data messages into system notifications and stores the device's push token
 * under the signed-in user. onMessageReceived reads the payload keys "type", "username" and
 * "post_uid". It picks a notification id and text for each type, then posts a notification whose
 * tap opens PostActivity for that post. onNewToken fetches the current instance token and writes
 * it to Tokens/<user uid>/<token>/token when a user is signed in. The builder, manager, title,
 * description and id fields are set during a message and read only within onMessageReceived.
 */
package com.rensario.imajournalist.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rensario.imajournalist.PostActivity;
import com.rensario.imajournalist.R;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Vibration pattern of alternating off and on durations in milliseconds: a 100 ms wait, then a
     * 400 ms buzz, and so on.
     */
    private long[] vibrate = {100,400,200,200,100,200};
    private String title,description;
    private int id;
    NotificationCompat.Builder builder;
    NotificationManager manager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A tap opens PostActivity with the post's uid as the "uid" extra; a payload without
        // "post_uid" puts null there.
        Intent intent = new Intent(this, PostActivity.class);
        intent.putExtra("uid",remoteMessage.getData().get("post_uid"));
        // A request code per post gives each post its own PendingIntent, so an older notification
        // still opens its own post; FLAG_UPDATE_CURRENT only refreshes the same post's intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,String.valueOf(remoteMessage.getData().get("post_uid")).hashCode(),intent,PendingIntent.FLAG_UPDATE_CURRENT);
        // Channel "1" applies below Android O; from O onward the builder's channel is replaced
        // with the string-resource channel further down.
        builder = new NotificationCompat.Builder(this, "1");
        // From Lollipop the small icon is a separate drawable tinted with the primary color; older
        // versions fall back to the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.not_icon)
                    .setColor(getResources().getColor(R.color.colorPrimary));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(vibrate)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Chooses the id and texts from the "type" key, and each format string is filled with the
        // sender's username; for "subsnot" the username is the title itself.
        switch (remoteMessage.getData().get("type")) {
            case "like":
                // The id is fixed per type, not per post, so a second like replaces the first like
                // notification instead of stacking.
                id = 10;
                title = getString(R.string.liked);
                description = String.format(getString(R.string.liked_your_post),remoteMessage.getData().get("username"));

                break;
            case "comment":
                id = 20;
                title = getString(R.string.comment);
                description = String.format(getString(R.string.commented_your_post),remoteMessage.getData().get("username"));
                break;
            case "subsed":
                id = 30;
                title = getString(R.string.subscription);
                description = String.format(getString(R.string.subsed_to_you),remoteMessage.getData().get("username"));
                break;
            case "subsnot":
                // Shares id 30 with "subsed", so a new-post notice and a subscription notice
                // replace each other.
                id = 30;
                title = remoteMessage.getData().get("username");
                description = String.format(getString(R.string.new_post),remoteMessage.getData().get("username"));
                break;
            case "3":
                id = 40;
                title = getString(R.string.comment);
                description = String.format(getString(R.string.comment_saved),remoteMessage.getData().get("username"));
                break;
            case "4":
                id = 50;
                title = getString(R.string.comment);
                description = String.format(getString(R.string.comment_to),remoteMessage.getData().get("username"));
                break;

        }

        // On Android O and later a notification needs a channel; creating one again with an
        // existing id updates its name to the current title.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Android Oreo channel");
            manager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
        builder.setContentTitle(title).setContentText(description).setStyle(new NotificationCompat.BigTextStyle().bigText(description));
        // Posting with an id already on screen replaces that notification.
        manager.notify(id,builder.build());

    }

    /**
     * The token argument is not used; the current token is fetched again and written later, in the
     * asynchronous success callback.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String refreshID = instanceIdResult.getToken();
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // With no signed-in user this callback drops the token.
                if(user != null) {
                    // Keying by token under the user lets one user hold several device tokens,
                    // each node storing its own token as the value.
                    FirebaseDatabase.getInstance().getReference("Tokens").child(user.getUid()).child(refreshID).child("token").setValue(refreshID);

                }
            }
        });
    }


}
