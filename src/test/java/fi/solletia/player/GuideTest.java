package fi.solletia.player;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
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
public class GuideTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Iptv iptv;
    private Ui ui;

    @Before public void start() throws Exception {
        iptv = new Iptv(folder.getRoot());
        ui = iptv.start();
        ui.waitForText("Päivän sää");
    }

    @After public void stop() {
        iptv.stop();
    }

    /** The playlist's XMLTV guide in the row cells and the hero, a channel's schedule, and the short guide of a row without XMLTV data. */
    @Test public void nowNextScheduleAndShortGuide() {
        assertTrue(iptv.cells("Testi Uutiset").matches("Testi Uutiset \\| \\S+  Päivän sää \\| \\S+  Iltauutiset \\| "));
        assertTrue(Iptv.text(ui.get("Seuraavaksi · ")).endsWith("  Iltauutiset"));
        iptv.play("the short guide", () -> iptv.cells("Testi Urheilu").contains("Jääkiekko"));
        iptv.longRow("Testi Uutiset");
        ui.click("Ohjelmat");
        ListAdapter schedule = ui.dialog().getListView().getAdapter();
        assertEquals(2, schedule.getCount());
        assertTrue(schedule.getItem(0).toString().endsWith("  Päivän sää"));
    }

    /**
     * EPG-asetukset: a custom XMLTV link (.xml, then .gz; a link that is not http(s) is refused and a missing guide
     * reports its HTTP error), back to the playlist's own guide, refresh, and time shift.
     */
    @Test public void customGuideRefreshAndShift() throws Exception {
        Files.writeString(iptv.folder.resolve("oma.xml"), guide("Oma ohjelma"));
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(iptv.folder.resolve("oma.xml.gz")))) {
            out.write(guide("Pakattu ohjelma").getBytes(UTF_8));
        }
        iptv.open("☰", "Asetukset", "Kanavat ja ohjelmaopas", "EPG-asetukset", "Oma XMLTV-linkki");
        ui.type(0, "ftp://127.0.0.1/oma.xml");
        iptv.ok();
        assertEquals("Anna toimiva http- tai https-osoite.", ShadowToast.getTextOfLatestToast());
        ui.type(0, iptv.provider.baseUrl() + "/oma.xml");
        iptv.ok();
        ui.waitFor("the custom guide", () -> iptv.cells("Testi Uutiset").contains("Oma ohjelma"));
        iptv.open("Oma XMLTV-linkki");
        ui.type(0, iptv.provider.baseUrl() + "/oma.xml.gz");
        iptv.ok();
        ui.waitFor("the gzip guide", () -> iptv.cells("Testi Uutiset").contains("Pakattu ohjelma"));
        iptv.open("Oma XMLTV-linkki");
        ui.type(0, iptv.provider.baseUrl() + "/puuttuu.xml");
        iptv.ok();
        ui.waitForText("Palvelin palautti virheen HTTP 404.");
        iptv.open("Käytä kanavalähteen EPG:tä");
        ui.waitFor("the playlist's guide", () -> iptv.cells("Testi Uutiset").contains("Päivän sää"));
        iptv.panel("Myöhäisuutiset");
        iptv.open("Päivitä ohjelmatiedot");
        ui.waitFor("the refreshed guide", () -> iptv.cells("Testi Uutiset").contains("Myöhäisuutiset"));
        iptv.open("EPG:n aikakorjaus", "+180 min");
        assertTrue(iptv.cells("Testi Uutiset").contains("Aamu-uutiset"));
    }

    /** Programme search: a programme not on now shows its time; one on now starts playback. */
    @Test public void programmeSearch() {
        iptv.open("☰", "Asetukset", "Kanavat ja ohjelmaopas", "EPG-asetukset", "Hae ohjelman nimellä");
        ui.type(0, "ilta");
        iptv.ok();
        iptv.row("Iltauutiset");
        assertEquals("Iltauutiset", shadowOf(ui.dialog()).getTitle().toString());
        ui.click("OK");
        iptv.open("Hae ohjelman nimellä");
        ui.type(0, "sää");
        iptv.ok();
        iptv.row("Päivän sää");
        iptv.playing("Testi Uutiset");
    }

    /** A channel without guide data mapped by hand to a guide channel shows that channel's programmes. */
    @Test public void channelMappedToGuideChannel() {
        iptv.longRow("Testi Rikki");
        ui.click("Yhdistä ohjelmaoppaaseen");
        ui.type(0, "uutiset");
        iptv.ok();
        iptv.row("uutiset.fi");
        assertEquals("Ohjelmaoppaan kanava tallennettu.", ShadowToast.getTextOfLatestToast());
        assertTrue(iptv.cells("Testi Rikki").contains("Päivän sää"));
    }

    /** A one-channel XMLTV guide whose programme runs from an hour ago to an hour from now. */
    private static String guide(String title) {
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        long now = System.currentTimeMillis();
        return "<tv><channel id=\"uutiset.fi\"><display-name>Testi Uutiset</display-name></channel><programme start=\""
                + time.format(new Date(now - 3_600_000)) + "\" stop=\"" + time.format(new Date(now + 3_600_000))
                + "\" channel=\"uutiset.fi\"><title>" + title + "</title></programme></tv>";
    }
}
