package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowNsdManager;
import standin.StreamingHost;

/** PC streaming from the drawer, premium through the app's own trial, against the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class PcStreamingTest {
    private StreamingHost host;
    private Ui ui;
    private final AtomicInteger pcm = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> pcm.addAndGet(data.length);

    @Before public void start() throws Exception {
        host = StreamingHost.start("Desktop", "Steam");
        // The device's decoders: H.264 goes to the surface; each Opus packet is 5 ms of stereo silence.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(256 * 1024, 0, (in, out) -> {}));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, new CodecConfig(2048, 960, (in, out) -> out.put(new byte[960])));
        ShadowAudioTrack.addAudioDataListener(audio);
        ui = Ui.start();
        ui.trial("Valikko", "🔒  PC-striimaus");
    }

    @After public void stop() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(audio);
        host.stop();
    }

    private void menu() {
        ui.click("Valikko");
        ui.click("PC-striimaus");
    }

    /** Pairs by typed address; the PIN the app shows is typed on the host, plus offset. */
    private void pair(int offset) {
        menu();
        ui.click("Syötä IP-osoite");
        ui.type(0, "127.0.0.1");
        ui.click("Parita");
        // substring(6) drops the six-character "PIN · " prefix.
        String pin = ((TextView) ui.get("PIN · ")).getText().toString().substring(6);
        host.pin(String.format("%04d", (Integer.parseInt(pin) + offset) % 10_000));
        // Both the success text and the failure text start with "Sunshine-paritus", so this wait
        // ends either way.
        ui.waitForText("Sunshine-paritus");
        assertNull("the PIN dialog ended", ui.find("PIN · "));
    }

    private void openApps() {
        menu();
        ui.click("Tallennettu tietokone · 127.0.0.1");
        // The list is ready once the fetching text is gone, whether applications came back or an
        // error did.
        ui.waitFor("the application list", () -> ui.find("Haetaan Sunshinen sovelluksia…") == null);
    }

    /** Plays the display's part: the preview's TextureView gets its SurfaceTexture. */
    private void openPreview(String app) {
        ui.click(app);
        // The preview opens as the newest window. Robolectric never creates its surface, so the
        // test calls the TextureView's listener itself, as a display would, at 1920×1080.
        TextureView view = texture(Ui.windows().get(Ui.windows().size() - 1));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
    }

    /**
     * Depth-first search; returns the first TextureView under the view, or null.
     */
    private static TextureView texture(View view) {
        if (view instanceof TextureView) return (TextureView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextureView found = texture(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void qualityChoiceIsSavedAndShown() {
        menu();
        ui.click("Kuvanlaatu · Tarkka");
        ui.click("Sulava · 1920×1080 · 60 fps · 20 Mbit/s");
        // The chosen preset is stored by name and the menu label follows it.
        assertEquals("SMOOTH", Ui.settings().getString("sunshine-quality", ""));
        assertNotNull(ui.find("Kuvanlaatu · Sulava"));
    }

    @Test public void pairingByTypedAddressStoresHostAndCertificate() throws Exception {
        pair(0);
        assertNotNull(ui.find("Sunshine-paritus onnistui."));
        assertEquals(1, host.pairedClients());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The host's certificate is the first alias in the trust store that the
        // javax.net.ssl.trustStore property names; pairing must save that exact certificate in
        // Base64.
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, "standin".toCharArray());
        }
        byte[] hostCertificate = keys.getCertificate(keys.aliases().nextElement()).getEncoded();
        assertEquals("127.0.0.1", Ui.settings().getString("sunshine-host", ""));
        assertEquals(Base64.getEncoder().encodeToString(hostCertificate), Ui.settings().getString("sunshine-certificate", ""));
    }

    @Test public void pairingRefusesABadAddressAndAWrongPin() {
        menu();
        ui.click("Syötä IP-osoite");
        ui.type(0, "http://127.0.0.1");
        ui.click("Parita");
        // An address with a scheme is refused at the field itself, before any pairing starts.
        assertEquals("Tarkista tietokoneen IP-osoite.", String.valueOf(((EditText) ui.get("http://127.0.0.1")).getError()));
        ui.key(KeyEvent.KEYCODE_BACK);
        // An offset of 1 gives the host a wrong PIN; the failure surfaces in phase 3 as a
        // GeneralSecurityException, and the app stores no certificate.
        pair(1);
        assertNotNull(ui.find("Sunshine-paritus epäonnistui."));
        assertNotNull("failed in phase 3, where a wrong PIN shows", ui.find("S3 · GeneralSecurityException"));
        assertEquals(0, host.pairedClients());
        assertFalse(Ui.settings().contains("sunshine-certificate"));
    }

    @Test public void pairedHostListsItsApplications() {
        pair(0);
        ui.key(KeyEvent.KEYCODE_BACK);
        openApps();
        // A built-in test entry is listed beside the two applications the host offers.
        assertNotNull(ui.find("Sunshinen käynnistystesti"));
        assertNotNull(ui.find("Desktop"));
        assertNotNull(ui.find("Steam"));
    }

    @Test public void hostThatForgotThePairingOffersToPairAgain() throws Exception {
        pair(0);
        ui.key(KeyEvent.KEYCODE_BACK);
        host.stop();
        // A newly started host has no paired clients, so the saved certificate no longer gets the
        // application list.
        host = StreamingHost.start("Desktop");
        openApps();
        assertNotNull(ui.find("Sunshinen sovelluslistaa ei saatu."));
        ui.click("Parita");
        // "Parita" reopens the address form, filled with the saved host.
        assertTrue(ui.get("127.0.0.1") instanceof EditText);
    }

    @Test public void previewShowsItsFirstFrameAndPlaysAudio() {
        pair(0);
        ui.key(KeyEvent.KEYCODE_BACK);
        openApps();
        openPreview("Steam");
        View status = ui.get("Odotetaan ensimmäistä kuvaa…");
        ui.waitFor("the first frame", () -> status.getVisibility() == View.GONE);
        // The host reports what was launched as name plus width×height×fps.
        assertEquals("Steam 1920x1080x30", host.launched());
        ui.waitFor("PCM on the audio track", () -> pcm.get() > 0);
        // Audio plays, so no audio-test line comes up after its 4.5 s.
        ui.advance(4_500);
        ui.idle();
        assertNull(ui.find("Äänitesti"));
        ui.key(KeyEvent.KEYCODE_BACK);
        assertFalse("the preview closed", ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Each round waits for the host to quit the application before the next preview starts.
     */
    @Test public void aSecondApplicationCanBePreviewedAfterTheFirst() {
        pair(0);
        ui.key(KeyEvent.KEYCODE_BACK);
        for (String app : new String[] {"Steam", "Desktop"}) {
            openApps();
            openPreview(app);
            View status = ui.get("Odotetaan ensimmäistä kuvaa…");
            ui.waitFor("the first frame of " + app, () -> status.getVisibility() == View.GONE);
            assertEquals(app + " 1920x1080x30", host.launched());
            ui.key(KeyEvent.KEYCODE_BACK);
            // Closing the preview quits the application on the host.
            ui.waitFor(app + " to quit", () -> !host.running());
        }
    }

    @Test public void audioTestLineCountsPacketsWhenNoPcmComesOut() {
        AtomicInteger opus = new AtomicInteger();
        // This Opus decoder yields no output and only counts the packets it is fed, so no PCM
        // reaches the audio track.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, new CodecConfig(2048, 0, (in, out) -> opus.incrementAndGet()));
        pair(0);
        ui.key(KeyEvent.KEYCODE_BACK);
        openApps();
        openPreview("Desktop");
        ui.waitFor("Opus packets at the decoder", () -> opus.get() > 0);
        ui.advance(4_500);
        ui.waitForText("Äänitesti · UDP ");
        String line = ((TextView) ui.get("Äänitesti · UDP ")).getText().toString();
        // Each count must be positive except PCM: the leading [1-9] rules out "0" for UDP and
        // Opus.
        assertTrue(line, line.matches("Äänitesti · UDP [1-9]\\d* · Opus [1-9]\\d* · PCM 0"));
        assertEquals(0, pcm.get());
        ui.key(KeyEvent.KEYCODE_BACK);
    }

    @Test public void previewFallsBackToALighterQualityWhenNoFrameDecodes() {
        // A decoder whose input buffers hold no whole frame.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(512, 0, (in, out) -> {}));
        // When no frame fits the 512-byte input buffers, the preview shows the error with its
        // cause and launches again at 1280×720.
        pair(0);
        ui.key(KeyEvent.KEYCODE_BACK);
        openApps();
        openPreview("Desktop");
        ui.waitForText("Kuvan vastaanotto epäonnistui.");
        assertNotNull(ui.find("H.264 frame exceeds decoder buffer"));
        assertEquals("Desktop 1280x720x30", host.launched());
        ui.key(KeyEvent.KEYCODE_BACK);
    }

    @Test public void aFoundHostIsOfferedForPairing() throws Exception {
        menu();
        ShadowNsdManager nsd = shadowOf((NsdManager) ui.activity.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("Pelikone");
        service.setServiceType("_nvstream._tcp");
        // NSD is driven by hand: the app's discovery listener for _nvstream._tcp is told about the
        // service, and then the app's resolve listener gets it with a host address.
        nsd.getDiscoveryListeners("_nvstream._tcp").get(0).onServiceFound(service);
        ui.idle();
        service.setHost(InetAddress.getByName("127.0.0.1"));
        nsd.getResolveListeners(service).get(0).onServiceResolved(service);
        ui.idle();
        // The "Valitse tietokone" chooser is checked only after 8 s on the clock. Picking the
        // found host opens the address form filled with its address.
        ui.advance(8_000);
        assertNotNull(ui.find("Valitse tietokone"));
        ui.click("Pelikone · 127.0.0.1");
        assertTrue(ui.get("127.0.0.1") instanceof EditText);
    }
}
