/*
 * Drives the in-app browser dialog end to end through the shared Ui helper under Robolectric.
 * openBrowser takes the trial from the locked entry and opens the dialog. go types into the first
 * text field and presses the arrow, and back sends Back straight to the browser window. The tests
 * check the URL the WebView was told to load, the bookmarks string kept in settings under
 * "browser-bookmarks", Back handling, and that closing destroys the WebView and clears cookies. Ui
 * is only created in openBrowser, so every other helper needs that call first.
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The browser (drawer → Selain, premium through the 7-day trial). */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Assigned in openBrowser; reopen, go and back all use it and fail with a NullPointerException
     * if called before it.
     */
    private Ui ui;

    /** Starts the app, takes the trial from the locked Selain entry and opens the browser. */
    private Dialog openBrowser() {
        ui = Ui.start();
        ui.trial("Valikko", "Selain");
        return reopen();
    }

    /**
     * Opens the browser again through the drawer, then asserts that the newest dialog is a showing
     * BrowserDialog. It is used both right after the trial is granted and after the browser was
     * closed.
     */
    private Dialog reopen() {
        ui.click("Valikko");
        ui.click("Selain");
        Dialog browser = ShadowDialog.getLatestDialog();
        assertTrue(browser instanceof BrowserDialog && browser.isShowing());
        return browser;
    }

    /**
     * Returns null while the dialog has no WebView yet, which the refusal test relies on.
     */
    private static WebView web(Dialog browser) {
        return find(browser.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first WebView met, checking each child subtree fully
     * before the next sibling.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The typed text goes into the first text field on screen; the result is read afterwards from
     * the WebView's last loaded URL or from a toast.
     */
    private void go(String typed) {
        ui.type(0, typed);
        ui.click("→");
    }

    /** Back to the browser window itself (Ui.key would send it to the newest dialog, here a closed one). */
    private void back(Dialog browser) {
        // Both the down and the up events are sent, and idle then runs whatever the dialog posted
        // in response.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ui.idle();
    }

    /**
     * The raw stored string, so the tests can only check whether a title or address occurs in it,
     * not its structure.
     */
    private static String bookmarks() {
        return Ui.settings().getString("browser-bookmarks", "");
    }

    /**
     * Each of the four default bookmarks must be both shown and already written to settings before
     * anything is saved by hand.
     */
    @Test public void browsesSavesAndDeletesABookmarkGoesBackAndWipesOnClose() {
        Dialog browser = openBrowser();
        for (String title : new String[]{"BBC News", "IMDb", "Yle Uutiset", "Wikipedia"}) {
            assertNotNull(ui.find(title));
            assertTrue(bookmarks().contains(title));
        }
        ui.click("Wikipedia");
        WebView web = web(browser);
        ShadowWebView page = shadowOf(web);
        assertEquals("https://www.wikipedia.org/", page.getLastLoadedUrl());
        // From here on the stand-in WebView reports each page as started and finished.
        page.performSuccessfulPageLoadClientCallbacks();
        go("example.org");
        assertEquals("https://example.org", page.getLastLoadedUrl());
        // The hollow star saves the current page; once saved it shows as a filled star and the
        // address appears in the stored bookmarks.
        ui.click("☆");
        assertNotNull(ui.find("★"));
        assertTrue(bookmarks().contains("example.org"));
        // Text with a space is treated as a search, not an address: "kissa videot" becomes a
        // DuckDuckGo query with the space encoded as %20.
        go("kissa videot");
        assertEquals("https://duckduckgo.com/?q=kissa%20videot", page.getLastLoadedUrl());
        // The stand-in engine keeps no history of its own: it is told the pages visited.
        page.pushEntryToHistory("https://example.org");
        page.pushEntryToHistory(page.getLastLoadedUrl());

        // One Back goes back a page (after the double-Back window), two close the browser.
        back(browser);
        // goBack is not called while a second Back could still close the browser; advancing the
        // clock by 700 ms ends that wait, so exactly one goBack follows.
        assertEquals(0, page.getGoBackInvocations());
        ui.advance(700);
        assertEquals(1, page.getGoBackInvocations());
        assertEquals("https://example.org", web.getUrl());

        // Koti returns to the bookmark list, where a long press asks for deletion with the
        // bookmark's address as the dialog message.
        ui.click("Koti");
        ui.longClick("https://example.org");
        AlertDialog delete = ui.dialog();
        assertEquals("https://example.org", String.valueOf(shadowOf(delete).getMessage()));
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ui.idle();
        assertFalse(bookmarks().contains("example.org"));
        assertNull(ui.find("https://example.org"));

        // The cookie is set just before closing, so the last assertion shows that closing clears
        // stored cookies.
        CookieManager.getInstance().setCookie("https://example.org", "seen=1");
        back(browser);
        back(browser);
        assertFalse(browser.isShowing());
        assertTrue(page.wasDestroyCalled());
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
    }

    /**
     * Both a file address and an https address carrying a user name and password get the same
     * refusal toast.
     */
    @Test public void otherSchemesAreRefusedAndDeletedDefaultsStayDeleted() {
        Dialog browser = openBrowser();
        for (String address : new String[]{"file:///etc/passwd", "https://user:pw@example.org/"}) {
            ShadowToast.reset();
            go(address);
            assertEquals("Osoitetta ei voi avata.", ShadowToast.getTextOfLatestToast());
        }
        // Neither refused address created a WebView.
        assertNull(web(browser));
        // Deleting a default bookmark must outlast closing and reopening, while the other defaults
        // stay.
        ui.longClick("IMDb");
        ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ui.idle();
        back(browser);
        back(browser);
        assertFalse(browser.isShowing());
        reopen();
        assertNull(ui.find("IMDb"));
        assertNotNull(ui.find("BBC News"));
    }
}
