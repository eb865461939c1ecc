/*
 * Posts one notification that opens the given intent when tapped. On Android O and later it picks
 * one of four channel ids from the sound and vibration flags and creates that channel before
 * building. On older versions the same flags go onto the builder as defaults and a sound URI. Both
 * paths use the same title, body, icons and auto-cancel, and post under the caller's
 * notificationID.
 */
package app.support;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.yw.cay.R;

@TargetApi(Build.VERSION_CODES.O)
public class NotificationHelper {

    public static void showNotification(Context context, String title, String body, Intent intent, int notificationID, boolean hasVibration, boolean hasSound) {
        PendingIntent pendingIntent = null;
        // FLAG_IMMUTABLE is added from Android M onward. Request code 0 with FLAG_UPDATE_CURRENT
        // means a later call with a matching intent reuses the same PendingIntent and replaces its
        // extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        Notification notification = null;
        String channelID = "CAY";
        // A channel's sound and vibration can't be changed after it is created, so each flag
        // combination needs its own id. Creating a channel that already exists leaves those
        // settings as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // one channel per sound/vibration combination
            if (hasSound && hasVibration)
                channelID = "CAY-hasSound-hasVibration";
            else if (!hasVibration && !hasSound)
                channelID = "CAY-noSound-noVibration";
            else if (!hasVibration && hasSound)
                channelID = "CAY-hasSound-noVibration";
            else if (hasVibration && !hasSound)
                channelID = "CAY-noSound-hasVibration";
            NotificationChannel notificationChannel = new NotificationChannel(channelID, context.getResources().getString(2131427450), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(hasVibration);
            // The sound URI points at a raw resource of this package by numeric id; passing null
            // makes the channel silent.
            notificationChannel.setSound(hasSound ? Uri.parse("android.resource://" + context.getPackageName() + "/2131361792") : null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID);
            notification = builder.setContentTitle(title).setContentText(body).setSmallIcon(2131099953).setLargeIcon(mBitmap).setContentIntent(pendingIntent).setAutoCancel(true).build();
            // From Android O, the channel's settings take precedence over these per-notification
            // sound and vibration fields.
            if (hasVibration)
                notification.defaults = Notification.DEFAULT_VIBRATE;
            if (hasSound)
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/2131361792");
        } else {
            // Before O there are no channels, so the builder is made without a channel id and the
            // flags are applied through it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(body).setSmallIcon(2131099953).setContentIntent(pendingIntent).setLargeIcon(mBitmap).setAutoCancel(true);
            if (hasVibration)
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            if (hasSound)
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131361792"));
            notification = builder.build();
        }
        // Posting with an id that is already showing replaces that notification.
        mNotificationManager.notify(notificationID, notification);
    }
}
