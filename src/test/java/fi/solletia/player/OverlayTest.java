/*
 * Checks the overlay that D-pad DOWN opens over fullscreen playback on the three-channel Xtream
 * panel that Iptv serves. In @Before, Iptv starts the app with the trial taken and "Kaikki
 * kanavat" open. The single test goes through the overlay's EPG dialog, group pages, search, a
 * long-press favourite, tuning, and closing.
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class OverlayTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Iptv iptv;
    private Ui ui;

    @Before public void start() throws Exception {
        iptv = new Iptv(folder.getRoot());
        ui = iptv.start();
    }

    @After public void stop() {
        iptv.stop();
    }

    /** D-pad down in fullscreen: the EPG of the channel, groups, search, a long press to star a channel, tuning and closing. */
    @Test public void overlayGroupsSearchEpgActionsAndClose() {
        iptv.watch("Testi Uutiset");
        // DOWN is pressed only after 7 s more on the clock.
        ui.advance(7_000);
        ui.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // "· 3" counts every channel on the panel.
        ui.waitForText("Kaikki kanavat · 3");
        ui.click("EPG");
        assertEquals("Testi Uutiset", shadowOf(ui.dialog()).getTitle().toString());
        assertEquals(2, ui.dialog().getListView().getCount());
        ui.click("Sulje");
        iptv.row("Urheilu");
        assertNotNull(ui.find("Urheilu · 2"));
        ui.click("Haku");
        ui.type(0, "rikki");
        // The filtered group count appears only after the clock moves on 200 ms.
        ui.advance(200);
        assertNotNull(ui.find("Urheilu · 1"));
        ui.click("Hae");
        iptv.longRow("Testi Rikki");
        ui.click("Suosikki");
        iptv.row("Suosikit");
        assertNotNull(ui.find("★  Testi Rikki"));
        // Choosing a channel from the overlay tunes to it and closes the overlay, so the count
        // line is gone before playback is checked.
        iptv.row("Kaikki kanavat");
        iptv.row("Testi Urheilu");
        assertNull(ui.find("Kaikki kanavat · 3"));
        iptv.playing("Testi Urheilu");
        ui.advance(7_000);
        ui.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // "Sulje" hides the overlay but leaves the player controls, whose "Valinnat" item is still
        // found.
        ui.click("Sulje");
        assertNull(ui.find("Kaikki kanavat · 3"));
        assertNotNull(ui.find("Valinnat"));
    }
}
