/*
 * Two single-screen Robolectric checks. The first draws the intro's wordmark into a bitmap and
 * measures where its ink falls. The second starts the app in English through Ui, then opens the
 * premium offer from the menu and looks for its text.
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
    /** The wordmark draws all of "SOLLETIA", centred: its ink spans most of the row, with even margins. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void introWordmarkIsWholeAndCentred() {
        // IntroArtwork is built on the application context rather than inside an activity, so the
        // test must measure and lay it out at 1920x1080 itself before any child has a size.
        IntroArtwork intro = new IntroArtwork(RuntimeEnvironment.getApplication());
        intro.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        intro.layout(0, 0, 1920, 1080);
        intro.reveal();
        // The test treats child 1 as the wordmark. Its alpha is forced to 1 so that any fade left
        // after reveal() cannot leave the drawn pixels transparent.
        View wordmark = intro.getChildAt(1);
        wordmark.setAlpha(1f);
        Bitmap bitmap = Bitmap.createBitmap(wordmark.getWidth(), wordmark.getHeight(), Bitmap.Config.ARGB_8888);
        wordmark.draw(new Canvas(bitmap));
        // Each column is scanned top to bottom, stopping at its first inked pixel. left keeps the
        // first inked column and right the last one; both stay -1 if nothing is drawn.
        int left = -1, right = -1;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    if (left < 0) left = x;
                    right = x;
                    break;
                }
            }
        }
        int width = bitmap.getWidth();
        // Ink must cover more than 60% of the width. A 1000-pixel wordmark inked over columns
        // 150..849 gives 699 > 600.
        assertTrue("ink spans " + left + ".." + right + " of " + width, right - left > width * .6);
        // The left margin must equal the right margin (width - 1 - right) within 3% of the width.
        // In the same example, 150 and 1000-1-849 = 150 pass.
        assertEquals(left, width - 1 - right, width * .03);
    }

    /** The premium offer's text meets its translation key, so it shows in English. */
    @Test public void premiumOfferIsTranslated() {
        // Ui.start applies the callback after its own Finnish default, so this putString switches
        // the language to English.
        Ui ui = Ui.start(editor -> editor.putString("language", "en"));
        ui.click("☰");
        ui.click("PC streaming");
        assertNotNull(ui.find("To buy Premium, email premium@player.example"));
    }
}
