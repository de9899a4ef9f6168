/*
 * Checks the place, temperature and clock in the header, and the idle saver, set from the
 * Asetukset pages. A weather service that answers -3.4 for Oulu is started before each test and
 * stopped after it, and one test restarts it with a second place. The helpers open settings rows
 * from the drawer, step back with Back, type a place in the Sää ja kello dialog, and find the
 * header label or any IdleSaver in the window's views. Header and saver texts are matched against
 * patterns built on TIME.
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import standin.WeatherService;

/** The header's clock and weather (from the FMI stand-in) and the idle saver. */
@RunWith(RobolectricTestRunner.class)
public class SaverWeatherTest {
    /**
     * Matches the clock as two digits, a colon and two more digits, such as 09:05.
     */
    private static final String TIME = "\\d\\d:\\d\\d";
    private Ui ui;

    @Before public void weather() throws Exception {
        WeatherService.start(Map.of("Oulu", -3.4));
    }

    @After public void stop() {
        WeatherService.stop();
    }

    private void open(String... rows) {
        ui.click("Valikko");
        ui.click("Asetukset");
        for (String row : rows) ui.click(row);
    }

    private void back(int times) {
        for (int i = 0; i < times; i++) ui.key(KeyEvent.KEYCODE_BACK);
    }

    /** Yleiset → Sää ja kello: types the place and saves, leaving the Yleiset page open. */
    private void place(String name) {
        ui.click("Sää ja kello");
        ui.type(0, name);
        ui.click("Tallenna");
    }

    private String header() {
        // Reads the label Ui.find reaches by a colon, which the time in the header carries.
        return String.valueOf(((TextView) Ui.find(ui.activity.getWindow().getDecorView(), ":")).getText());
    }

    private IdleSaver saver() {
        return find(ui.activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search for the first IdleSaver; null means no saver is showing.
     */
    private static IdleSaver find(View view) {
        if (view instanceof IdleSaver) return (IdleSaver) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            IdleSaver found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void headerShowsClockAndTheChosenPlacesTemperature() {
        ui = Ui.start();
        assertTrue(header().matches(TIME));
        open("Yleiset");
        place("Oulu");
        assertEquals("Oulu", Ui.settings().getString("weather-place", ""));
        // -3.4 is shown rounded as -3 °C.
        ui.waitForText("-3 °C");
        assertTrue(header(), header().matches("Oulu · -3 °C · " + TIME));
        // With "Näytä sää" off only the clock stays.
        ui.click("Sää ja kello");
        ui.click("Näytä sää");
        ui.click("Tallenna");
        assertTrue(header().matches(TIME));
    }

    @Test public void unknownPlaceGetsNoTemperatureAndIsAskedAgainInFiveMinutes() throws Exception {
        ui = Ui.start();
        open("Yleiset", "Sää ja kello");
        ui.type(0, "Atlantis");
        // Saves through the dialog's positive button rather than by clicking its label.
        ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The main thread is left alone until the lookup's answer is posted to it.
        for (int i = 0; i < 400 && ShadowLooper.shadowMainLooper().isIdle(); i++) Ui.sleep(25);
        ui.idle();
        assertTrue(header(), header().matches("Atlantis · " + TIME));
        // The service now knows Atlantis, yet the app does not ask again before five minutes: at 4
        // min the header still has no temperature, and at 5 min 1 s (4 min + 61 s) it shows 7 °C.
        WeatherService.start(Map.of("Oulu", -3.4, "Atlantis", 7.0));
        ui.advance(4 * 60_000);
        ui.idle();
        assertTrue(header(), header().matches("Atlantis · " + TIME));
        ui.advance(61_000);
        ui.waitForText("Atlantis · 7 °C · ");
    }

    @Test public void idleSaverShowsEachStyleAfterTheDelayAndAKeyOrTouchEndsIt() {
        ui = Ui.start();
        open("Yleiset");
        place("Oulu");
        ui.waitForText("-3 °C");
        // Closes Yleiset and Asetukset, so each pass of the loop opens Asetukset afresh.
        back(2);
        String[] styles = {"Neon ja sää", "Hillitty kello", "Tähtitaivas", "Pimeä näyttö"};
        for (int style = 0; style < styles.length; style++) {
            open("Ulkoasu", "Näytönsäästäjä");
            if (style == 0) {
                // The one-minute delay is set on the first pass only and kept for the later ones.
                ui.click("Käynnistysviive");
                ui.click("1 min");
            }
            ui.click("Tyyli");
            ui.click(styles[style]);
            back(3);
            // With the sheets closed the window manager gives the app's window focus back;
            // Robolectric leaves that step to the test.
            ui.controller.windowFocusChanged(true);
            // 58 s idle is under the minute and shows nothing; 3 s more (61 s in all) brings the
            // saver up.
            ui.advance(58_000);
            assertNull(saver());
            ui.advance(3_000);
            IdleSaver saver = saver();
            assertNotNull(styles[style], saver);
            CharSequence shown = saver.getContentDescription();
            // Neon ja sää describes the time, the place and the temperature, the two clock styles
            // only the time, and Pimeä näyttö nothing.
            if (style == 0) assertTrue(String.valueOf(shown), String.valueOf(shown).matches(TIME + " · Oulu · -3 °C"));
            else if (style < 3) assertTrue(String.valueOf(shown).matches(TIME));
            else assertNull(shown);
            // Even passes end the saver with a key, odd ones with a touch at (50, 50), so both
            // ways are covered.
            if (style % 2 == 0) {
                ui.key(KeyEvent.KEYCODE_DPAD_CENTER);
            } else {
                ui.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
                ui.idle();
            }
            assertNull(saver());
        }
        // The last style chosen has index 3, and the stored delay is 1, against the fallback of 5
        // read here.
        assertEquals(3, Ui.settings().getInt("idle-saver-style", 0));
        assertEquals(1, Ui.settings().getInt("idle-saver-minutes", 5));
    }
}
