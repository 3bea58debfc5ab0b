/*
 * Drives the leaderboard screen under Robolectric against StandInServer, which is reset and seeded
 * with twelve users before each test. Each test opens the activity with an intent, waits until the
 * swipe-refresh indicator stops and the scroll settles, then reads the board by binding every
 * adapter position into a fresh view holder. The first test walks the three tabs as a signed-in
 * user, checking order, ranks, the country board after a move and the cache on the first tab. The
 * second test opens without sign-in and checks the avatars of recycled rows, pull-to-refresh and
 * the sign-in card.
 */
package com.talvofen.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.nework.AuthConnection;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.CacheHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.User;
import fcm.FcmType;
import leaderboard.LeaderBoardType;
import standin.server.StandInServer;

/** The leaderboard's tabs against the stand-in server's users. */
@RunWith(RobolectricTestRunner.class)
public class LeaderBoardTest {

    static {
        // Runs once, when the class loads, so the server is up before any setUp or test.
        StandInServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; each open replaces it, so every helper reads the activity built last.
     */
    private LeaderBoardActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reset comes before seeding, so the users added below go to a freshly reset server for
        // this test.
        StandInServer.reset();
        // Without this, a board cached for a tab could be shown in place of the users seeded here.
        CacheHelper.LbCacheHolder.getLbCache().invalidateAll(); // kept by an earlier test's board
        // Gets a token through ProfileTest's helper before any board is requested.
        ProfileTest.fetchSecureToken(app);
        // Each entry is "name rating country", and ratings fall strictly from 90 to 5, so the
        // order is fixed: for example Max, rated 40 in de, is 7th of all twelve and 4th of the six
        // de users (Ada, Cem, Fay, Max, Hal, Jon).
        for (String u : "Ada 90 de,Ben 80 fr,Cem 70 de,Dan 60 nl,Eva 55 fr,Fay 50 de,Max 40 de,Gus 35 fr,Hal 30 de,Ida 20 nl,Jon 10 de,Kim 5 fr".split(",")) {
            String[] f = u.split(" ");
            // The id is the lower-cased name, so "Max" is stored as "max", the key the tests pass
            // to StandInServer.user.
            StandInServer.addUser(f[0].toLowerCase(), f[0], Integer.parseInt(f[1]), f[2], false, false);
        }
    }

