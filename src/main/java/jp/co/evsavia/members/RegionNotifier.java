/*
 * Shows a RegionNotificationContent to the user in one of two ways: a status-bar notification that
 * opens Splash with the content's URL, or a dialog activity started at once. statusBar uses
 * content.hashCode() as both the PendingIntent request code and the notification id. Content with
 * the same hash therefore replaces the earlier notification, while content with a different hash
 * gets its own entry. addVisitPointResultDialog shows a caller-supplied message with no URL.
 */
package jp.co.evsavia.members;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Date;

public class RegionNotifier {

    private static final String TAG = "RegionNotifier";

    // Android 8.0 以降はチャンネルの無い通知は表示されない
    private static final String CHANNEL_ID = "region_notification";

    /**
     * Its application context is used to build intents and start activities.
     */
    private Context mContext;

    public RegionNotifier(Context context) {
        mContext = context;
    }

    public void statusBar(RegionNotificationContent content) {
        Log.d(TAG, "statusBar");

        // When both ids are set, only the beacon id is logged.
        if (content.getBeaconId() != null) {
            Log.d(TAG, "beaconId: " + Integer.toString(content.getBeaconId()) + " " + new Date().toString());
        } else if (content.getShopId() != null) {
            Log.d(TAG, "shopId: " + Integer.toString(content.getShopId()) + " " + new Date().toString());
        }

        // Splash receives the target page as the "url" extra.
        Intent intent = new Intent(mContext.getApplicationContext(), Splash.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("url", content.getActionUrl());
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. The request
        // code ties this intent to the notification id used below.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), content.hashCode(),
                intent, PendingIntent.FLAG_IMMUTABLE);
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext.getApplicationContext(), CHANNEL_ID);
        notificationBuilder.setContentIntent(pendingIntent);
        // The ticker and the content text show the same status message.
        notificationBuilder.setTicker(content.getStatusMessage());
        notificationBuilder.setContentTitle(mContext.getString(R.string.app_name));
        notificationBuilder.setContentText(content.getStatusMessage());
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing id keeps the existing channel and its user settings,
        // so calling this every time just ensures the channel exists before notify.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                mContext.getString(R.string.region_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        // Uses the same hash as the PendingIntent. Posting content with an equal hash replaces the
        // visible notification instead of adding a second one.
        notificationManager.notify(content.hashCode(), notificationBuilder.build());
    }

    /**
     * Opens the dialog activity right away, passing the question text and the URL to open if the
     * user accepts.
     */
    public void dialog(RegionNotificationContent content) {
        Log.d(TAG, "dialog");

        if (content.getBeaconId() != null) {
            Log.d(TAG, "beaconId: " + Integer.toString(content.getBeaconId()) + " " + new Date().toString());
        } else if (content.getShopId() != null) {
            Log.d(TAG, "shopId: " + Integer.toString(content.getShopId()) + " " + new Date().toString());
        }

        Intent intent = new Intent(mContext.getApplicationContext(), RegionNotificationDialogActivity.class);
        // Starting an activity from the application context, which is not an Activity, requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", content.getDialogMessage());
        intent.putExtra("url", content.getActionUrl());
        mContext.getApplicationContext().startActivity(intent);
    }

    /**
     * Uses the same dialog-style launch as dialog but passes only the message, with no URL.
     */
    public void addVisitPointResultDialog(String message) {
        Log.d(TAG, "addVisitPointResultDialog");

        Intent intent = new Intent(mContext.getApplicationContext(), AddVisitPointDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", message);
        mContext.getApplicationContext().startActivity(intent);
    }
}
