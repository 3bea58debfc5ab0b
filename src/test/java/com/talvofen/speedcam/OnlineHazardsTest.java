/*
 * Checks through StandInServer that an accident reported by one signed-in user comes back to a
 * second user who asks for online POIs a few hundredths of a degree away. The reporter sends it
 * through the OnlinePoiController singleton; the profile is then switched, online hazards are
 * turned on, and the same controller is polled until its lookup returns the report.
 */
package com.talvofen.speedcam;

import static com.talvofen.speedcam.ProfileTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talvofen.speedcam.controller.OnlinePoiController;
import com.talvofen.speedcam.export.util.BitMaskConverter;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.PoiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model.PoiDetails;
import app.model.PoiType;
import app.model.User;
import settings.SettingType;
import standin.server.StandInServer;

/** An online hazard reported by one user is returned to another near it, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineHazardsTest {

    static {
        // Runs once, when the class loads, before the test.
        StandInServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private void signIn(String id) {
        // Saves the profile in the app and registers the same id on the server, so both sides know
        // who is signed in.
        AppPreferences.saveUserProfile(app, new User(id, id, null, 0, null, null, null, null, false, false, null, false, false));
        StandInServer.addUser(id, id, 0, "de", false, false);
    }

    @Test
    public void hazardReportedByOneUserReachesAnotherNearIt() throws Exception {
        StandInServer.reset();
        ProfileTest.fetchSecureToken(app);
        signIn("reporter");
        // An accident at 52.52, 13.40 heading 45 degrees along the driving direction, with no text
        // lines; the created object is cast to PoiDetails.
        PoiDetails accident = (PoiDetails) PoiHelper.createNewPoiObject(-1L, null, 52.52, 13.40, PoiType.ACCIDENT.getTypeValue(), 0,
                PoiHelper.DirectionType.ALONG_DRIVING, 45, null, 1L, new BitMaskConverter.TextLine[0]);
        assertTrue(OnlinePoiController.getInstance(app).sendOnlinePoiToServer(accident));

        signIn("driver");
        AppPreferences.setTypeOfSettingsState(app, SettingType.ONLINE_HAZARDS, true);
        OnlinePoiController controller = OnlinePoiController.getInstance(app);
        // Polled, because the lookup stays empty until the report is loaded; the query point is
        // 0.03 degrees north and 0.05 degrees east of it.
        await(() -> !controller.getOnlinePois(52.55, 13.45).isEmpty());
        List<PoiDetails> around = controller.getOnlinePois(52.55, 13.45);
        assertEquals(1, around.size());
        assertEquals(PoiType.ACCIDENT.getTypeValue(), around.get(0).mType);
        // Compared to within 1e-9, so the coordinates must come back as they were sent.
        assertEquals(52.52, around.get(0).mLat, 1e-9);
        assertEquals(13.40, around.get(0).mLon, 1e-9);
    }
}
