package com.zenvovo.imprivataid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.zenvovo.appstorage.dao.OfflineTokenDAO;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.imprivataid.ui.activities.GettingYourTokenActivity;
import com.zenvovo.imprivataid.ui.activities.OfflineTokenActivity;
import com.zenvovo.imprivataid.ui.activities.SingleTokenActivity;
import com.zenvovo.imprivataid.ui.activities.ftux.IntroActivity;
import com.zenvovo.imprivataid.ui.activities.ftux.PreIntroActivity;
import com.zenvovo.stubs.cloud.CloudStandIn;
import com.zenvovo.stubs.crypto.DeviceRobolectricTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(DeviceRobolectricTestRunner.class)
@Config(application = TheApp.class)
public class FirstRunTest {

    private CloudStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = AppTestSupport.pointAtStandIn();
        AppTestSupport.phoneOnlineWithBluetoothOn();
    }

    @After
    public void tearDown() throws Exception {
        standIn.stop();
        AppTestSupport.closeDatabase();
    }

    static Activity provision() throws Exception {
        AppTestSupport.fcmDeliversToken("fcm-token-1");
        Activity preIntro = AppTestSupport.launch();
        assertEquals(PreIntroActivity.class, preIntro.getClass());
        Activity intro = AppTestSupport.click(preIntro, R.id.button_first_time);
        assertEquals(IntroActivity.class, intro.getClass());
        Activity gettingToken = AppTestSupport.click(intro, R.id.button_turn_on);
        assertEquals(GettingYourTokenActivity.class, gettingToken.getClass());
        AppTestSupport.await(() -> shadowOf(gettingToken).peekNextStartedActivity() != null);
        return AppTestSupport.follow(gettingToken);
    }

    @Test
    public void freshInstallShowsTheFirstRunQuestion() {
        Activity shown = AppTestSupport.launch();

        assertEquals(PreIntroActivity.class, shown.getClass());
        assertTrue(AppTestSupport.visibleTexts(shown).contains(shown.getString(R.string.pre_intro_text)));
    }

    @Test
    public void firstRunProvisionsTheTokenAndShowsItsCodeThenLaterStartsGoStraightToIt() throws Exception {
        Activity tokenScreen = provision();

        assertEquals(SingleTokenActivity.class, tokenScreen.getClass());
        String tokenId = TokensDAO.getImprToken().getCredentialId();
        AppTestSupport.await(() -> standIn.totp(tokenId).equals(code(tokenScreen)));

        assertEquals(SingleTokenActivity.class, AppTestSupport.launch().getClass());
    }

    @Test
    public void provisioningRefusedLeadsBackToTheIntroWhoseRetryProvisions() throws Exception {
        standIn.failNextRequestsWith(500);
        Activity shown = provision();
        assertEquals(IntroActivity.class, shown.getClass());
        assertTrue(shown.getIntent().getBooleanExtra("provision_fail", false));

        standIn.failNextRequestsWith(0);
        Activity gettingToken = AppTestSupport.click(shown, R.id.button_turn_on);
        AppTestSupport.await(() -> shadowOf(gettingToken).peekNextStartedActivity() != null);
        assertEquals(SingleTokenActivity.class, AppTestSupport.follow(gettingToken).getClass());
    }

    @Test
    public void offlineTokenScreenTakesOneCodeFromThePool() throws Exception {
        provision();
        OfflineTokenDAO.deleteAllOfflineTokens();
        OfflineTokenDAO.saveOfflineTokens(Arrays.asList("111111", "222222"));

        Activity offline = Robolectric.buildActivity(OfflineTokenActivity.class).setup().get();

        assertEquals("111111", ((TextView) offline.findViewById(R.id.OfflineTokenView)).getText().toString());
        assertEquals(1, OfflineTokenDAO.getOfflineTokensCount());
    }

    private static String code(Activity tokenScreen) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView code = tokenScreen.findViewById(R.id.OTPTokenView);
        return code == null ? "" : code.getText().toString().replace(" ", "");
    }
}
