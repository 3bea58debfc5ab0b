/*
 * Builds and posts the app's notifications: two ongoing ones, for monitoring and for database
 * updates, which are handed back to the caller, and auto-cancelling push notices about rating
 * changes and processed POIs, which are posted here. Each push notice starts from
 * createBasePushNotifBuilder, which sets up the pushes channel, icon, colour and title. The notify
 * method then adds a back-stack PendingIntent, a short text and an expanded text, and passes the
 * builder to buildNotificationAndShow. The ongoing notifications use the default channel instead.
 * On Android O and later the channel is created before each builder, because the channel id the
 * builder names must exist on those versions.
 */
package com.talvofen.speedcam.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.talvofen.speedcam.LandingActivity;
import com.talvofen.speedcam.LeaderBoardActivity;
import com.talvofen.speedcam.UpdatesActivity;
import com.talvofen.speedcam.light.R;

import fcm.FcmType;
import leaderboard.LeaderBoardType;

import java.util.Locale;

public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    private static final String NOTIF_CHANNEL_DEFAULT_NAME = "Default";

    private static final String NOTIF_CHANNEL_DEFAULT_ID = "default_notif_channel_id";

    private static final String NOTIF_CHANNEL_PUSHES_NAME = "Pushes";

    private static final String NOTIF_CHANNEL_PUSHES_ID = "pushes_notif_channel_id";

    private static final String CAR_CHANNEL_ID = "car_channel_id";

    /**
     * Each posted notice has its own fixed id, so a new notice of the same kind replaces the one
     * already shown instead of adding another.
     */
    private static final int NOTIFICATION_NEW_COUNTRY_RATING_ID = 1092;

    public static final int NOTIFICATION_ID_CAMERA_DETECTED = 555;

    private static final int NOTIFICATION_NEW_RATING_ID = 1090;

    private static final int NOTIFICATION_YOUR_POIS_PROCESSED_ID = 1091;

    private static final int NOTIFICATION_NEW_TOP_ID = 1093;

    /**
     * Distinct request codes keep these PendingIntents apart. Under FLAG_UPDATE_CURRENT, two
     * intents with the same code and a matching target would share one PendingIntent, and the
     * later extras would overwrite the earlier ones.
     */
    private static final int RATING_IN_COUNTRY_CHANGED_REQUEST_CODE = 9;

    private static final int UPDATES_ACTIVITY_REQUEST_CODE = 8;

    private static final int TOP_RATED_REQUEST_CODE = 16;

    private static final int BASE_CAR_CONVERSATION_ID = 17;

    private static final int RATING_CHANGED_REQUEST_CODE = 7;

    public static final int STOP_MONITORING_REQUEST_CODE = 5454161;

    private static final int LANDING_ACTIVITY_REQUEST_CODE = 65156271;

    private static void buildNotificationAndShow(Context context, NotificationCompat.Builder builder, int notificationId) {
        Notification notification = builder.build();
        // Flags and defaults are set on the built Notification. Assigning defaults here replaces
        // the DEFAULT_LIGHTS the builder held with sound, vibration and lights together.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        // Posting under an id that is already shown updates that notification in place.
        NotificationManagerCompat.from(context).notify(notificationId, notification);
    }

    private static NotificationCompat.Builder createBasePushNotifBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, NOTIF_CHANNEL_PUSHES_ID, NOTIF_CHANNEL_PUSHES_NAME);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIF_CHANNEL_PUSHES_ID);
        // The decoded bitmap is used only below Lollipop, where it becomes the large icon.
        Bitmap notifIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_small);
        // From Lollipop on, the small icon is tinted with the accent colour rather than paired
        // with a large bitmap.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary_light)).setSmallIcon(R.drawable.ic_small_material);
        } else {
            mBuilder.setLargeIcon(notifIcon).setSmallIcon(R.drawable.ic_small_material);
        }
        // Auto-cancel removes the notice once it is tapped. Callers still add the content intent,
        // text and style before posting.
        mBuilder
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.app_name));
        return mBuilder;
    }

    private static void createNotificationChannel(Context context, String channelId, String channelName) {
        // NotificationChannels are required for Notifications on O (API 26) and above.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the service is unavailable the channel is skipped silently.
        if (service != null) {
            service.createNotificationChannel(chan);
        }
    }

    /**
     * Returns the ongoing monitoring notification without posting it, so the caller decides how it
     * is shown. Tapping it or its show action brings LandingActivity forward through one shared
     * PendingIntent. The stop action fires the PendingIntent the caller passed in.
     */
    public static Notification monitoringStartedNotification(Context context, PendingIntent stopPendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, NOTIF_CHANNEL_DEFAULT_ID, NOTIF_CHANNEL_DEFAULT_NAME);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIF_CHANNEL_DEFAULT_ID);

        Bitmap notifIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_small);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(context, LandingActivity.class);
        // Reuses the running Activity instead of stacking a new one
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        context,
                        LANDING_ACTIVITY_REQUEST_CODE,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        // Below Lollipop the small icon is ic_small rather than the material variant, next to the
        // large bitmap.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary_light)).setSmallIcon(R.drawable.ic_small_material);
        } else {
            mBuilder.setLargeIcon(notifIcon).setSmallIcon(R.drawable.ic_small);
        }
        // Ongoing with auto-cancel off keeps it visible until whoever posted it removes it.
        // PRIORITY_MAX matters only below O, where there is no channel importance.
        mBuilder
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setChannelId(NOTIF_CHANNEL_DEFAULT_ID)
                .setContentText(context.getString(R.string.monitoring_is_running))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                .setAutoCancel(false)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.monitoring_is_running))
                .setContentIntent(notifyPendingIntent);

        mBuilder.addAction(R.drawable.icon_stop, context.getString(R.string.menu_stop), stopPendingIntent);
        // The show action reuses the content intent, so it behaves exactly like tapping the
        // notification.
        mBuilder.addAction(R.drawable.icon_play, context.getString(R.string.menu_show), notifyPendingIntent);

        return mBuilder.build();
    }

    /**
     * Posts a notice that the user's rating entered a country top list; tapping it opens the
     * MY_COUNTRY_TOP leaderboard. fcmType must not be null, because a switch on a null enum throws
     * NullPointerException.
     */
    public static void notifyRatedInCountryTop(Context context, FcmType fcmType, String countryCode, String myRating) {
        Log.d(TAG, "notifyRatedInCountryTop with countryCode: " + countryCode);
        NotificationCompat.Builder mBuilder = createBasePushNotifBuilder(context);

        // The parent stack comes from LeaderBoardActivity's declared parents, so Back from the
        // opened leaderboard walks up through them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(LeaderBoardActivity.class);
        Intent resultIntent = LeaderBoardActivity.makeIntent(context, true, LeaderBoardType.MY_COUNTRY_TOP, fcmType);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(RATING_IN_COUNTRY_CHANGED_REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);

        String topValue;
        // Maps the push type to the threshold shown in the text. For example,
        // RATED_TO_COUNTRIES_100_TOP gives "100". Every other type falls through to "1000",
        // including the global top types handled by notifyRatedToTop.
        switch (fcmType) {
            case RATED_TO_COUNTRIES_50_TOP:
                topValue = "50";
                break;
            case RATED_TO_COUNTRIES_100_TOP:
                topValue = "100";
                break;
            case RATED_TO_COUNTRIES_500_TOP:
                topValue = "500";
                break;
            default:
                topValue = "1000";
                break;

        }

        mBuilder.setContentText(MessageFormatUtils.format(context.getString(R.string.push_your_new_country_rating_short), topValue));

        String bigText;
        String countryName = CountriesUtils.getLocalizedCountryNameForCode(countryCode);
        // An unknown code yields null, and the empty string keeps "null" out of the formatted
        // text.
        if (countryName == null)
            countryName = "";
        // The expanded text has three lines: the top list with the country, the current rating,
        // and the closing encouragement.
        bigText = MessageFormatUtils.format(context.getString(R.string.push_your_new_country_rating_big), topValue, countryName);
        bigText += "\n";
        bigText += MessageFormatUtils.format(context.getString(R.string.now_rating_is), myRating);
        bigText += "\n";
        bigText += context.getString(R.string.keep_it_up);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));

        buildNotificationAndShow(context, mBuilder, NOTIFICATION_NEW_COUNTRY_RATING_ID);
    }

    /**
     * Follows the same flow as notifyRatedInCountryTop, but for the global TOP leaderboard. It
     * posts under its own id, so a global notice and a country notice can be shown side by side.
     */
    public static void notifyRatedToTop(Context context, FcmType fcmType, String myRating) {
        Log.d(TAG, "notifyRatedToTop with fcmType: " + fcmType + ", rating: " + myRating);
        NotificationCompat.Builder mBuilder = createBasePushNotifBuilder(context);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(LeaderBoardActivity.class);
        Intent resultIntent = LeaderBoardActivity.makeIntent(context, true, LeaderBoardType.TOP, fcmType);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(TOP_RATED_REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);

        String topValue;
        // For example, RATED_TO_TOP_500 gives "500". Types outside the three listed cases show
        // "1000".
        switch (fcmType) {
            case RATED_TO_TOP_50:
                topValue = "50";
                break;
            case RATED_TO_TOP_100:
                topValue = "100";
                break;
            case RATED_TO_TOP_500:
                topValue = "500";
                break;
            default:
                topValue = "1000";
                break;

        }

        mBuilder.setContentText(MessageFormatUtils.format(context.getString(R.string.push_your_rated_to_top_short), topValue));

        String bigText;
        bigText = MessageFormatUtils.format(context.getString(R.string.push_your_rated_to_top_big), topValue);
        bigText += "\n";
        bigText += MessageFormatUtils.format(context.getString(R.string.now_rating_is), myRating);
        bigText += "\n";
        bigText += context.getString(R.string.keep_it_up);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));

        buildNotificationAndShow(context, mBuilder, NOTIFICATION_NEW_TOP_ID);
    }

    /**
     * Returns an ongoing builder for a database update without posting it. Because the caller gets
     * the builder rather than a Notification, it can change the builder and build again while the
     * update runs.
     */
    public static NotificationCompat.Builder createUpdatingNotificationBuilder(Context context, PendingIntent stopPendingIntent, String countryCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, NOTIF_CHANNEL_DEFAULT_ID, NOTIF_CHANNEL_DEFAULT_NAME);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIF_CHANNEL_DEFAULT_ID);

        Bitmap notifIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_small);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(context, UpdatesActivity.class);
        // Reuses the running Activity instead of stacking a new one
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        context,
                        122,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                );

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary_light)).setSmallIcon(android.R.drawable.stat_sys_download);
        } else {
            mBuilder.setLargeIcon(notifIcon).setSmallIcon(R.drawable.update);
        }

        mBuilder
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setOngoing(true)
                .setPriority(80)
                .setAutoCancel(false)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(notifyPendingIntent);

        // A null or empty code means a global update, so the placeholder is filled with an empty
        // string. Otherwise the code is upper-cased with Locale.ROOT, so "de" shows as "DE"
        // whatever the device language.
        if (TextUtils.isEmpty(countryCode)){
            //global update
            mBuilder.setContentText(context.getString(R.string.updating_databases, ""));
        } else {
            mBuilder.setContentText(context.getString(R.string.updating_databases, countryCode.toUpperCase(Locale.ROOT)));
        }
        // The stop action fires the caller's PendingIntent; this helper does not stop anything
        // itself.
        mBuilder.addAction(R.drawable.icon_stop, context.getString(R.string.stop_updating), stopPendingIntent);
        return mBuilder;
    }

    /**
     * Posts a notice that the global rating changed, opening the TOP leaderboard. No push type
     * applies here, so makeIntent receives null.
     */
    public static void notifyYourRatingChanged(Context context, String myRating) {
        Log.d(TAG, "notifyYourRatingChanged with rating: " + myRating);
        NotificationCompat.Builder mBuilder = createBasePushNotifBuilder(context);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(LeaderBoardActivity.class);
        Intent resultIntent = LeaderBoardActivity.makeIntent(context, true, LeaderBoardType.TOP, null);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(RATING_CHANGED_REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setContentText(MessageFormatUtils.format(context.getString(R.string.push_your_new_rating_short), myRating));

        String bigText = context.getString(R.string.push_your_new_rating_big_changed);
        bigText += "\n";
        bigText += MessageFormatUtils.format(context.getString(R.string.now_rating_is), myRating);
        bigText += "\n";
        bigText += context.getString(R.string.keep_it_up);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));

        buildNotificationAndShow(context, mBuilder, NOTIFICATION_NEW_RATING_ID);
    }

    /**
     * Posts a notice that the user's submitted POIs were processed. The short text is fixed, and
     * only the expanded text carries the caller's already formatted count. Tapping it opens
     * UpdatesActivity with its parent stack.
     */
    public static void notifyYourPoisProcessed(Context context, String processedPoisFormatted) {
        Log.d(TAG, "notifyYourPoisProcessed with processedPoisCnt: " + processedPoisFormatted);
        NotificationCompat.Builder mBuilder = createBasePushNotifBuilder(context);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(UpdatesActivity.class);
        Intent resultIntent = new Intent(context, UpdatesActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(UPDATES_ACTIVITY_REQUEST_CODE, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);

        String shortText;
        shortText = context.getString(R.string.push_your_pois_processed_short);
        mBuilder.setContentText(shortText);

        String bigText;
        bigText = MessageFormatUtils.format(context.getString(R.string.push_your_pois_processed_ext), processedPoisFormatted);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));

        buildNotificationAndShow(context, mBuilder, NOTIFICATION_YOUR_POIS_PROCESSED_ID);
    }

    /**
     * Cancels only the camera-detected notification. The ongoing and push notifications are left
     * as they are.
     */
    public static void removeNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_CAMERA_DETECTED);
    }
}
