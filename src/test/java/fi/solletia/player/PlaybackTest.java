package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class PlaybackTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Iptv iptv;
    private Ui ui;

    @Before public void start() throws Exception {
        iptv = new Iptv(folder.getRoot());
        ui = iptv.start();
    }

    @After public void stop() {
        Screen.reset();
        iptv.stop();
    }

    /** A click previews, a second click fills the screen; zapping, hiding controls, pause, and Back to the preview. */
    @Test public void previewFullscreenZapAndBack() {
        iptv.row("Testi Uutiset");
        assertNotNull(ui.find("Takaisin katseluun"));
        assertNull(ui.find("Valinnat"));
        iptv.row("Testi Uutiset");
        iptv.playing("Testi Uutiset");
        ui.click("Seuraava kanava");
        iptv.playing("Testi Urheilu");
        ui.click("Edellinen kanava");
        iptv.playing("Testi Uutiset");
        ui.key(KeyEvent.KEYCODE_CHANNEL_UP);
        iptv.playing("Testi Urheilu");
        ui.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        iptv.playing("Testi Uutiset");
        ui.click("Tauko");
        ui.click("Jatka");
        ui.advance(7_000);
        assertNull(ui.find("Valinnat"));
        ui.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(ui.find("Valinnat"));
        ui.key(KeyEvent.KEYCODE_BACK);
        assertNull(ui.find("Valinnat"));
        assertNotNull(ui.find("Takaisin katseluun"));
    }

    /** A stream that fails is tried again three times, then the failure shows with a retry button. */
    @Test public void failedStreamReconnectsThreeTimes() {
        iptv.row("Testi Rikki");
        iptv.row("Testi Rikki");
        for (String attempt : new String[] {"1/3", "2/3", "3/3"})
            iptv.play(attempt, () -> iptv.status().endsWith("Yhdistetään uudelleen… " + attempt));
        iptv.play("failure", () -> iptv.status().contains("Toisto epäonnistui"));
        assertNotNull(ui.find("Yritä uudelleen"));
    }

    /** Asetukset → Kanavat ja ohjelmaopas → Testikanava plays the clip bundled with the app. */
    @Test public void testChannelPlaysFromSettings() {
        iptv.open("☰", "Asetukset", "Kanavat ja ohjelmaopas", "Testikanava");
        iptv.playing("SolleTia-testikanava");
    }

    /**
     * Valinnat: Ääni lists the clip's mono track (with the test's decoders) as chosen, subtitles off,
     * and the other transport: the .ts address, which this panel serves only as HLS, so the player retries it.
     */
    @Test public void tracksAndOtherTransport() {
        Screen.decoders();
        iptv.watch("Testi Urheilu");
        iptv.open("Valinnat", "Ääni");
        ListView tracks = ui.dialog().getListView();
        assertEquals(1, tracks.getCount());
        assertEquals("Raita 1 · 1", tracks.getItemAtPosition(0));
        assertEquals(0, tracks.getCheckedItemPosition());
        ui.click("Raita 1 · 1");
        assertNull(ui.dialog());
        iptv.open("Valinnat", "Tekstitys", "Pois käytöstä");
        iptv.open("Valinnat", "Tekstitys", "Kokeile toista lähetysmuotoa");
        iptv.play("the .ts address", () -> iptv.status().contains("Yhdistetään uudelleen… 1/3"));
    }

    /** Valinnat → Kuvanlaatu: a variant of the HLS master playlist, the bitrate cap and start buffer; Toistotiedot. */
    @Test public void qualityChoices() {
        iptv.watch("Testi Uutiset");
        iptv.open("Valinnat", "Kuvanlaatu", "Resoluutio");
        ui.waitForText("360p · 30 fps");
        iptv.row("360p · 30 fps");
        iptv.open("Valinnat", "Toistotiedot");
        assertNotNull(ui.find("Kuvataajuus · 30 fps"));
        ui.click("OK");
        iptv.open("Valinnat", "Kuvanlaatu", "Bitratekatto");
        iptv.row("4 Mbps");
        assertEquals(4_000_000, Ui.settings().getInt("max-video-bitrate", 0));
        iptv.open("Valinnat", "Kuvanlaatu", "Toistopuskuri");
        iptv.row("10 s");
        assertEquals(10_000, Ui.settings().getInt("start-buffer-ms", 0));
    }

    /** Valinnat: the last channel, a blank screen that any key restores, and the sleep timer closing playback. */
    @Test public void lastChannelBlankScreenAndSleepTimer() {
        iptv.watch("Testi Uutiset");
        ui.click("Seuraava kanava");
        iptv.playing("Testi Urheilu");
        iptv.open("Valinnat", "Viimeksi katsottu kanava");
        iptv.playing("Testi Uutiset");
        iptv.open("Valinnat", "Pimennä kuva");
        ui.advance(100);
        View blank = iptv.focus();
        assertEquals(View.class, blank.getClass());
        ui.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(blank.isAttachedToWindow());
        iptv.open("Valinnat", "Uniajastin", "1 min");
        assertNotNull(ui.find("Uni · 1 min"));
        ui.advance(61_000);
        assertEquals("", iptv.status());
        assertEquals("Uniajastin pysäytti toiston.", ShadowToast.getTextOfLatestToast());
    }

    /** Valinnat: video fit; picture mode, brightness and contrast restart the player with their effects (the media3-effect stand-in). */
    @Test public void fitAndPicture() {
        iptv.watch("Testi Uutiset");
        iptv.open("Valinnat", "Kuvan sovitus", "Venytä");
        assertEquals(1, Ui.settings().getInt("video-fit", 0));
        iptv.open("Valinnat", "Kuvasäädöt", "Kuvatila", "Elokuva");
        iptv.playing("Testi Uutiset");
        iptv.open("Valinnat", "Kuvasäädöt", "Kirkkaus", "+10 %");
        iptv.playing("Testi Uutiset");
        iptv.open("Valinnat", "Kuvasäädöt", "Kontrasti", "+20 %");
        iptv.playing("Testi Uutiset");
        assertEquals(3, Ui.settings().getInt("picture-mode", 0));
        assertEquals(10, Ui.settings().getInt("video-brightness", 0));
        assertEquals(20, Ui.settings().getInt("video-contrast", 0));
    }
}
