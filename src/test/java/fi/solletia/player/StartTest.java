/*
 * Drives MainActivity through Ui to check the home screen and the start-up intro. That covers its
 * picture, wordmark and sound, skipping it by tap or key, the first-run notice, and the two
 * general settings that switch the intro and its sound off. Settings persist in the app's
 * SharedPreferences across restarts within a test. Because Ui.start would otherwise reset the
 * intro and notice keys, startAsLeft reads them first and passes them back in. Every MediaPlayer
 * created is recorded, so tests can count how many times the intro sound was started.
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Filled by the create listener set in introSound. Its size is the number of players created
     * since the test began, so a restart that plays no sound leaves it unchanged.
     */
    private final List<MediaPlayer> sounds = new ArrayList<>();

    /** The intro sound is a raw resource; the host's media player is told its length so that it plays. */
    @Before public void introSound() {
        // Registers the intro resource's data source with the shadow media player. The length is
        // the intro's DURATION_MS, and the second argument is a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://fi.solletia.player/" + R.raw.intro),
                new ShadowMediaPlayer.MediaInfo(IntroArtwork.DURATION_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
    }

    @Test public void homeShowsItsHeaderAndGroups() {
        Ui ui = Ui.start();
        for (String header : new String[] {"Valikko", "Haku", "Live Kanavat", "Elokuvat", "Sarjat", "Ryhmät"})
            assertNotNull(header, ui.find(header));
        // Focus must start on the row holding "Kaikki kanavat", so the parent of that text's view
        // is checked for focus.
        assertTrue(((View) ui.get("Kaikki kanavat").getParent()).hasFocus());
        ui.click("Haku");
        assertNotNull(ui.dialog());
    }

    @Test public void introPlaysWithSoundUntilTappedAndTheNoticeCanBeDismissedForGood() {
        // With nothing stored yet, startAsLeft keeps the intro enabled and the notice undismissed,
        // so the intro shows.
        Ui ui = startAsLeft();
        IntroArtwork intro = intro(ui);
        assertNotNull(intro);
        assertNotNull(((ImageView) intro.getChildAt(0)).getDrawable());
        assertEquals("SolleTia", String.valueOf(intro.getChildAt(1).getContentDescription()));
        // Exactly one player has been created, and it is playing.
        assertEquals(1, sounds.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, state(sounds.get(0)));

        intro.performClick();
        ui.idle();
        assertNull(intro(ui));
        // Tapping removes the intro and takes its player to END, meaning it was released and not
        // merely paused.
        assertEquals(ShadowMediaPlayer.State.END, state(sounds.get(0)));
        assertNotNull(ui.find("Tervetuloa SolleTia:hen"));
        ui.click("Älä näytä uudelleen");
        assertNull(ui.dialog());

        // The dismissed notice is carried into the restart by startAsLeft. After the intro's full
        // duration there is then neither an intro nor the notice.
        ui = restart(ui);
        ui.advance(IntroArtwork.DURATION_MS);
        assertNull(intro(ui));
        assertNull(ui.find("Tervetuloa SolleTia:hen"));
    }

    @Test public void aKeySkipsTheIntroAndGeneralSettingsTurnItAndItsSoundOff() {
        Ui ui = startAsLeft();
        ui.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(intro(ui));
        ui.click("Jatka");

        // Only the sound is switched off here. After the restart the intro still shows, but the
        // count stays at 1 because no new player was created.
        introSetting(ui, "Toista intron ääni");
        assertFalse(Ui.settings().getBoolean("intro-sound", true));
        ui = restart(ui);
        assertNotNull(intro(ui));
        assertEquals(1, sounds.size());
        ui.advance(IntroArtwork.DURATION_MS);
        assertNull(intro(ui));
        ui.click("Jatka");

        // notice-dismissed is never set in this test. With the intro off, the restart goes
        // straight to the notice and again creates no player.
        introSetting(ui, "Näytä käynnistysintro");
        ui = restart(ui);
        assertNull(intro(ui));
        assertEquals(1, sounds.size());
        assertNotNull(ui.find("Tervetuloa SolleTia:hen"));
    }

    /** Yleiset → Käynnistysintro, where one switch is flipped and the dialogs closed. */
    private static void introSetting(Ui ui, String item) {
        // Opens Valikko → Asetukset → Yleiset → Käynnistysintro and flips the switch. It then
        // backs out with Sulje, Takaisin and Sulje in that order, after which no AlertDialog may
        // remain.
        ui.click("Valikko");
        ui.click("Asetukset");
        ui.click("Yleiset");
        ui.click("Käynnistysintro");
        ui.click(item);
        ui.click("Sulje");
        ui.click("Takaisin");
        ui.click("Sulje");
        assertNull(ui.dialog());
    }

    /** Starts the app with the intro and notice settings as the user left them (none at first). */
    private static Ui startAsLeft() {
        // The defaults match a first start: intro on, notice not dismissed. The keys must be read
        // before Ui.start, because start rewrites both.
        boolean intro = Ui.settings().getBoolean("intro-enabled", true);
        boolean notice = Ui.settings().getBoolean("notice-dismissed", false);
        return Ui.start(editor -> editor.putBoolean("intro-enabled", intro).putBoolean("notice-dismissed", notice));
    }

    private static Ui restart(Ui ui) {
        // The old activity goes through pause, stop and destroy before a new one is built, so two
        // MainActivity instances never run at once.
        ui.controller.pause().stop().destroy();
        return startAsLeft();
    }

    private static ShadowMediaPlayer.State state(MediaPlayer player) {
        return ((ShadowMediaPlayer) Shadow.extract(player)).getState();
    }

    private static IntroArtwork intro(Ui ui) {
        // Only the direct children of the content view's first child are searched. null therefore
        // means no IntroArtwork is attached at that level.
        ViewGroup root = (ViewGroup) ((ViewGroup) ui.activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof IntroArtwork) return (IntroArtwork) root.getChildAt(i);
        return null;
    }
}
