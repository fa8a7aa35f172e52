/*
 * Checks JoyrideCustomApplication's static helpers on the application Robolectric builds from the
 * manifest. It covers MoEngage and Branch set up at start-up, the notification state following the
 * system setting, keystore encryption per alias, the two device ids and the app-details settings
 * intent. The keystore provider is installed before each test and removed after it.
 */
package com.fentefen.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.fentefen.racketrampage.R;
import com.moengage.core.SdkConfig;
import com.moengage.core.MoEngage;

import devicekeystore.AndroidKeyStoreProvider;
import io.branch.referral.Branch;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoyrideCustomApplicationTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
    }

    @After
    public void tearDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    @Test
    public void startUpConfiguresMoEngageAndBranch() {
        assertTrue(app instanceof JoyrideCustomApplication);
        assertSame(app, JoyrideCustomApplication.getAppContext());
        SdkConfig config = MoEngage.getInstance().getSdkConfig();
        assertEquals(JoyrideCustomApplication.moEngageAPIKey, config.getAppId());
        assertEquals(0x7f08005b, config.getNotificationConfig().getSmallIcon());
        assertEquals(R.mipmap.ic_launcher_background, config.getNotificationConfig().getLargeIcon());
        assertTrue(config.isLoggingEnabledForSignedBuild());
        assertNotNull(Branch.getInstance());
    }

    @Test
    public void notificationsFollowTheSystemSetting() {
        assertTrue(JoyrideCustomApplication.areNotificationsEnabled());
        // Robolectric's NotificationManager shadow starts with notifications enabled, as the first
        // assertion shows, so turning them off there must flip the result.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(JoyrideCustomApplication.areNotificationsEnabled());
    }

    @Test
    public void encryptThenDecryptUnderTheKeystoreKey() {
        // Each result is split at the comma into the ciphertext at [0] and the IV at [1].
        String[] first = JoyrideCustomApplication.encrypt("secret one", "alias1").split(",");
        String[] other = JoyrideCustomApplication.encrypt("secret two", "alias2").split(",");
        assertEquals("secret one", JoyrideCustomApplication.decrypt(first[0], "alias1", first[1]));
        assertEquals("secret two", JoyrideCustomApplication.decrypt(other[0], "alias2", other[1]));
        // An IV that does not belong to the ciphertext makes decrypt return null rather than
        // throw.
        assertNull(JoyrideCustomApplication.decrypt(first[0], "alias1", "AAAA"));

        // Encrypting again under alias1 replaces that alias's key. After that the first ciphertext
        // no longer decrypts to its text, while the new one does.
        String[] second = JoyrideCustomApplication.encrypt("secret three", "alias1").split(",");
        assertNotEquals("secret one", JoyrideCustomApplication.decrypt(first[0], "alias1", first[1]));
        assertEquals("secret three", JoyrideCustomApplication.decrypt(second[0], "alias1", second[1]));
    }

    @Test
    public void deviceIds() {
        // Robolectric lets the test write ANDROID_ID, and getIfv must return it unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        assertEquals("a1b2c3d4e5f60789", JoyrideCustomApplication.getIfv());
        String idfa = JoyrideCustomApplication.getIdfa();
        // getIdfa returns a UUID in canonical form, since parsing and printing it changes nothing,
        // and a different one on each call.
        assertEquals(idfa, UUID.fromString(idfa).toString());
        assertNotEquals(idfa, JoyrideCustomApplication.getIdfa());
    }

    @Test
    public void openAppSettingsStartsTheDetailsScreen() {
        JoyrideCustomApplication.openAppSettings();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names this app's package, so the details screen opens for this app.
        assertEquals("package:com.fentefen.racketrampage", intent.getDataString());
        // Comparing the whole flags value rules out any flag besides FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
    }
}
