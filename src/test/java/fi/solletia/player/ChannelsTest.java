/*
 * Tests channel features against a local IptvProvider serving files from a temporary folder. serve
 * writes a clip, a solid red 64×64 PNG logo, a five-channel M3U list in two groups and an HLS
 * master with two subtitle renditions. Most UI tests start the app with that list added, then
 * drive screens by visible text and read results back from the channel ListView, dialogs, toasts
 * and settings. The helpers walk the visible view tree. A logo counts as shown when a badge drawn
 * to a bitmap has RED at its centre. Other tests call ChannelCleanup, ChannelPin and
 * TrackLanguages directly.
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import standin.IptvProvider;

/** Channel jobs: playlists, logos, search, favourites, recent, cleanup, parental lock, languages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelsTest {
    /**
     * Fully opaque red in ARGB. A badge drawn with this colour at its centre shows the logo image
     * arrived, not the initials.
     */
    private static final int RED = 0xFFFF0000;
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so files never
     * carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private IptvProvider provider;
    private Ui ui;

    @Before public void serve() throws Exception {
        File root = folder.getRoot();
        // A relative path, resolved against the working directory, so the tests must run from the
        // module directory.
        Files.copy(Path.of("src/main/res/raw/test_channel.ts"), root.toPath().resolve("clip.ts"));
        Bitmap logo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        logo.eraseColor(RED);
        // The PNG is a solid colour, so any pixel of the decoded image, including a badge's
        // centre, is RED.
        try (FileOutputStream out = new FileOutputStream(new File(root, "logo.png"))) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Entries use paths relative to the list. Only the first channel has a logo, Kielikanava
        // is the only HLS entry, and the three Uutiset names give clone detection an SD and an HD
        // copy of one channel.
        write("list.m3u", "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"Uutiset\" tvg-logo=\"logo.png\",FI: Yle TV1 HD\nclip.ts\n"
                + "#EXTINF:-1 group-title=\"Uutiset\",Yle TV1 SD\nclip.ts\n"
                + "#EXTINF:-1 group-title=\"Uutiset\",Areena Uutiset\nclip.ts\n"
                + "#EXTINF:-1 group-title=\"Urheilu\",Urheilukanava\nclip.ts\n"
                + "#EXTINF:-1 group-title=\"Urheilu\",Kielikanava\nmaster.m3u8\n");
        // An HLS channel with Finnish and Swedish subtitles; WebVTT needs no decoder.
        write("master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"fi\",NAME=\"Suomi\",URI=\"sub.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"sv\",NAME=\"Svenska\",URI=\"sub.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=500000,CODECS=\"avc1.64000c,mp4a.40.2\",SUBTITLES=\"s\"\nvideo.m3u8\n");
        // Both media playlists hold one 10-second segment and end with ENDLIST, so playback has a
        // fixed end.
        write("video.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nclip.ts\n#EXT-X-ENDLIST\n");
        write("sub.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nsub.vtt\n#EXT-X-ENDLIST\n");
        write("sub.vtt", "WEBVTT\n\n00:00.000 --> 00:10.000\nHei\n");
        // Tests build every address from baseUrl, never from a fixed port.
        provider = IptvProvider.start(root.toPath(), 0);
    }

    /**
     * JUnit runs this after every test, including failed ones, so the provider is stopped each
     * time.
     */
    @After public void stop() {
        Screen.reset();
        provider.stop();
    }

    private void write(String name, String text) throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve(name), text);
    }

    /** Soittolistat → Lisää soittolista → M3U-linkki, as the README's start leaves the app. */
    private void addByLink() {
        // Every test that calls this begins with the playlist named Kotiverkko already added.
        ui = Ui.start();
        ui.addM3u("Kotiverkko", provider.baseUrl() + "/list.m3u", "Urheilu");
    }

    @Test public void playlistByLinkShowsGroupsAndLogos() {
        addByLink();
        assertTrue(Ui.settings().getString("playlists", "").contains("Kotiverkko"));
        ui.click("Uutiset");
        // Rows keep the playlist's own order within the group.
        assertEquals(Arrays.asList("FI: Yle TV1 HD", "Yle TV1 SD", "Areena Uutiset"), rows());
        // The logo arrives on the row and in the live hero; a channel without one keeps its initials.
        ui.waitFor("row logo", () -> centre(badge("FI: Yle TV1 HD", true)) == RED);
        ui.waitFor("hero logo", () -> centre(badge("FI: Yle TV1 HD", false)) == RED);
        // Yle TV1 SD has no tvg-logo, so its badge must not be red.
        assertNotEquals(RED, centre(badge("Yle TV1 SD", true)));
    }

    @Test public void playlistByFileGoesThroughThePicker() throws Exception {
        ui = Ui.start();
        ui.addSource("Tuo M3U-tiedosto");
        // The next activity started for a result must be the system document picker.
        ShadowActivity.IntentForResult picker = shadowOf(ui.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        File picked = folder.newFile("Omat.m3u");
        // A picked file has no base address, so the clip and logo are given as absolute provider
        // URLs.
        Files.writeString(picked.toPath(), "#EXTM3U\n#EXTINF:-1 group-title=\"Kotikanavat\" tvg-logo=\"" + provider.baseUrl()
                + "/logo.png\",Oma kanava\n" + provider.baseUrl() + "/clip.ts\n");
        // Hands the picked file's Uri back as if the user chose it in the picker.
        shadowOf(ui.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ui.idle();
        ui.type(0, "Omat");
        button(AlertDialog.BUTTON_POSITIVE);
        ui.waitForText("Kotikanavat");
        // The saved playlist records that it came from a file.
        assertTrue(Ui.settings().getString("playlists", "").contains("\"kind\":\"file\""));
        ui.click("Kotikanavat");
        assertEquals(Arrays.asList("Oma kanava"), rows());
        ui.waitFor("row logo", () -> centre(badge("Oma kanava", true)) == RED);
    }

    @Test public void searchFavouritesAndTheirOrder() {
        addByLink();
        ui.click("Uutiset");
        ui.click("Haku");
        ui.type(0, "yle");
        // Confirming filters rows by name, ignoring case: "yle" keeps both Yle channels and drops
        // Areena Uutiset.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("FI: Yle TV1 HD", "Yle TV1 SD"), rows());
        assertNotNull(ui.find("Haku käytössä"));
        row("Yle TV1 SD", true);
        // A long press opens the row menu, where Suosikki stars the channel. Reopening Haku and
        // pressing the neutral button clears the search, so all three rows show again with the
        // star prefix.
        ui.click("Suosikki");
        ui.click("Haku");
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("FI: Yle TV1 HD", "★  Yle TV1 SD", "Areena Uutiset"), rows());
        row("Areena Uutiset", true);
        ui.click("Suosikki");
        ui.click("☰");
        // The favourites view lists only starred channels, in the order they were starred.
        ui.click("Suosikit");
        assertEquals(Arrays.asList("★  Yle TV1 SD", "★  Areena Uutiset"), rows());
        // Picking the second favourite opens it, and Järjestä suosikit then moves it up.
        row("★  Areena Uutiset", false);
        ui.click("Järjestä suosikit");
        ui.click("Siirrä ylös");
        assertEquals(Arrays.asList("★  Areena Uutiset", "★  Yle TV1 SD"), rows());
        // The order is kept per active profile under "star.order.<profile>" as a JSON array of
        // channel ids, and the moved channel must now be first.
        String key = Ui.settings().getString("active-profile", "");
        assertTrue(Ui.settings().getString("star.order." + key, "").startsWith("[\"" + channelId("★  Areena Uutiset") + "\","));
    }

    @Test public void searchFromTheGroupsPageShowsTheMatchingChannels() {
        addByLink();
        ui.click("Haku");
        ui.type(0, "yle");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("FI: Yle TV1 HD", "Yle TV1 SD"), rows());
    }

    @Test public void recentChannelsOpenTheChosenChannel() throws Exception {
        Screen.decoders();
        addByLink();
        ui.click("Viimeksi katsotut");
        // With nothing watched yet, a message dialog appears and OK dismisses it.
        assertNotNull(ui.find("Ei viimeksi katsottuja kanavia."));
        ui.click("OK");
        // A channel counts as watched once its first frame is drawn.
        watch("Urheilu", "Urheilukanava");
        watch("Uutiset", "Areena Uutiset");
        ui.click("Viimeksi katsotut");
        // Newest first: Areena Uutiset was watched after Urheilukanava.
        ListView list = ui.dialog().getListView();
        assertEquals(2, list.getCount());
        assertEquals("Areena Uutiset", list.getItemAtPosition(0));
        assertEquals("Urheilukanava", list.getItemAtPosition(1));
        ui.click("Urheilukanava");
        // Choosing a recent channel opens its group and starts it, which brings up the way back to
        // viewing.
        assertEquals(Arrays.asList("Urheilukanava", "Kielikanava"), rows());
        ui.waitForText("Takaisin katseluun");
    }

    /** Previews a channel of a group until its first frame is drawn, then goes back to the groups. */
    private void watch(String group, String channel) {
        ui.click(group);
        row(channel, false);
        Screen.show(ui);
        // The recent list is stored per profile as a JSON array of ids with the newest first.
        String key = "live.recent." + Ui.settings().getString("active-profile", "");
        String id = channelId(channel);
        // Each round moves the shared clock 10 ms until this channel's id heads the stored list,
        // then Back returns to the groups.
        ui.waitFor("the first frame of " + channel, () -> {
            ui.advance(10);
            return Ui.settings().getString(key, "").startsWith("[\"" + id + "\"");
        });
        ui.key(KeyEvent.KEYCODE_BACK);
    }

    @Test public void cleanupHidesClonesAndSortsTheList() {
        addByLink();
        ui.click("Uutiset");
        ui.click("☰");
        ui.click("Asetukset");
        ui.click("Kanavat ja ohjelmaopas");
        ui.click("Listojen siivous");
        ui.click("Piilota kloonikanavat");
        ui.click("Päällä");
        ui.click("Päivitä kanavat");
        ui.waitForText("Piilota kloonikanavat · Päällä");
        assertEquals("Kanavalista päivitetty.", ShadowToast.getTextOfLatestToast());
        // Yle TV1 SD and FI: Yle TV1 HD share the base "yle tv1"; the HD copy ranks 2 against SD's
        // 0, so only it stays.
        assertEquals(Arrays.asList("FI: Yle TV1 HD", "Areena Uutiset"), rows());
        assertTrue(Ui.settings().getBoolean("hide-clone-channels", false));
        ui.click("Kanavien järjestys");
        ui.click("Nimi A–Ö");
        ui.click("Päivitä kanavat");
        // Name order puts "Areena…" before "FI:…", and the choice is stored as 1 in
        // channel-list-order.
        assertEquals(Arrays.asList("Areena Uutiset", "FI: Yle TV1 HD"), rows());
        assertEquals(1, Ui.settings().getInt("channel-list-order", 0));
    }

    @Test public void parentalLockAsksThePinAndWaitsAfterFive() {
        addByLink();
        ui.click("Uutiset");
        ui.click("☰");
        ui.click("Asetukset");
        ui.click("Yleiset");
        ui.click("Lapsilukko");
        // The new PIN goes into both fields, the second one confirming the first.
        ui.type(0, "1234");
        ui.type(1, "1234");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("PIN-koodi tallennettu.", ShadowToast.getTextOfLatestToast());
        // The stored value is checked only through ChannelPin.matches, not compared as text.
        assertTrue(ChannelPin.matches("1234", Ui.settings().getString("parental-pin", "")));
        row("Yle TV1 SD", true);
        ui.click("Lukitse kanava");
        pin("1234");
        assertEquals("Kanava lukittu.", ShadowToast.getTextOfLatestToast());
        assertEquals("🔒  Yle TV1 SD", rows().get(1));

        row("🔒  Yle TV1 SD", false);
        // A wrong PIN keeps the dialog open with an error on its field and does not start
        // playback.
        pin("0000");
        assertEquals("Väärä PIN-koodi.", String.valueOf(field().getError()));
        assertNull(ui.find("Takaisin katseluun"));
        pin("1234");
        ui.waitForText("Takaisin katseluun");

        row("Areena Uutiset", false);
        // Switching to another channel and back asks for the PIN again.
        row("🔒  Yle TV1 SD", false);
        // Four wrong tries leave the dialog open. The fifth closes it and starts a 30-second wait,
        // during which opening the locked channel shows only the toast.
        for (int i = 0; i < 4; i++) pin("4321");
        assertNotNull(ui.dialog());
        pin("4321");
        assertNull(ui.dialog());
        assertEquals("Liian monta yritystä. Kokeile 30 sekunnin kuluttua.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        row("🔒  Yle TV1 SD", false);
        assertNull(ui.dialog());
        assertEquals("Liian monta yritystä. Kokeile 30 sekunnin kuluttua.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void defaultLanguagesAreUsedWhenAChannelPlays() {
        addByLink();
        ui.click("Urheilu");
        ui.click("☰");
        ui.click("Asetukset");
        ui.click("Yleiset");
        ui.click("Oletusääniraita");
        ui.click("ruotsi");
        ui.click("Oletustekstitys");
        ui.click("ruotsi");
        assertEquals("sv", Ui.settings().getString("preferred-audio-language", ""));
        assertEquals("sv", Ui.settings().getString("preferred-subtitle-language", ""));
        row("Kielikanava", false);
        row("Kielikanava", false);
        // Waits until a view showing exactly Kielikanava is on screen.
        play("ready", () -> text("Kielikanava") != null);
        ui.click("Valinnat");
        ui.click("Tekstitys");
        ListView choices = ui.dialog().getListView();
        // The checked subtitle choice is the Swedish one, taken from the default set above.
        assertEquals("Svenska · ruotsi", choices.getItemAtPosition(choices.getCheckedItemPosition()));
        // Robolectric has no audio decoder, so no audio track can be chosen; the player's own
        // settings are read instead (a private field, as a last resort).
        assertEquals(Arrays.asList("sv"), player().getTrackSelectionParameters().preferredAudioLanguages);
    }

    @Test public void cloneNamesAndWhichCopyStays() {
        // identify drops prefixes such as "|FI|", "FI:" and "[se]", lower-cases the name and ranks
        // the copy. Backup gives -2, SD 0, HD 2 and Ultra HD 4. "HDTV" counts as a name in its own
        // right with rank 1.
        ChannelCleanup.Name backup = ChannelCleanup.identify("|FI| Yle TV1 FHD (backup)");
        assertEquals("yle tv1", backup.base);
        assertEquals(-2, backup.rank);
        assertEquals(2, ChannelCleanup.identify("FI: Yle TV1 HD").rank);
        assertEquals(0, ChannelCleanup.identify("yle tv1 sd").rank);
        assertEquals(4, ChannelCleanup.identify("[se] Yle TV1 Ultra HD").rank);
        ChannelCleanup.Name plain = ChannelCleanup.identify("HDTV");
        assertEquals("hdtv", plain.base);
        assertEquals(1, plain.rank);
        assertEquals("hd", ChannelCleanup.identify("HD").base);
        List<Catalog.Channel> channels = new ArrayList<>();
        for (String name : new String[] {"Yle TV1 SD", "MTV3", "FI: Yle TV1 HD", "Yle TV1 HD", "MTV3 (backup)"}) {
            channels.add(new Catalog.Channel(name, name, "", "", ""));
        }
        List<String> kept = new ArrayList<>();
        // deduplicate keeps one channel per base, the one with the highest rank. FI: Yle TV1 HD
        // and Yle TV1 HD tie on rank 2, and the earlier one stays. Winners come out in their input
        // order, so MTV3 comes before FI: Yle TV1 HD.
        for (Catalog.Channel channel : ChannelCleanup.deduplicate(channels,
                channel -> ChannelCleanup.identify(channel.name).base, channel -> ChannelCleanup.identify(channel.name).rank)) {
            kept.add(channel.name);
        }
        assertEquals(Arrays.asList("MTV3", "FI: Yle TV1 HD"), kept);
    }

    @Test public void pinRefusesWrongAndMalformedValues() throws Exception {
        String stored = ChannelPin.create("2468");
        assertTrue(ChannelPin.matches("2468", stored));
        assertNotEquals(stored, ChannelPin.create("2468"));
        // The stored form is two parts split at ':', the first taken here as the salt. Creating
        // twice gives different values, yet both match the same PIN.
        String salt = stored.split(":")[0];
        // None of these malformed stored values may match, and none may throw.
        for (String bad : new String[] {null, "", "abc", stored + ":x", "!!:??", salt + ":AAAA", ":" + stored.split(":")[1]}) {
            assertFalse(bad, ChannelPin.matches("2468", bad));
        }
        assertFalse(ChannelPin.matches("2469", stored));
        assertFalse(ChannelPin.matches(null, stored));
        // valid accepts only 4 to 8 digits.
        assertTrue(ChannelPin.valid("0000") && ChannelPin.valid("12345678"));
        assertFalse(ChannelPin.valid("123") || ChannelPin.valid("123456789") || ChannelPin.valid("12a4"));
    }

    @Test public void languageTagsNormalize() {
        String[][] cases = {{"fin", "fi"}, {"swe", "sv"}, {"ger", "de"}, {"deu", "de"}, {"nob", "no"},
                {"fi-FI", "fi"}, {"en_US", "en"}, {"pt-BR", "pt"}, {" ENG ", "en"}, {"Finnish", "fi"},
                {"suomi", "fi"}, {"Svenska", "sv"}, {"ruotsi", "sv"}, {"Finnish (SDH)", "fi"}};
        // ISO 639-2 codes, region tags, padding, capitals, English, Finnish or Swedish names and
        // parenthesised notes all reduce to a two-letter code.
        for (String[] tag : cases) assertEquals(tag[0], tag[1], TrackLanguages.normalize(tag[0]));
        for (String unknown : new String[] {"xx", "und", "", null}) assertNull(TrackLanguages.normalize(unknown));
    }

    // Helpers: the channel list, its badges, dialog buttons and the PIN dialog.

    private void button(int which) {
        // Clicks a button of the newest dialog, then idles so its handler's posted work runs.
        ui.dialog().getButton(which).performClick();
        ui.idle();
    }

    /**
     * Reads MainActivity's private field media by reflection; a rename or type change surfaces as
     * an AssertionError.
     */
    private androidx.media3.exoplayer.ExoPlayer player() {
        try {
            java.lang.reflect.Field media = MainActivity.class.getDeclaredField("media");
            media.setAccessible(true);
            return (androidx.media3.exoplayer.ExoPlayer) media.get(ui.activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void pin(String value) {
        ui.type(0, value);
        button(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Takes the first visible EditText of the last window in Ui.windows, the PIN dialog in these
     * tests.
     */
    private EditText field() {
        List<View> roots = Ui.windows();
        return (EditText) first(roots.get(roots.size() - 1), EditText.class);
    }

    /** Waits for the player, moving the shared clock on a little each round. */
    private void play(String what, java.util.function.BooleanSupplier done) {
        ui.waitFor(what, () -> {
            // Each round moves the clock 20 ms so the player can progress between checks.
            ui.advance(20);
            return done.getAsBoolean();
        });
    }

    /** The shown TextView whose whole text is {@code text}. */
    private View text(String text) {
        List<View> all = new ArrayList<>();
        collect(ui.activity.getWindow().getDecorView(), TextView.class, all);
        for (View view : all) if (((TextView) view).getText().toString().equals(text)) return view;
        return null;
    }

    /**
     * The first visible ListView that contains a logo badge, which tells the channel list apart
     * from other lists on screen.
     */
    private ListView channelList() {
        List<View> lists = new ArrayList<>();
        collect(ui.activity.getWindow().getDecorView(), ListView.class, lists);
        for (View list : lists) {
            if (first(list, ChannelLogos.Badge.class) != null) return (ListView) list;
        }
        throw new AssertionError("no channel list on screen");
    }

    /** The titles of the channel rows on screen, top first. */
    private List<String> rows() {
        ListView list = channelList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) first(list.getChildAt(i), TextView.class)).getText().toString());
        }
        return titles;
    }

    /** Clicks (or long-presses) the channel row whose title is {@code title}. */
    private void row(String title, boolean longPress) {
        ListView list = channelList();
        int index = rows().indexOf(title);
        assertTrue("no row " + title + " in " + rows(), index >= 0);
        View row = list.getChildAt(index);
        int position = list.getPositionForView(row);
        // The long-click listener is called directly, so the list must have one set.
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        else list.performItemClick(row, position, position);
        ui.idle();
    }

    /**
     * Returns the id of the Catalog.Channel behind the row with this title.
     */
    private String channelId(String name) {
        ListView list = channelList();
        Catalog.Channel channel = (Catalog.Channel) list.getItemAtPosition(rows().indexOf(name));
        return channel.id;
    }

    /** The logo badge of a channel row, or (inList false) of the live hero showing it. */
    private View badge(String title, boolean inList) {
        View scope = inList ? channelList() : ui.activity.getWindow().getDecorView();
        List<View> badges = new ArrayList<>();
        collect(scope, ChannelLogos.Badge.class, badges);
        for (View badge : badges) {
            View owner = (View) badge.getParent();
            boolean listed = false;
            for (View up = owner; up.getParent() instanceof View; up = (View) up.getParent()) listed |= up instanceof ListView;
            if (listed == inList && Ui.find(inList ? owner : (View) owner.getParent(), title) != null) return badge;
        }
        throw new AssertionError("no badge for " + title);
    }

    /** The colour at the middle of the view as drawn. */
    private static int centre(View view) {
        // At least 1×1, so a view not yet laid out can still be drawn. For a 64×64 view the pixel
        // read is (32, 32).
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Pre-order search, so an outer match wins over anything inside it; returns null if nothing
     * visible matches.
     */
    private static View first(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        collect(view, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, Class<?> type, List<View> out) {
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden rows, badges and
        // fields never count.
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}
