/*
 * Drives the home screen of the app through Ui against an IptvProvider serving files written to a
 * temporary folder, covering the drawer, the group and channel pages, and the live hero above the
 * channel list. Each test starts with no source; the tests that browse channels first add the M3U
 * playlist with addPlaylist(), and the provider loads its channels and guide from the JSON file.
 * The hero() helper reads the hero column found through its "Seuraavaksi · " line. The key()
 * helper syncs Robolectric's focus before every D-pad press whose target depends on focus.
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import standin.IptvProvider;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private IptvProvider provider;
    private Ui ui;

    /** A provider with three channels in two groups and a guide whose programmes count from this hour. */
    @Before public void start() throws IOException {
        Path root = folder.getRoot().toPath();
        // Programme start times are minutes from the start of the hour, so stream 1 runs 0–90 and
        // then 90–150, and stream 2 runs from 30 minutes before the hour.
        Files.writeString(root.resolve("xtream.json"), "{\"users\": [{\"username\": \"demo\", \"password\": \"demo\"}],"
                + " \"live\": [{\"stream_id\": 1, \"epg_channel_id\": \"uutiset\", \"name\": \"Uutiset HD\", \"programmes\":"
                + " [{\"start\": 0, \"minutes\": 90, \"title\": \"Päivän sää\"}, {\"start\": 90, \"minutes\": 60, \"title\": \"Iltauutiset\"}]},"
                + " {\"stream_id\": 2, \"epg_channel_id\": \"urheilu\", \"name\": \"Urheilu\", \"programmes\":"
                + " [{\"start\": -30, \"minutes\": 120, \"title\": \"Jääkiekko\"}]}]}");
        // The guide URL reuses the demo credentials. "Aluelähetys" has no tvg-id and no stream 3
        // entry in the JSON, so it has no guide data. Stream paths are relative to the playlist
        // URL.
        Files.writeString(root.resolve("koti.m3u"), "#EXTM3U x-tvg-url=\"xmltv.php?username=demo&password=demo\"\n"
                + "#EXTINF:-1 tvg-id=\"uutiset\" group-title=\"Uutiset\",Uutiset HD\nlive/demo/demo/1.ts\n"
                + "#EXTINF:-1 group-title=\"Uutiset\",Aluelähetys\nlive/demo/demo/3.ts\n"
                + "#EXTINF:-1 tvg-id=\"urheilu\" group-title=\"Urheilu\",Urheilukanava\nlive/demo/demo/2.ts\n");
        // With port 0, addPlaylist() builds its URLs from baseUrl() rather than from a fixed port.
        provider = IptvProvider.start(root, 0);
        ui = Ui.start();
    }

    /**
     * Only the provider is stopped; the Ui is not torn down here.
     */
    @After public void stop() {
        provider.stop();
    }

    @Test public void drawerOpensFromTheHeaderAndTheLeftKeyAndItsItemsOpenTheirViews() {
        ui.click("Valikko");
        // The two 🔒 items show as locked because this test takes no trial.
        for (String item : new String[] {"Oma tili", "Jatka katselua", "Soittolistat", "Suosikit", "🔒  PC-striimaus", "🔒  Selain"})
            assertNotNull(item, ui.find(item));
        ui.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNull(ui.find("Jatka katselua"));

        // key() syncs focus first, so the LEFT press reaches the focused view and opens the drawer
        // again.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        ui.click("Asetukset");
        assertNull(ui.find("Jatka katselua"));
        assertNotNull(ui.find("Tietoa sovelluksesta"));
        // The drawer is not opened again before these steps, and after BACK its "Jatka katselua"
        // item is still absent.
        ui.click("Sulje");

        ui.click("‹");
        ui.key(KeyEvent.KEYCODE_BACK);
        assertNull(ui.find("Jatka katselua"));
    }

    @Test public void groupAndChannelPagesMoveWithTheBackArrowAndDpad() {
        addPlaylist();
        ui.click("Uutiset");
        // The page header counts the group's channels: "Uutiset" holds Uutiset HD and Aluelähetys,
        // hence "Uutiset · 2".
        assertEquals("Uutiset · 2", text("Uutiset ·"));
        assertNotNull(ui.find("Aluelähetys"));
        assertNull(ui.find("Urheilukanava"));

        ui.click("‹");
        assertNull(ui.find("Aluelähetys"));
        // From the group list, DOWN moves focus from "Uutiset" to "Urheilu" and CENTER opens it.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Urheilu · 1", text("Urheilu ·"));
        assertNotNull(ui.find("Urheilukanava"));

        // The first LEFT goes back from the channels to the groups, which mark "Urheilu" with "›
        // "; the second LEFT opens the drawer.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertNull(ui.find("Urheilukanava"));
        assertNotNull(ui.find("›  Urheilu"));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertNotNull(ui.find("Jatka katselua"));
    }

    @Test public void liveHeroShowsTheSelectedChannelAndItsProgrammes() {
        // The trial is taken through the locked "Selain" item before the playlist is added.
        ui.trial("Valikko", "Selain");
        addPlaylist();
        ui.click("Kaikki kanavat");
        ui.waitForText("Nyt · ");
        // Uutiset HD's current programme starts at minute 0, so it shows hh:00; the next one
        // starts at minute 90, which shows as hh:30.
        assertTrue(hero(), hero().matches("Uutiset HD\\|Nyt · \\d\\d:00\\|Päivän sää\\|Seuraavaksi · \\d\\d:30  Iltauutiset"));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Two DOWN presses pass Aluelähetys and land on Urheilukanava, whose only programme
        // started at minute −30 (hh:30); with no next programme the line shows "—".
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(hero(), hero().matches("Urheilukanava\\|Nyt · \\d\\d:30\\|Jääkiekko\\|Seuraavaksi · —"));
    }

    private void addPlaylist() {
        ui.addM3u("Koti", provider.baseUrl() + "/koti.m3u", "Urheilu");
    }

    /** The texts that the live hero above the channel list shows, joined with '|'. */
    private String hero() {
        ViewGroup column = (ViewGroup) ui.get("Seuraavaksi · ").getParent();
        StringJoiner texts = new StringJoiner("|");
        for (int i = 0; i < column.getChildCount(); i++) {
            View child = column.getChildAt(i);
            // A nested group counts by its last child only, and hidden views are left out, so the
            // joined string holds just the lines that are on screen.
            if (child instanceof ViewGroup) child = ((ViewGroup) child).getChildAt(((ViewGroup) child).getChildCount() - 1);
            if (child instanceof TextView && child.isShown()) texts.add(((TextView) child).getText());
        }
        return texts.toString();
    }

    /** Presses a key on the view that has focus; Robolectric's activity reports focus only when told. */
    private void key(int code) {
        Shadows.shadowOf(ui.activity).setCurrentFocus(ui.activity.getWindow().getDecorView().findFocus());
        ui.key(code);
    }

    private String text(String start) {
        // Returns the full text of the view that ui.get finds from its beginning, e.g. "Uutiset ·"
        // gives "Uutiset · 2".
        return String.valueOf(((TextView) ui.get(start)).getText());
    }
}
