package com.zenvovo.imprivataid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.zenvovo.appstorage.dao.OfflineTokenDAO;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.IMSYToken;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.imprivataid.ui.activities.MultipleTokenActivity;
import com.zenvovo.imprivataid.ui.activities.SettingsActivity;
import com.google.android.material.tabs.TabLayout;
import com.zenvovo.imprivataid.ui.activities.GettingYourTokenActivity;
import com.zenvovo.imprivataid.ui.activities.OfflineTokenActivity;
import com.zenvovo.imprivataid.ui.activities.SingleTokenActivity;
import com.zenvovo.imprivataid.ui.activities.ftux.IntroActivity;
import com.zenvovo.imprivataid.ui.activities.ftux.PreIntroActivity;
import com.zenvovo.stubs.cloud.CloudStandIn;
import com.zenvovo.stubs.crypto.DeviceRobolectricTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

@RunWith(DeviceRobolectricTestRunner.class)
@Config(application = TheApp.class)
public class FirstRunTest {

    /**
     * Created in setUp and stopped in tearDown; tests use it as the source of expected codes and
     * to make requests fail.
     */
    private CloudStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = AppTestSupport.pointAtStandIn();
        AppTestSupport.phoneOnlineWithBluetoothOn();
    }

    @After
    public void tearDown() throws Exception {
        // Tests such as freshInstallShowsTheFirstRunQuestion expect a launch to find no token, so
        // nothing a test stores may reach the next one.
        standIn.stop();
        AppTestSupport.closeDatabase();
    }

    static Activity provision() throws Exception {
        // Queued before the first launch so a push token is available while provisioning runs.
        AppTestSupport.fcmDeliversToken("fcm-token-1");
        Activity preIntro = AppTestSupport.launch();
        assertEquals(PreIntroActivity.class, preIntro.getClass());
        Activity intro = AppTestSupport.click(preIntro, R.id.button_first_time);
        assertEquals(IntroActivity.class, intro.getClass());
        Activity gettingToken = AppTestSupport.click(intro, R.id.button_turn_on);
        assertEquals(GettingYourTokenActivity.class, gettingToken.getClass());
        // Provisioning finishes asynchronously; following before an activity has been started
        // would leave nothing to follow.
        AppTestSupport.await(() -> shadowOf(gettingToken).peekNextStartedActivity() != null);
        return AppTestSupport.follow(gettingToken);
    }

    @Test
    public void freshInstallShowsTheFirstRunQuestion() {
        // With no token stored, a launch lands on the first-run question.
        Activity shown = AppTestSupport.launch();

        assertEquals(PreIntroActivity.class, shown.getClass());
        assertTrue(AppTestSupport.visibleTexts(shown).contains(shown.getString(R.string.pre_intro_text)));
    }

    @Test
    public void firstRunProvisionsTheTokenAndShowsItsCodeThenLaterStartsGoStraightToIt() throws Exception {
        Activity tokenScreen = provision();

        assertEquals(SingleTokenActivity.class, tokenScreen.getClass());
        String tokenId = TokensDAO.getImprToken().getCredentialId();
        // Polls because the code view is filled asynchronously; code() returns "" until then,
        // which only makes this comparison false.
        AppTestSupport.await(() -> standIn.totp(tokenId).equals(code(tokenScreen)));

        // A second launch with a token stored goes straight to the token screen.
        assertEquals(SingleTokenActivity.class, AppTestSupport.launch().getClass());
    }

    @Test
    public void provisioningRefusedLeadsBackToTheIntroWhoseRetryProvisions() throws Exception {
        // With requests failing with 500, provision returns the intro carrying the provision_fail
        // extra instead of the token screen.
        standIn.failNextRequestsWith(500);
        Activity shown = provision();
        assertEquals(IntroActivity.class, shown.getClass());
        assertTrue(shown.getIntent().getBooleanExtra("provision_fail", false));

        // After setting 0, the retry below is expected to provision normally.
        standIn.failNextRequestsWith(0);
        // Retrying from the returned intro passes through the getting-token screen again.
        Activity gettingToken = AppTestSupport.click(shown, R.id.button_turn_on);
        AppTestSupport.await(() -> shadowOf(gettingToken).peekNextStartedActivity() != null);
        assertEquals(SingleTokenActivity.class, AppTestSupport.follow(gettingToken).getClass());
    }

    @Test
    public void offlineTokenScreenTakesOneCodeFromThePool() throws Exception {
        provision();
        // Empties the pool and then stores exactly two codes, so the first code and the remaining
        // count are known.
        OfflineTokenDAO.deleteAllOfflineTokens();
        OfflineTokenDAO.saveOfflineTokens(Arrays.asList("111111", "222222"));

        Activity offline = Robolectric.buildActivity(OfflineTokenActivity.class).setup().get();

        // Opening the offline screen shows the first stored code and removes it, leaving one.
        assertEquals("111111", ((TextView) offline.findViewById(R.id.OfflineTokenView)).getText().toString());
        assertEquals(1, OfflineTokenDAO.getOfflineTokensCount());

        OfflineTokenDAO.deleteAllOfflineTokens();
        // With the pool empty, settings must disable the offline-token button.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(settings.findViewById(R.id.offline_token_button).isEnabled());
    }

    @Test
    public void withASymantecTokenTheTokenScreenHasBothTabs() throws Exception {
        Activity single = provision();
        // as a finished Symantec provisioning stores it: the credential under "IMSYCredential"
        JSONObject credential = new JSONObject().put("id", "VSST12345678").put("suite", "OCRA-1:HOTP-SHA1-6:T30S")
                .put("secret", "MTKlGAZ3Fxn1QOGcFcD3Esf1MCO=").put("timeOffset", 0);
        // Adds a second token beside the provisioned one, stored under its own id with the
        // credential JSON above.
        TokensDAO.save(new IMSYToken("VSST12345678", new JSONObject().put("IMSYCredential", credential)));

        // back on the single token screen, it hands over to the tabbed one and leaves, so back doesn't return to it
        AppTestSupport.controller(single).pause().stop().restart().resume();
        assertTrue(single.isFinishing());
        // The activity the finishing single screen started is the tabbed one.
        assertEquals(MultipleTokenActivity.class, AppTestSupport.follow(single).getClass());

        Activity shown = AppTestSupport.launch();

        // A fresh launch now opens the tabbed screen directly, with the provisioned token's tab
        // first and the new token's tab second.
        assertEquals(MultipleTokenActivity.class, shown.getClass());
        TabLayout tabs = shown.findViewById(R.id.sliding_tabs);
        assertEquals("Zenvovo", tabs.getTabAt(0).getText().toString());
        assertEquals("Symantec", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void theClockCountsDownFromThirtyAndStartsAgain() throws Exception {
        Activity tokenScreen = provision();
        TextView clock = tokenScreen.findViewById(R.id.text_clock);
        // Waits for a 30 so sampling begins at the start of a period.
        AppTestSupport.await(() -> "30".equals(clock.getText().toString()));

        java.util.List<Integer> seconds = new java.util.ArrayList<>();
        // Thirty-one one-second samples span more than one 30-second period, so a reset must
        // appear.
        for (int i = 0; i < 31; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            seconds.add(Integer.parseInt(clock.getText().toString()));
        }
        int one = seconds.indexOf(1);
        // Example: samples 29, 28, … 2, 1, 30 give one = 28. The first 28 samples must equal
        // descending(29, 28), which is 29 down to 2. one > 0 rejects a first sample of 1.
        assertTrue(seconds.toString(), one > 0 && seconds.subList(0, one).equals(descending(seconds.get(0), one)));
        // The sample right after 1 must be the restart at 30.
        assertEquals(seconds.toString(), 30, (int) seconds.get(one + 1));
    }

    /**
     * Counts down by one from 'from', e.g. (29, 3) gives [29, 28, 27].
     */
    private static java.util.List<Integer> descending(int from, int count) {
        java.util.List<Integer> values = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            values.add(from - i);
        }
        return values;
    }

    @Test
    public void hotpMatchesTheRfc4226Values() {
        // Uses the bytes of the 20-character secret, with ten expected codes for counters 0 to 9.
        byte[] secret = "12345678901234567890".getBytes();
        String[] expected = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489"};
        for (int counter = 0; counter < expected.length; counter++) {
            // Each counter becomes 8 bytes, big-endian by ByteBuffer's default, which is the
            // counter form calculateHOTP is given here.
            byte[] counterBytes = java.nio.ByteBuffer.allocate(8).putLong(counter).array();
            assertEquals(expected[counter], CryptoManager.calculateHOTP(counterBytes, secret));
        }
    }

    private static String code(Activity tokenScreen) {
        // Idles the main looper first so pending UI updates reach the view. Spaces are stripped
        // because the shown code may be grouped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView code = tokenScreen.findViewById(R.id.OTPTokenView);
        return code == null ? "" : code.getText().toString().replace(" ", "");
    }
}
