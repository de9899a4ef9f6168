package fi.solletia.player;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void homeShowsItsHeaderAndGroups() {
        Ui ui = Ui.start();
        assertNotNull(ui.find("Live Kanavat"));
        ui.click("Haku");
        assertNotNull(ui.dialog());
    }
}
