/*
 * Runs Robolectric UI tests of the app's movie and series screens against an Xtream panel served
 * from a temporary folder. Each test except the last calls start(), which writes the panel files,
 * launches the app, takes the trial and adds the panel as a playlist, and then drives the screens
 * through the helpers. The helpers find views by walking the visible view tree, either from the
 * activity's decor view or, for buttons, from every window. They share the iptv and ui fields, and
 * stop() shuts the panel server after each test. The UI steps wait on conditions rather than
 * sleeping for fixed times, and until() also moves the main thread's clock while it waits.
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.IptvProvider;

/** Movies and series from an Xtream panel (the IPTV stand-in), unlocked with the app's own trial. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class VideosTest {
    /**
     * Both users share the password pw, so a second playlist can log in as toinen. Category 10
     * holds two movies and category 11 holds three, so a filter over all categories shows five
     * rows. Only 102 declares languages, audio swe and subtitles fin. The clips of 103 and 104 are
     * HLS masters whose audio carries the language instead. Series 200 has two episodes in season
     * 1 and one in season 2.
     */
    private static final String DATA = """
        {"users": [{"username": "tv", "password": "pw"}, {"username": "toinen", "password": "pw"}],
         "categories": {"live": [{"category_id": "1", "category_name": "Uutiset"}],
          "vod": [{"category_id": "10", "category_name": "Kotimaiset"}, {"category_id": "11", "category_name": "Ulkomaiset"}],
          "series": [{"category_id": "20", "category_name": "Draama"}]},
         "live": [{"stream_id": 1, "name": "Testi Uutiset", "category_id": "1", "clip": "clip.ts"}],
         "vod": [
          {"stream_id": 100, "name": "Testielokuva", "category_id": "10", "container_extension": "ts", "stream_icon": "cover.png",
           "clip": "clip.ts", "info": {"plot": "Juoni haettiin erikseen."}},
          {"stream_id": 101, "name": "Pitkä elokuva", "category_id": "10", "container_extension": "m3u8", "plot": "Kaksikymmentä sekuntia.",
           "clip": "movie.m3u8"},
          {"stream_id": 102, "name": "Ruotsalainen", "category_id": "11", "container_extension": "ts", "audio": "swe", "subtitles": "fin",
           "plot": "Ruotsiksi.", "clip": "clip.ts"},
          {"stream_id": 103, "name": "Kuunneltava", "category_id": "11", "container_extension": "m3u8", "plot": "Ääni ruotsiksi.", "clip": "sv.m3u8"},
          {"stream_id": 104, "name": "Englantilainen", "category_id": "11", "container_extension": "m3u8", "plot": "Ääni englanniksi.", "clip": "en.m3u8"}],
         "series": [{"series_id": 200, "name": "Testisarja", "category_id": "20", "plot": "Kolme jaksoa.",
          "seasons": {"1": [{"id": "2001", "episode_num": 1, "title": "Alku", "container_extension": "ts", "clip": "clip.ts"},
                            {"id": "2002", "episode_num": 2, "title": "Loppu", "container_extension": "ts", "clip": "clip.ts"}],
                      "2": [{"id": "2003", "episode_num": 1, "title": "Paluu", "container_extension": "ts", "clip": "clip.ts"}]}}]}
        """;

    /**
     * Gives each test its own empty root for the panel files.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null until panel() runs, which is why stop() checks it.
     */
    private IptvProvider iptv;
    private Ui ui;

    @After public void stop() {
        if (iptv != null) iptv.stop();
    }

    /** The panel's files: clip.ts, a 20 s HLS movie of it, HLS masters with a Swedish or an English audio, a cover. */
    private void panel() throws Exception {
        Path dir = folder.getRoot().toPath();
        Files.writeString(dir.resolve("xtream.json"), DATA);
        // The source path is relative, so the tests must run with the module root as the working
        // directory.
        Files.copy(Paths.get("src/main/res/raw/test_channel.ts"), dir.resolve("clip.ts"));
        StringBuilder movie = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        // At i = 0 no tag is added and each later turn adds a discontinuity tag, because every
        // entry restarts the same clip. That gives 10 segments of 2.0 s, 20 s in all, with 9
        // discontinuities.
        for (int i = 0; i < 10; i++) movie.append(i == 0 ? "" : "#EXT-X-DISCONTINUITY\n").append("#EXTINF:2.0,\n/clip.ts\n");
        Files.writeString(dir.resolve("movie.m3u8"), movie + "#EXT-X-ENDLIST\n");
        for (String language : new String[] {"sv", "en"}) {
            // Both masters point at movie.m3u8 and differ only in the LANGUAGE of their one
            // default audio rendition. This is what the track check has to probe for 103 and 104.
            Files.writeString(dir.resolve(language + ".m3u8"), "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"" + language
                    + "\",LANGUAGE=\"" + language + "\",DEFAULT=YES,AUTOSELECT=YES\n#EXT-X-STREAM-INF:BANDWIDTH=300000,AUDIO=\"a\"\n/movie.m3u8\n");
        }
        // The 40 × 60 size is unusual enough that cover() can pick this bitmap out of the view
        // tree.
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("cover.png").toFile());
        // Every file is written before the server starts serving dir.
        iptv = IptvProvider.start(dir, 0);
    }

    /** Starts the app, takes the 7-day trial from the locked Xtream item and adds the panel as "Paneeli". */
    private void start() throws Exception {
        // The order matters: panel() supplies the base URL, and the Xtream source stays locked
        // until trial() has run.
        panel();
        ui = Ui.start();
        trial();
        addPlaylist("Paneeli", "tv");
    }

    private void trial() {
        ui.addSource("🔒  Xtream-tunnukset");
        ui.trial();
    }

    private void addPlaylist(String name, String user) {
        // The active profile is captured first so that a second playlist is also detected by its
        // change. A failed login never changes it, and the wait then times out.
        String before = Ui.settings().getString("active-profile", "");
        ui.addXtream(name, iptv.baseUrl(), user, "pw");
        ui.waitFor(name + " loaded", () -> !before.equals(Ui.settings().getString("active-profile", "")));
    }

    /** The stored setting whose key contains {@code part} (keys carry the viewer and playlist). */
    private static Object stored(String part) {
        // Returns the value of the first key containing part in the map's iteration order, or null
        // when no key matches.
        for (Map.Entry<String, ?> entry : Ui.settings().getAll().entrySet())
            if (entry.getKey().contains(part)) return entry.getValue();
        return null;
    }

    /** Opens a tab (Elokuvat or Sarjat) and one of its categories, waiting for the titles. */
    private void browse(String tab, String category) {
        ui.click(tab);
        // Waits for the category row to exist before clicking it.
        ui.waitFor(category, () -> rows().contains(category));
        row(category);
        // The list counts as showing titles once it is non-empty and the category row is gone.
        ui.waitFor("titles", () -> !rows().isEmpty() && !rows().contains(category));
    }

    /** Clicks the browse list's row that shows {@code text}. */
    private void row(String text) {
        ListView list = list(ui.activity.getWindow().getDecorView());
        // The index is taken among the visible child rows and then used as the adapter position.
        // That only holds while the list shows its first row at the top.
        int position = rows().indexOf(text);
        assertTrue(text + " in " + rows(), position >= 0);
        list.performItemClick(list.getChildAt(position), position, position);
        ui.idle();
    }

    /** Presses the button whose text is exactly {@code text}, in the topmost window first. */
    private void press(String text) {
        View view = exact(text);
        assertNotNull("no view shows exactly \"" + text + "\"", view);
        view.performClick();
        ui.idle();
    }

    /** The button showing exactly {@code text}. */
    private View exact(String text) {
        List<View> roots = Ui.windows();
        // The decor view is put at index 0 so that it is searched last, after every window from
        // Ui.windows(), which are searched from the end of that list.
        roots.add(0, ui.activity.getWindow().getDecorView());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = exact(roots.get(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View exact(View view, String text) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Only a Button with an exact text match counts, so labels or rows containing the same
        // words are not hit. The cast is valid because Button extends TextView.
        if (view instanceof Button && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = exact(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The rows of the browse list, as shown. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list(ui.activity.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i)).getText().toString().trim());
        return rows;
    }

    private static ListView list(View view) {
        // Finds the first visible ListView depth-first. rows() then gives an empty list when none
        // is shown.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Waits while the main thread's clock runs on, {@code step} ms a turn, as playback needs. */
    private void until(String what, int step, BooleanSupplier condition) {
        // The deadline is 60 s of wall time. Each turn sleeps 20 ms of real time, so work off the
        // main thread can progress, and then advances the main clock by step ms. With step 5 the
        // clock runs at about a quarter of real speed.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Ui.sleep(20);
            ui.advance(step);
        }
    }

    /** Waits until the player shows {@code title} as playing (not opening) and returns its time line. */
    private String playing(String title) {
        // " / 0:" matches a time line with a duration under ten minutes. The title's text must
        // equal the title exactly, and the opening notice must be gone.
        until(title + " playing", 20, () -> ui.find(" / 0:") != null && ui.find(title) != null && text(title).equals(title)
                && ui.find("Avataan lähetystä") == null);
        // For the 20 s movie this is text like "0:03 / 0:20".
        return text(" / 0:");
    }

    /** The time line shows 0:00 until the resume seek lands: waits for that (or a second of play). */
    private int resumedSeconds(String title) {
        playing(title);
        until("the time line to move", 20, () -> !text(" / 0:").startsWith("0:00"));
        return seconds(text(" / 0:"));
    }

    private String text(String part) {
        return ((TextView) ui.get(part)).getText().toString();
    }

    private static int seconds(String timeLine) {
        // Reads the digits between the first colon and the first space. "0:12 / 0:20" gives
        // substring(2, 4) = "12", so 12 seconds. Minutes are ignored, so this is only right below
        // one minute.
        return Integer.parseInt(timeLine.substring(timeLine.indexOf(':') + 1, timeLine.indexOf(' ')));
    }

    @Test public void trialUnlocksXtreamAndMoviesShowCategoriesTitlesAndDetails() throws Exception {
        start();
        // Adding the panel stores it under the playlists setting with the xtream type.
        assertTrue(Ui.settings().getString("playlists", "").contains("xtream"));
        browse("Elokuvat", "Kotimaiset");
        assertEquals(List.of("Testielokuva", "Pitkä elokuva"), rows());
        assertEquals("Elokuvat · Kotimaiset", text("Elokuvat · "));
        // The highlighted title's cover is downloaded, and its plot comes from get_vod_info.
        ui.advance(300);
        ui.waitForText("Juoni haettiin erikseen.");
        ui.waitFor("the 40 x 60 cover", () -> cover(ui.activity.getWindow().getDecorView()));
    }

    private static boolean cover(View view) {
        // Searches depth-first through visible views for an ImageView holding the 40 × 60 bitmap
        // that panel() wrote.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            android.graphics.Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            if (bitmap.getWidth() == 40 && bitmap.getHeight() == 60) return true;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            if (cover(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    @Test public void seriesOpenToTheirSeasonsAndEpisodes() throws Exception {
        start();
        browse("Sarjat", "Draama");
        row("Testisarja");
        // Opening a series shows season 1's episodes first.
        ui.waitFor("episodes", () -> rows().equals(List.of("J1 · Alku", "J2 · Loppu")));
        assertNotNull(ui.find("Testisarja"));
        // The season button opens a choice of each season and of all seasons.
        press("Kausi 1");
        assertNotNull(ui.find("Kaikki kaudet"));
        ui.click("Kausi 2");
        assertEquals(List.of("J1 · Paluu"), rows());
    }

    @Test public void searchFindsTitlesByName() throws Exception {
        start();
        browse("Elokuvat", "Ulkomaiset");
        ui.click("Haku");
        // The upper-case query still finds "Pitkä elokuva", a title in Kotimaiset even though
        // Ulkomaiset is open. So the search ignores case and spans all categories, as the header
        // check below shows.
        ui.type(0, "PITKÄ");
        ui.click("Hae");
        ui.waitFor("search result", () -> rows().equals(List.of("Pitkä elokuva")));
        assertEquals("Elokuvat · Kaikki kategoriat", text("Elokuvat · "));
    }

    @Test public void starredTitlesMakeTheFavouritesFilter() throws Exception {
        start();
        browse("Elokuvat", "Kotimaiset");
        // The star applies to the highlighted first row, Testielokuva. It is stored as its type
        // and stream id, movie:100.
        ui.click("☆");
        assertEquals(List.of("★  Testielokuva", "Pitkä elokuva"), rows());
        assertEquals(Set.of("movie:100"), stored("video.stars."));
        press("Suosikit");
        assertEquals(List.of("★  Testielokuva"), rows());
        assertNotNull(ui.find("Suosikit · 1"));
    }

    @Test public void sortByNameOrdersTitlesAToO() throws Exception {
        start();
        browse("Elokuvat", "Ulkomaiset");
        // The default order is the panel's order, 102, 103, 104. Sorting by name gives E, K, R.
        assertEquals(List.of("Ruotsalainen", "Kuunneltava", "Englantilainen"), rows());
        ui.click("Lajittele ja suodata");
        ui.click("Nimen mukaan (A–Ö)");
        assertEquals(List.of("Englantilainen", "Kuunneltava", "Ruotsalainen"), rows());
    }

    @Test public void languageFiltersPutMatchingTitlesFirst() throws Exception {
        start();
        browse("Elokuvat", "Ulkomaiset");
        ui.click("Lajittele ja suodata");
        ui.click("Tekstityksen kieli");
        ui.click("suomi");
        // The filter widens to all five movies. 102 declares fin subtitles and comes first, and
        // the rest carry the unverified marker.
        ui.waitFor("all categories", () -> rows().size() == 5);
        assertEquals("Ruotsalainen", rows().get(0));
        assertTrue(rows().get(1), rows().get(1).endsWith("· Raitoja ei tarkistettu"));
        ui.click("Lajittele ja suodata");
        ui.click("Poista kielisuodattimet");
        assertNull(ui.find("Raitoja ei tarkistettu"));
        ui.click("Lajittele ja suodata");
        ui.click("Ääniraidan kieli");
        ui.click("ruotsi");
        assertEquals("Ruotsalainen", rows().get(0));
        // Row 4 is the last of the five rows, so unverified titles sort after the declared match.
        assertTrue(rows().get(4).endsWith("· Raitoja ei tarkistettu"));
    }

    @Test public void trackCheckProbesUnverifiedTitles() throws Exception {
        start();
        browse("Elokuvat", "Ulkomaiset");
        ui.click("Lajittele ja suodata");
        ui.click("Ääniraidan kieli");
        ui.click("ruotsi");
        ui.waitFor("all categories", () -> rows().size() == 5);
        assertTrue(rows().contains("Kuunneltava · Raitoja ei tarkistettu"));
        ui.click("Lajittele ja suodata");
        ui.click("Tarkista kieliraidat");
        // Kuunneltava's audio proves Swedish and Englantilainen's English; clips without a language stay unverified.
        until("probe", 5, () -> ui.find("Tarkistetaan kieliraitoja") == null && !rows().toString().contains("Englantilainen"));
        // Verified matches come first, 102 by its declared swe audio and 103 by its probed audio.
        // 104 is gone, since its audio proved another language. The unverified titles follow.
        assertEquals(List.of("Ruotsalainen", "Kuunneltava", "Testielokuva · Raitoja ei tarkistettu",
                "Pitkä elokuva · Raitoja ei tarkistettu"), rows());
    }

    @Test public void playResumeAndStartOver() throws Exception {
        start();
        browse("Elokuvat", "Kotimaiset");
        row("Pitkä elokuva");
        playing("Pitkä elokuva");
        ui.click("+10 s");
        ui.click("Takaisin");
        int saved = (Integer) stored("video.position.");
        // Skipping 10 s from near the start saves a position in milliseconds. The upper bound of
        // 12 000 allows up to 2 s of play before the skip.
        assertTrue("saved at " + saved, saved >= 10_000 && saved < 12_000);
        press("Jatka");
        // Resuming from about 10 s must land at 10 s or later once the seek shows on the time
        // line.
        assertTrue(resumedSeconds("Pitkä elokuva") >= 10);
        ui.click("Takaisin");
        press("Alusta");
        // Starting over must play from below the 10 s that was saved.
        assertTrue(seconds(playing("Pitkä elokuva")) < 10);
    }

    @Test public void theNextEpisodeFollowsAtTheEnd() throws Exception {
        start();
        browse("Sarjat", "Draama");
        row("Testisarja");
        ui.waitFor("episodes", () -> rows().contains("J1 · Alku"));
        row("J1 · Alku");
        // Lets the clock run until the first episode's clip has played to its end.
        until("the end", 20, () -> ui.find("Katsottu loppuun") != null);
        ui.click("Seuraava");
        // The next episode's title carries its season and episode, K1 J2.
        playing("K1 J2 · Loppu");
    }

    @Test public void continueWatchingAcrossPlaylists() throws Exception {
        start();
        browse("Elokuvat", "Kotimaiset");
        row("Pitkä elokuva");
        playing("Pitkä elokuva");
        ui.click("+10 s");
        ui.click("Takaisin");
        press("Jatka katselua");
        // The continue-watching entry shows a saved time starting with 0:1, that is 10–19 s.
        assertNotNull(ui.find("Elokuvat · 0:1"));
        ui.click("Sulje");
        String first = Ui.settings().getString("active-profile", "");
        // A second playlist logged in as toinen changes the active profile, and it has no
        // unfinished videos of its own.
        addPlaylist("Toinen", "toinen");
        ui.click("Elokuvat");
        press("Jatka katselua");
        assertNotNull(ui.find("Ei keskeneräisiä videoita."));
        ui.click("OK");
        ui.click("Live Kanavat");
        ui.click("☰");
        // The side menu's list reaches the entry saved under the first playlist, Paneeli.
        ui.click("Jatka katselua");
        assertNotNull(ui.find("Paneeli"));
        ui.click("Pitkä elokuva");
        assertTrue(resumedSeconds("Pitkä elokuva") >= 10);
        // Resuming that entry switches back to the first playlist's profile.
        assertEquals(first, Ui.settings().getString("active-profile", ""));
    }

    /** The slip fixed in pickLanguage: a language filter chosen inside a series leaves the series. */
    @Test public void languageFilterLeavesAnOpenSeries() throws Exception {
        start();
        browse("Sarjat", "Draama");
        row("Testisarja");
        ui.waitFor("episodes", () -> rows().contains("J1 · Alku"));
        ui.click("Lajittele ja suodata");
        ui.click("Tekstityksen kieli");
        ui.click("suomi");
        ui.waitFor("titles", () -> rows().equals(List.of("Testisarja · Raitoja ei tarkistettu")));
        // The header falls back to all categories, because the filter leaves the open series.
        assertEquals("Sarjat · Kaikki kategoriat", text("Sarjat · "));
    }

    @Test public void videosNeedAnXtreamSourceAndItsLogin() throws Exception {
        // start() is not used here, so the Xtream source is still locked when Elokuvat is clicked.
        panel();
        ui = Ui.start();
        ui.click("Elokuvat");
        assertNotNull(ui.find("Elokuvat ja sarjat tarvitsevat Xtream-lähteen."));
        ui.click("OK");
        trial();
        // A wrong password for user tv must fail the login.
        ui.addXtream("Väärä", iptv.baseUrl(), "tv", "väärä");
        ui.waitForText("Xtream-kirjautuminen epäonnistui");
        // With the login failed, no active profile is ever stored, so the null default comes back.
        assertNull(Ui.settings().getString("active-profile", null));
    }
}
