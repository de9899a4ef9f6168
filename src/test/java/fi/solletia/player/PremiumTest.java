/*
 * Checks the Premium gate. A locked item opens the offer with the price and the device code, and
 * the seven-day trial can be taken only once and unlocks the locked rows. Activation codes that
 * are badly formed, bound to another device or unsigned are all refused. A trial that expires
 * while the app runs closes the Xtream source and the open browser. Each test first sets the
 * Android ID, from which PremiumLicense derives the device code, and starts a fresh Ui; the lapse
 * test also runs an IPTV provider with an Xtream account and restarts the app with a trial expiry
 * a few seconds ahead.
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.IptvProvider;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * The field error that every rejected code must produce, whichever check it fails.
     */
    private static final String REFUSED = "Koodi on virheellinen, vanhentunut tai tarkoitettu toiselle laitteelle.";
    /** How long the trial of the lapse test still runs when the app starts; its setup must fit in it. */
    private static final long TRIAL_LEFT_MS = 10_000;
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The device has an Android ID, from which the app derives the code that licences are bound to. */
    @Before public void androidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "7c1f4e9a20b35d68");
    }

    @Test public void aLockedItemOffersPremiumAndTheTrialIsOfferedOnce() {
        Ui ui = Ui.start();
        ui.click("Valikko");
        ui.click("🔒  Selain");
        assertNotNull(ui.find("20 € kertamaksu"));
        // The offer shows the device code as PremiumLicense.formatDevice renders it.
        assertNotNull(ui.find("Laitetunnus · " + PremiumLicense.formatDevice(device())));
        long before = System.currentTimeMillis();
        ui.click("Kokeile 7 päivää ilmaiseksi");
        assertEquals("Seitsemän päivän Premium-kokeilu alkoi.", ShadowToast.getTextOfLatestToast());
        // Taking the trial stores an expiry seven days (604,800,000 ms) ahead, so subtracting that
        // must land between the click and now.
        long expiry = Ui.settings().getLong("premium-trial-expiry", 0) - 604_800_000L;
        assertTrue(expiry >= before && expiry <= System.currentTimeMillis());

        ui.click("Valikko");
        assertNotNull(ui.find("PC-striimaus"));
        // With the trial taken, no drawer row keeps a 🔒.
        assertNull(ui.find("🔒"));
        ui.click("Asetukset");
        ui.click("Premium");
        assertNull(ui.find("🔒  Xtream-tilaus"));
        // 168 h is the full seven days; after the trial has been taken, the dialog offers only the
        // code entry.
        ui.click("SolleTia Premium · 168 h jäljellä");
        assertNotNull(ui.find("Syötä aktivointikoodi"));
        assertNull(ui.find("Kokeile 7 päivää ilmaiseksi"));
    }

    @Test public void malformedForeignAndUnsignedCodesAreRefused() {
        Ui ui = Ui.start();
        ui.click("Valikko");
        ui.click("Asetukset");
        ui.click("Premium");
        ui.click("Avaa SolleTia Premium");
        ui.click("Syötä aktivointikoodi");
        byte[] device = new byte[6];
        // Reads the first 12 hex digits of the device code as 6 bytes, two digits to a byte (for
        // "ab" the byte is 0xab).
        for (int i = 0; i < 6; i++) device[i] = (byte) Integer.parseInt(device().substring(2 * i, 2 * i + 2), 16);
        byte[] foreign = device.clone();
        // Flips the lowest bit of the first byte, giving the code of another device.
        foreign[0] ^= 1;
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        byte[] signature = new byte[64];
        Arrays.fill(signature, (byte) 0x5a);
        // Three codes to refuse: a plain text code; an ET1.-prefixed 78-byte payload (6 device
        // bytes, an 8-byte long, 64 signature bytes) bound to the flipped device and signed with
        // repeated 0x5a bytes; and bare signature bytes with no prefix.
        String[] codes = {"SOLLETIA-PREMIUM-2025",
                "ET1." + base64.encodeToString(ByteBuffer.allocate(78).put(foreign).putLong(4_102_444_800L).put(signature).array()),
                base64.encodeToString(signature)};
        for (String code : codes) {
            ui.type(0, code);
            ui.click("Aktivoi");
            // The code doubles as the assertion message, so a failure names the code that was
            // accepted.
            assertEquals(code, REFUSED, String.valueOf(ui.field(0).getError()));
        }
        assertFalse(Ui.settings().contains("premium-code"));
        ui.click("Peruuta");
        ui.click("Valikko");
        assertNotNull(ui.find("🔒  Selain"));
    }

    @Test public void premiumLapsingWhileTheAppRunsClosesTheXtreamSourceAndTheBrowser() throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("xtream.json"), "{\"users\": [{\"username\": \"demo\", \"password\": \"demo\"}],"
                + " \"categories\": {\"live\": [{\"category_id\": \"1\", \"category_name\": \"Urheilu\"}]},"
                + " \"live\": [{\"stream_id\": 1, \"name\": \"Urheilukanava\", \"category_id\": \"1\"}]}");
        IptvProvider provider = IptvProvider.start(folder.getRoot().toPath(), 0);
        try {
            Ui ui = Ui.start();
            ui.addSource("Xtream-tunnukset");
            ui.trial();
            ui.addXtream("Tilaus", provider.baseUrl(), "demo", "demo");
            ui.waitForText("Urheilu");
            // Ends the first activity, so the next Ui.start opens the app anew on the saved Xtream
            // source.
            ui.controller.pause().stop().destroy();

            // Seven days on, the app is started again on the trial's last seconds.
            long end = System.currentTimeMillis() + TRIAL_LEFT_MS;
            // Restarts with the trial expiry rewritten to TRIAL_LEFT_MS from now.
            ui = Ui.start(editor -> editor.putLong("premium-trial-expiry", end));
            ui.waitForText("Urheilu");
            ui.click("Valikko");
            ui.click("Selain");
            Dialog browser = ShadowDialog.getLatestDialog();
            assertTrue(browser instanceof BrowserDialog && browser.isShowing());
            assertTrue("the setup took longer than the trial had left", System.currentTimeMillis() < end);

            while (System.currentTimeMillis() <= end) Ui.sleep(20);
            ui.advance(1_000);
            assertFalse(browser.isShowing());
            assertEquals("SolleTia Premiumin käyttöoikeus päättyi.", ShadowToast.getTextOfLatestToast());
            assertNull(ui.find("Urheilu"));
            ui.click("Valikko");
            ui.click("Soittolistat");
            // The Xtream playlist stays in the list but is locked.
            assertNotNull(ui.find("🔒  Tilaus"));
        } finally {
            provider.stop();
        }
    }

    private static String device() {
        // The device code the app computes from the Android ID set in androidId().
        return PremiumLicense.deviceCode(RuntimeEnvironment.getApplication());
    }
}
