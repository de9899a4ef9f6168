/*
 * Drives the settings pages and checks both the values they store and what the screen shows
 * afterwards: language, track languages, parental PIN, intro, font size, neon glow, themes and
 * colours, hidden main-menu sections, hidden channel groups, and the Premium page. Many choices
 * rebuild the open sheets and the home view. pickAndExpectRebuild checks this by comparing the
 * showing dialogs and the home view before and after a click. Locked rows are opened through the
 * seven-day trial by trialThrough. The helpers walk the view tree with a predicate to reach the
 * home view, its clock and labels, and a dialog's text fields. Only the channel-group test starts
 * an IPTV provider, and stop() ends it when one was started.
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.IptvProvider;

/** The settings pages (Asetukset), driven from the drawer as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Ui ui;
    /**
     * Started only by channelGroupsCanBeHiddenAndRestored; stop() skips it while it is null.
     */
    private IptvProvider provider;

    @After public void stop() {
        if (provider != null) provider.stop();
    }

    /** Drawer → Asetukset, then the given rows. */
    private void open(String... rows) {
        ui.click("Valikko");
        ui.click("Asetukset");
        for (String row : rows) ui.click(row);
    }

    /** Clicks a 🔒 row, takes the 7-day trial from the premium offer and clicks the row again. */
    private void trialThrough(String lockedRow) {
        ui.click(lockedRow);
        assertEquals("SolleTia Premium", title(ui.dialog()));
        ui.click("Kokeile 7 päivää ilmaiseksi");
        ui.click(lockedRow);
    }

    private static String title(Dialog dialog) {
        // The title Robolectric recorded for the dialog.
        return String.valueOf(Shadows.shadowOf(dialog).getTitle());
    }

    private static List<Dialog> shown() {
        List<Dialog> dialogs = new ArrayList<>();
        // Robolectric's record also keeps dialogs that were shown once and then closed, so only
        // those still showing are kept, in the record's order.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) dialogs.add(dialog);
        return dialogs;
    }

    private static List<String> sheets() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : shown()) titles.add(title(dialog));
        return titles;
    }

    private View home() {
        // The first child of the first view under the activity's content frame; its background and
        // labels are what the tests check as the home.
        return ((ViewGroup) ((ViewGroup) ui.activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** The header's clock (a label made by the app's label()). */
    private TextView clock() {
        return (TextView) find(home(), view -> view instanceof TextView && ((TextView) view).getText().toString().matches(".*\\d\\d:\\d\\d"));
    }

    /**
     * Depth-first search that returns the first view the predicate accepts, or null.
     */
    private static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    private static EditText field(Dialog dialog, int index) {
        List<View> fields = new ArrayList<>();
        // The predicate collects every EditText but always answers false, since add returns true,
        // so the search walks the whole tree and the fields are listed in tree order.
        find(dialog.getWindow().getDecorView(), view -> view instanceof EditText && !fields.add(view));
        return (EditText) fields.get(index);
    }

    /** Picks {@code choice} in the open choice sheet and checks that the sheets and the home were built anew. */
    private void pickAndExpectRebuild(String choice) {
        List<Dialog> before = shown();
        View oldHome = home();
        ui.click(choice);
        // Every sheet that was showing must be dismissed and the same number showing again, and
        // the home view must be a new instance.
        for (Dialog dialog : before) assertFalse(dialog.isShowing());
        assertEquals(before.size(), shown().size());
        assertNotSame(oldHome, home());
    }

    private static int color(Drawable drawable) {
        // Gives 0 for any drawable other than a solid colour, so the colour assertions also fail
        // on any other kind of background.
        return drawable instanceof ColorDrawable ? ((ColorDrawable) drawable).getColor() : 0;
    }

    @Test public void languageChangesTheWholeInterface() {
        ui = Ui.start();
        open("Yleiset", "Kieli");
        // Each row holds the language's own name, which is clicked in the open sheet, then the
        // home label and the three sheet titles expected after the rebuild.
        String[][] expected = {
                {"English", "Live Channels", "Settings", "General", "Language"},
                {"Русский", "Телеканалы", "Настройки", "Общие", "Язык"},
                {"Svenska", "TV-kanaler", "Inställningar", "Allmänt", "Språk"},
                {"Deutsch", "Live-TV", "Einstellungen", "Allgemein", "Sprache"},
                {"Suomi", "Live Kanavat", "Asetukset", "Yleiset", "Kieli"}};
        // Ends on fi, so the last pass brings back the Finnish interface.
        String[] codes = {"en", "ru", "sv", "de", "fi"};
        for (int i = 0; i < codes.length; i++) {
            pickAndExpectRebuild(expected[i][0]);
            assertEquals(codes[i], Ui.settings().getString("language", ""));
            assertEquals(List.of(expected[i][2], expected[i][3], expected[i][4]), sheets());
            assertNotNull(Ui.find(home(), expected[i][1]));
        }
    }

    @Test public void generalPageSetsTrackLanguagesParentalPinAndIntro() {
        ui = Ui.start();
        open("Yleiset", "Oletusääniraita", "ruotsi");
        // ruotsi is stored as the code sv, and subtitles off as off.
        assertEquals("sv", Ui.settings().getString("preferred-audio-language", ""));
        ui.click("Oletustekstitys");
        ui.click("Pois käytöstä");
        assertEquals("off", Ui.settings().getString("preferred-subtitle-language", ""));

        ui.click("Lapsilukko");
        AlertDialog pin = ui.dialog();
        ui.type(0, "2468");
        ui.type(1, "2469");
        // Mismatched PINs keep the dialog open, put the error on the second field and save
        // nothing.
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ui.idle();
        assertTrue(pin.isShowing());
        assertEquals("PIN-koodit eivät täsmää.", String.valueOf(field(pin, 1).getError()));
        assertFalse(Ui.settings().contains("parental-pin"));
        ui.type(1, "2468");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ui.idle();
        assertFalse(pin.isShowing());
        assertEquals("PIN-koodi tallennettu.", ShadowToast.getTextOfLatestToast());
        // The saved value does not hold the PIN as typed.
        assertFalse(Ui.settings().getString("parental-pin", "").contains("2468"));
        // Now the lock asks for the PIN first, and a wrong one is refused.
        ui.click("Lapsilukko");
        AlertDialog ask = ui.dialog();
        ui.type(0, "1111");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ui.idle();
        assertTrue(ask.isShowing());
        assertEquals("Väärä PIN-koodi.", String.valueOf(field(ask, 0).getError()));
        // Cancels the asking dialog so the rows below can be clicked.
        ask.cancel();
        ui.idle();

        ui.click("Käynnistysintro");
        ui.click("Näytä käynnistysintro");
        assertTrue(Ui.settings().getBoolean("intro-enabled", false));
    }

    @Test public void fontSizeIsSavedAndApplied() {
        ui = Ui.start();
        // The clock's text size at the default font size, index 1.
        float normal = clock().getTextSize();
        open("Ulkoasu", "Fonttikoko");
        pickAndExpectRebuild("Suuri");
        assertEquals(2, Ui.settings().getInt("font-size", 1));
        // The rebuild brings back the same stack of sheets, with Suuri (index 2) checked.
        assertEquals(List.of("Asetukset", "Ulkoasu", "Fonttikoko"), sheets());
        assertEquals(2, ui.dialog().getListView().getCheckedItemPosition());
        // Suuri scales the text by 1.16 within half a pixel: a 20 px clock becomes 23.2 px, and
        // Pieni then gives 0.86 of it, 17.2 px.
        assertEquals(normal * 1.16f, clock().getTextSize(), 0.5f);
        pickAndExpectRebuild("Pieni");
        assertEquals(normal * 0.86f, clock().getTextSize(), 0.5f);
    }

    @Test public void appearanceChangesRebuildSheetsAndHome() {
        ui = Ui.start();
        // By default the home background is not a plain colour.
        assertFalse(home().getBackground() instanceof ColorDrawable);
        open("Ulkoasu", "Neonhehku");
        pickAndExpectRebuild("Pois käytöstä");
        assertFalse(Ui.settings().getBoolean("home-neon-glow", true));
        // Without the glow, the home gets the solid colour 0xFF0B0E19.
        assertEquals(0xFF0B0E19, color(home().getBackground()));
        ui.key(android.view.KeyEvent.KEYCODE_BACK);

        // The theme row is locked, so the trial is taken first; Taustaväri and Tekstin väri are
        // then clicked without a lock.
        trialThrough("Valitse teema");
        pickAndExpectRebuild("Vaalea");
        assertEquals("LIGHT", Ui.settings().getString("theme", ""));
        assertEquals(0xFFF2F5F6, color(home().getBackground()));
        ui.key(android.view.KeyEvent.KEYCODE_BACK);
        ui.click("Taustaväri");
        pickAndExpectRebuild("Musta");
        assertEquals(0xFF000000, Ui.settings().getInt("background-color", 0));
        assertEquals(0xFF000000, color(home().getBackground()));
        ui.key(android.view.KeyEvent.KEYCODE_BACK);
        ui.click("Tekstin väri");
        pickAndExpectRebuild("Minttu");
        // The text colour is stored and applied to home labels such as Ryhmät.
        assertEquals(0xFF73F7CA, Ui.settings().getInt("text-color", 0));
        assertEquals(0xFF73F7CA, ((TextView) Ui.find(home(), "Ryhmät")).getCurrentTextColor());
    }

    @Test public void unreadableTextColourIsDroppedAndANewThemeClearsColours() {
        ui = Ui.start();
        open("Ulkoasu");
        trialThrough("Taustaväri");
        // White text on a white background is unreadable: the text colour is dropped with a toast,
        // and the label falls back to black.
        ui.click("Valkoinen");
        ui.key(android.view.KeyEvent.KEYCODE_BACK);
        ui.click("Tekstin väri");
        ui.click("Valkoinen");
        assertEquals("Tekstin väri vaihdettiin luettavaksi.", ShadowToast.getTextOfLatestToast());
        assertFalse(Ui.settings().contains("text-color"));
        assertEquals(0xFF000000, ((TextView) Ui.find(home(), "Ryhmät")).getCurrentTextColor());
        ui.key(android.view.KeyEvent.KEYCODE_BACK);
        // Picking a theme clears the stored background colour, so the home loses its solid colour.
        ui.click("Valitse teema");
        ui.click("Tumma");
        assertFalse(Ui.settings().contains("background-color"));
        assertFalse(home().getBackground() instanceof ColorDrawable);
    }

    @Test public void retroThemeLabelsAreMonospace() {
        ui = Ui.start();
        // Labels start out without monospace; the 8-bittinen theme, stored as RETRO, switches the
        // clock to it.
        assertNotSame(Typeface.MONOSPACE, clock().getTypeface());
        open("Ulkoasu");
        trialThrough("Valitse teema");
        ui.click("8-bittinen");
        assertEquals("RETRO", Ui.settings().getString("theme", ""));
        assertSame(Typeface.MONOSPACE, clock().getTypeface());
    }

    @Test public void pixelThemeHomeHasPixelGround() {
        ui = Ui.start();
        open("Ulkoasu");
        trialThrough("Valitse teema");
        ui.click("Palikkamaailma");
        assertEquals("PIXEL", Ui.settings().getString("theme", ""));
        assertTrue(home().getBackground() instanceof PixelGround);
    }

    @Test public void expiredTrialKeepsTheDarkLookAndIsNotOfferedAgain() {
        // An expiry 1 ms after the epoch is long past, so the stored RETRO theme is not applied:
        // no monospace and no solid background.
        ui = Ui.start(editor -> editor.putString("theme", "RETRO").putLong("premium-trial-expiry", 1));
        assertNotSame(Typeface.MONOSPACE, clock().getTypeface());
        assertFalse(home().getBackground() instanceof ColorDrawable);
        open("Ulkoasu", "Valitse teema");
        // The theme row stays locked, and the offer has no second trial.
        assertEquals("SolleTia Premium", title(ui.dialog()));
        assertNotNull(ui.find("Syötä aktivointikoodi"));
        assertNull(ui.find("Kokeile 7 päivää ilmaiseksi"));
    }

    @Test public void mainMenuHidesChosenSections() {
        ui = Ui.start();
        open("Päävalikko", "Näkyvät osiot");
        ui.click("Elokuvat");
        ui.click("Selain");
        ui.click("Tallenna");
        // Elokuvat and Selain are stored as movies and browser; the hidden section leaves the home
        // while Sarjat stays.
        assertEquals(Set.of("movies", "browser"), Ui.settings().getStringSet("hidden-home-sections", Set.of()));
        assertNull(Ui.find(home(), "Elokuvat"));
        assertNotNull(Ui.find(home(), "Sarjat"));
        // Toggles left with Peruuta are not saved.
        ui.click("Näkyvät osiot");
        ui.click("Sarjat");
        ui.click("Peruuta");
        assertNotNull(Ui.find(home(), "Sarjat"));
        // Two Backs close the sheets; the drawer still lists Soittolistat but no longer the hidden
        // Selain.
        ui.key(android.view.KeyEvent.KEYCODE_BACK);
        ui.key(android.view.KeyEvent.KEYCODE_BACK);
        ui.click("Valikko");
        assertNotNull(ui.find("Soittolistat"));
        assertNull(ui.find("Selain"));
    }

    @Test public void channelGroupsCanBeHiddenAndRestored() throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("list.m3u"), "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"Uutiset\",Uutiskanava\nhttp://127.0.0.1:9/1.ts\n"
                + "#EXTINF:-1 group-title=\"Urheilu\",Urheilukanava\nhttp://127.0.0.1:9/2.ts\n"
                + "#EXTINF:-1 group-title=\"Musiikki\",Musiikkikanava\nhttp://127.0.0.1:9/3.ts\n");
        provider = IptvProvider.start(folder.getRoot().toPath(), 0);
        ui = Ui.start();
        ui.addM3u("Testi", provider.baseUrl() + "/list.m3u", "Urheilu");

        open("Kanavat ja ohjelmaopas");
        trialThrough("Näkyvät kanavaryhmät");
        ui.click("Urheilu");
        ui.click("Tallenna");
        assertNull(ui.find("Urheilu"));
        assertNotNull(ui.find("Musiikki"));
        String hiddenKey = null;
        // The hidden-group key is found by its hidden. prefix, and the last such key in the map is
        // used.
        for (String key : Ui.settings().getAll().keySet()) if (key.startsWith("hidden.")) hiddenKey = key;
        assertEquals(Set.of("Urheilu"), Ui.settings().getStringSet(hiddenKey, Set.of()));

        ui.click("Piilotetut kanavaryhmät");
        ui.click("Urheilu");
        ui.click("Palauta valitut");
        // The fallback {x} is not empty, so this passes only if the key is stored as an empty set.
        assertTrue(Ui.settings().getStringSet(hiddenKey, Set.of("x")).isEmpty());
        assertNotNull(ui.find("Urheilu"));
    }

    @Test public void premiumPageOffersTheTrialOnce() {
        ui = Ui.start();
        open("Premium");
        trialThrough("Xtream-tilaus");
        // The trial opens Xtream-tilaus, which then asks for an Xtream source to be added first.
        assertEquals("Lisää ensin Xtream-lähde.", String.valueOf(Shadows.shadowOf(ui.dialog()).getMessage()));
        ui.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(Ui.settings().contains("premium-trial-expiry"));
        ui.click("Avaa SolleTia Premium");
        // After the trial the Premium row shows 168 h left, and the trial is not offered again.
        assertNotNull(ui.find("SolleTia Premium · 168 h jäljellä"));
        assertNull(ui.find("Kokeile 7 päivää ilmaiseksi"));
    }
}
