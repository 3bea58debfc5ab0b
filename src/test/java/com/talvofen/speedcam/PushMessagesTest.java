/*
 * Feeds data messages straight into MyFirebaseMessagingService and checks where each one leads. An
 * info message opens FcmActivity at once, while the other types post notifications whose tap
 * intents are inspected. The push helper runs a new service instance for each message, and
 * tapTarget reads the top intent of a posted notification. The test ends with the token path,
 * where the service started for the first token must send it to StandInServer as device info.
 */
package com.talvofen.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;


import com.google.firebase.messaging.FirebaseMessaging;
import com.google.android.material.tabs.TabLayout;
import com.talvofen.speedcam.fb.FcmActivity;
import com.talvofen.speedcam.fb.MyFirebaseMessagingService;
import com.talvofen.speedcam.light.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fcm.FcmType;
import leaderboard.LeaderBoardType;
import standin.server.StandInServer;

/** Push messages as the messaging stand-in hands them to MyFirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    static {
        StandInServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notifications the service posts are read back by id from this manager's shadow.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * keyValues alternates keys and values, all put as string extras; an odd count throws
     * ArrayIndexOutOfBoundsException at the last key. Each call builds, creates and starts a new
     * service instance with startId 1.
     */
    private void push(String... keyValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Asserts that the notification's content PendingIntent is immutable, then returns the last of
     * its saved intents, the one on top when that stack is launched.
     */
    private Intent tapTarget(int notificationId) {
        Notification n = shadowOf(nm).getNotification(notificationId);
        assertTrue(n.contentIntent.isImmutable());
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    @Test
    public void eachPushTypeReachesItsScreenAndANewTokenSendsTheDeviceInfo() throws Exception {
        StandInServer.reset();
        push("data_type", "SHOW_INFO_MESSAGE", "fcm_title", "Hello", "fcm_message", "Roads are clear");
        // The info message starts FcmActivity directly instead of posting a notification, so it is
        // found among the started activities.
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(FcmActivity.class.getName(), info.getComponent().getClassName());
        FcmActivity shown = Robolectric.buildActivity(FcmActivity.class, info).setup().get();
        assertEquals("Roads are clear", ((TextView) shown.findViewById(R.id.message)).getText().toString());
        // With message text present, the go-to-app button is hidden, and closing finishes the
        // activity.
        assertEquals(View.GONE, shown.findViewById(R.id.bt_goToApp).getVisibility());
        shown.findViewById(R.id.bt_close).performClick();
        assertTrue(shown.isFinishing());
        // Opened with a bare intent, FcmActivity's go-to-app button leads to InitialActivity.
        FcmActivity opened = Robolectric.buildActivity(FcmActivity.class, new Intent(app, FcmActivity.class)).setup().get();
        opened.findViewById(R.id.bt_goToApp).performClick();
        assertEquals(InitialActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());

        push("data_type", "RATING_CHANGED", "p_rating", "42");
        // Each type is read back under the notification id that the service posts it with.
        assertEquals(LeaderBoardType.TOP, tapTarget(1090).getSerializableExtra(LeaderBoardActivity.EXTRA_MODE));
        push("data_type", "RATED_TO_TOP_100", "p_rating", "77");
        LeaderBoardActivity board = Robolectric.buildActivity(LeaderBoardActivity.class, tapTarget(1093)).setup().get();
        // The top-100 notification opens the board on its second tab, index 1.
        assertEquals(1, ((TabLayout) board.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        push("data_type", "RATED_TO_COUNTRIES_50_TOP", "country_code_iso_2_letters", "de", "p_rating", "12");
        Intent country = tapTarget(1092);
        assertEquals(LeaderBoardType.MY_COUNTRY_TOP, country.getSerializableExtra(LeaderBoardActivity.EXTRA_MODE));
        assertEquals(FcmType.RATED_TO_COUNTRIES_50_TOP, country.getSerializableExtra(LeaderBoardActivity.EXTRA_FCM_TYPE));
        push("data_type", "YOUR_POI_PROCESSED", "processed_pois_cnt", "3");
        assertEquals(UpdatesActivity.class.getName(), tapTarget(1091).getComponent().getClassName());

        // Cleared so the size check below counts only what the following pushes post. An unknown
        // type posts nothing, and once key_get_push_notifications is false neither the info
        // message nor a rating change shows anything.
        nm.cancelAll();
        push("data_type", "NO_SUCH_TYPE", "p_rating", "1");
        // commit writes synchronously, so the next push already reads false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_get_push_notifications", false).commit();
        push("data_type", "SHOW_INFO_MESSAGE", "fcm_title", "Hidden", "fcm_message", "Hidden");
        push("data_type", "RATING_CHANGED", "p_rating", "43");
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The stand-in makes the first token and hands it to the service, whose job sends it.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Other started services are skipped until the messaging service's own intent appears, and
        // that intent is then run on a new service instance.
        Intent tokenIntent;
        do {
            tokenIntent = shadowOf(app).getNextStartedService();
        } while (!MyFirebaseMessagingService.class.getName().equals(tokenIntent.getComponent().getClassName()));
        Robolectric.buildService(MyFirebaseMessagingService.class, tokenIntent).create().startCommand(0, 1);
        // Polls for up to 10 s for a device-info request, idling the main looper so the job's
        // posted work runs. The first such request's fcm field must equal the token.
        long end = System.currentTimeMillis() + 10000;
        while (StandInServer.received(StandInServer.Kind.DEVICE_INFO).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(token, StandInServer.received(StandInServer.Kind.DEVICE_INFO).get(0).get("fcm").getAsString());
    }
}