    private void open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so its first load begins
        // here; awaitLoaded then waits for that load.
        activity = Robolectric.buildActivity(LeaderBoardActivity.class, intent).setup().get();
        awaitLoaded();
    }

    private void awaitLoaded() throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // Polled, because the load ends off the main thread; the lambda reads the indicator's
        // state afresh on each check.
        ProfileTest.await(() -> !refresh.isRefreshing());
        // idleFor advances the main looper's clock, so posts delayed by up to two seconds also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the scroll settles
    }

    private void selectTab(int index) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(index).select();
        awaitLoaded();
    }

    /** Each row as the board shows it: rank (when shown), name and rating. */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binding every position into a new holder, instead of reading the list's children,
            // also covers rows that are off screen; view type 0 is passed, so each row uses that
            // type's layout.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // The rank is prefixed only when its container is visible: the first tab gives "Ben
            // 80", while the second gives "1 Ada 90".
            rows.add((row.findViewById(R.id.numberOfPosContainer).getVisibility() == View.VISIBLE
                    ? ((TextView) row.findViewById(R.id.numberOfPos)).getText() + " " : "")
                    + ((TextView) row.findViewById(R.id.displayedName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.rating)).getText());
        }
        return rows;
    }

    /**
     * Searches only the children the list has laid out, so it finds a row only while it is on
     * screen and returns null otherwise.
     */
    private View shownRow(String name) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.displayedName)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void eachTabShowsItsUsersInRatingOrderAroundTheSignedInUser() throws Exception {
        // The profile is built from the server's own JSON for "max", so the app's signed-in user
        // matches the server's record field for field.
        AppPreferences.saveUserProfile(app, new Gson().fromJson(StandInServer.user("max").toString(), User.class));

        // opened as the drawer does: my top, the user among his neighbours
        open(new Intent(app, LeaderBoardActivity.class));
        // The user's neighbours, without rank numbers: five above him (Ben to Fay) and four below
        // (Gus to Jon), so Ada and Kim are left out.
        assertEquals(Arrays.asList("Ben 80", "Cem 70", "Dan 60", "Eva 55", "Fay 50", "Max 40", "Gus 35", "Hal 30",
                "Ida 20", "Jon 10"), rows());
        // Only the signed-in user's row gets the your-rating title, shown in lower case.
        assertEquals(app.getString(R.string.your_rating_title).toLowerCase(),
                ((TextView) shownRow("Max").findViewById(R.id.rating_title)).getText().toString());

        // The second tab lists all twelve users, ranked 1 to 12 by rating.
        selectTab(1);
        assertEquals(Arrays.asList("1 Ada 90", "2 Ben 80", "3 Cem 70", "4 Dan 60", "5 Eva 55", "6 Fay 50", "7 Max 40",
                "8 Gus 35", "9 Hal 30", "10 Ida 20", "11 Jon 10", "12 Kim 5"), rows());
        // scrolled down to the signed-in user's row
        assertTrue(((LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getLayoutManager())
                .findFirstVisibleItemPosition() > 0);
        assertTrue(shownRow("Max") != null);

        selectTab(2);
        // The third tab keeps only the de users, ranked within that country, so Max is 4th after
        // Ada, Cem and Fay.
        assertEquals(Arrays.asList("1 Ada 90", "2 Cem 70", "3 Fay 50", "4 Max 40", "5 Hal 30", "6 Jon 10"), rows());
        // Max moves to nl: his country's board, not the cached one of de
        StandInServer.addUser("max", "Max", 40, "nl", false, false);
        // The profile is saved again from the server, so the app's country follows the move to nl.
        AppPreferences.saveUserProfile(app, new Gson().fromJson(StandInServer.user("max").toString(), User.class));
        // Leaving the tab and coming back makes the country board load again under the new
        // country.
        selectTab(1);
        selectTab(2);
        // Only the three nl users appear, ranked Dan 60, Max 40, Ida 20.
        assertEquals(Arrays.asList("1 Dan 60", "2 Max 40", "3 Ida 20"), rows());

        // back on my top: kept in the cache, so the server's change is not asked for
        StandInServer.addUser("ben", "Ben", 1, "fr", false, false);
        // Ben is now rated 1 on the server, yet the first row still reads "Ben 80": the first
        // tab's board comes from the cache filled at the start of this test.
        selectTab(0);
        assertEquals("Ben 80", rows().get(0));

        // a push type widens the page: the profile's country button asks for the 100 best, past the tab's 50
        for (int i = 0; i < 50; i++) {
            // Fifty more nl users rated 1 raise nl from three users to 53.
            StandInServer.addUser("z" + i, "Z" + i, 1, "nl", false, false);
        }
        open(LeaderBoardActivity.makeIntent(app, true, LeaderBoardType.MY_COUNTRY_TOP, FcmType.RATED_TO_COUNTRIES_100_TOP));
        // 53 rows are the three earlier nl users plus the fifty added, so the page was not cut at
        // 50.
        assertEquals(53, rows().size());
    }

    @Test
    public void openedOnTheTopTabWithoutSignInItLoadsTheTabsPageAndReloadsOnPull() throws Exception {
        // An 8 by 8 bitmap filled with one colour and saved as a PNG in the cache dir gives Ben a
        // local file URI as his photo.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        File file = new File(app.getCacheDir(), "ben.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Ben is sent through AuthConnection with that URI as his photo; the later wait for a
        // BitmapDrawable on his row depends on this picture.
        new AuthConnection().authUser(new User("ben", "Ben", "ben@example.org", Uri.fromFile(file).toString(),
                null, null, null, 0, 0, "1"), app, false);

        // as the rating notification opens it: the top tab with no push type
        open(LeaderBoardActivity.makeIntent(app, true, LeaderBoardType.TOP, null));
        // With no one signed in, all twelve seeded users are listed and only two tabs are offered.
        assertEquals(12, rows().size());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabCount());
        ImageView benAvatar = shownRow("Ben").findViewById(R.id.avatar);
        // Polled, because the picture loads asynchronously; other rows keep a GradientDrawable.
        ProfileTest.await(() -> benAvatar.getDrawable() instanceof BitmapDrawable);

        // scrolled through, rows recycled from Ben's show no one's picture
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Twelve steps of a third of the list's height scroll through about four screens; after
        // each step idle lets the list rebind, and every row other than Ben's must still hold a
        // GradientDrawable, which fails if a holder reused from Ben's row kept his bitmap.
        for (int step = 0; step < 12; step++) {
            list.scrollBy(0, list.getHeight() / 3);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (!"Ben".contentEquals(((TextView) row.findViewById(R.id.displayedName)).getText())) {
                    assertTrue(((ImageView) row.findViewById(R.id.avatar)).getDrawable() instanceof GradientDrawable);
                }
            }
        }

        // a pull asks the server again
        for (String id : new String[]{"gus", "hal", "ida", "jon", "kim"}) {
            // Five users rated 100 outrank Ada's 90; each one's id and name are the same
            // lower-case string.
            StandInServer.addUser(id, id, 100, "de", false, false);
        }
        // Calls the refresh handler as a pull-to-refresh gesture would, then waits for its load.
        activity.onRefresh();
        awaitLoaded();
        // A new user at the top with rank 1 shows that the top tab asked the server again instead
        // of reusing its earlier page.
        assertEquals("1 gus 100", rows().get(0));

        // my top without a signed-in user shows the sign-in card
        selectTab(0);
        // The first tab with no signed-in user swaps the list for the sign-in card; selecting the
        // second tab swaps them back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_auth).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        selectTab(1);
        assertEquals(View.GONE, activity.findViewById(R.id.card_auth).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
