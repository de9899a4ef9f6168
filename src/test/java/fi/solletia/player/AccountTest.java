/*
 * Drives the app's account features through Robolectric against an AccountService served by
 * HttpsFront: QR pairing, status checks, viewer profiles, avatar upload, synced settings and the
 * playback lease. Each test starts the app with Ui, signs in through pair(), and often grants
 * premium and waits for an account check with refresh() before working the screens. A second
 * device is simulated by the session token in other, which calls the service's API directly
 * through api() and other(). Phone actions are plain HTTP requests to the service's pages, made
 * with links decoded from the on-screen QR codes by scan().
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.AccountService;
import standin.HttpsFront;
import standin.IptvProvider;

/** The SolleTia account through the app's screens, against the account service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * SERVICE is the base that every link decoded from a QR code is expected to start with, and
     * the prefix that api() adds to paths.
     */
    private static final String EMAIL = "anna@player.example", SERVICE = "https://" + AccountService.HOST;
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountService service;
    /** The session token of the account's other device (a second TV), which created the account. */
    private String other;
    /**
     * ui is reassigned whenever a test restarts the activity, so helpers always act on the latest
     * instance.
     */
    private Ui ui;
    /**
     * Null unless the test called startWithChannels; stop() checks for that.
     */
    private IptvProvider provider;
    @Rule public final TemporaryFolder temp = new TemporaryFolder();

    @Before public void serve() throws Exception {
        // A fixed Android ID is set before any activity starts, so the app reads the same value in
        // every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0f7e1e5a11ce");
        service = AccountService.start();
        // Each test starts with an existing account that another device created, so the TV only
        // ever signs in and never creates one.
        other = createAccountOnOtherDevice();
    }

    @After public void stop() {
        // Unregistering the host stops the service answering, so the next test's serve() starts
        // from a fresh AccountService.
        HttpsFront.remove(AccountService.HOST);
        if (provider != null) provider.stop();
    }

    @Test public void pairingSignsTheTvIn() throws Exception {
        ui = Ui.start();
        pair();
        assertEquals("SolleTia-tili yhdistetty.", ShadowToast.getTextOfLatestToast());
        openAccount();
        assertNotNull(ui.find(EMAIL));
        // The account page is expected to show this TV's device code in its formatted form.
        assertNotNull(ui.find(PremiumLicense.formatDevice(PremiumLicense.deviceCode(app))));
    }

    @Test public void statusRefreshBringsTheAccountsPremium() throws Exception {
        ui = Ui.start();
        pair();
        grant(PremiumLicense.deviceCode(app));
        // grant sets the expiry a minute short of a day, about 23 h 59 min ahead, and the page is
        // expected to show it as 24 h.
        refresh(() -> accountShows("SolleTia Premium · 24 h jäljellä"));
    }

    @Test public void accountStatusRules() throws Exception {
        ui = Ui.start();
        pair();
        // Profiles need the account's premium.
        ui.click("Valikko");
        ui.click("Katseluprofiilit");
        assertNotNull(ui.find("Katseluprofiilit vaativat tilille aktivoidun Premiumin."));
        ui.click("OK");
        // Premium that the account bought on another device is not this TV's.
        grant("0A0B0C0D0E0F");
        refresh(() -> accountShows("Premium on yhdistetty toiseen laitteeseen."));
        // A session that the service has ended signs the TV out at the next check.
        String token = Ui.settings().getString("account-token", "");
        // Ending the TV's own session straight through the API lets the app's next check find the
        // token no longer valid.
        assertEquals("ok", api("/api/signout", token, new JSONObject()).getString("state"));
        refresh(() -> !Ui.settings().contains("account-token"));
        assertEquals("Kirjaudu SolleTia-tilille uudelleen.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void signingOutEndsTheSession() throws Exception {
        ui = Ui.start();
        pair();
        String token = Ui.settings().getString("account-token", "");
        openAccount();
        ui.click("Kirjaudu ulos");
        assertFalse(Ui.settings().contains("account-token"));
        // The local token is gone at once, but the service's status is polled until it reports the
        // session expired; silently turns failed calls into null so polling continues.
        ui.waitFor("the service's session to end",
                () -> "expired".equals(silently(() -> api("/api/status", token, new JSONObject()).getString("state"))));
        openAccount();
        assertNotNull(ui.find("Luo tili"));
        assertNull(ui.find(EMAIL));
    }

    @Test public void viewerProfilesAreCreatedRenamedDeletedAndChosen() throws Exception {
        ui = Ui.start();
        pair();
        grant(PremiumLicense.deviceCode(app));
        refresh(() -> accountShows("SolleTia Premium"));
        // Each profile gets the same avatar, and createProfile waits until that profile has become
        // the viewer.
        for (String name : new String[] {"Eeva", "Olli", "Vieras"}) createProfile(name, "Kettu");
        editProfile("Olli", "Nimeä uudelleen");
        ui.type(0, "Otto");
        ui.click("Tallenna");
        ui.waitForText("Otto");
        ui.click("Vieras");
        ui.click("Poista katseluprofiili");
        press(DialogInterface.BUTTON_POSITIVE);
        ui.waitFor("Vieras deleted", () -> ui.find("Otto") != null && ui.find("Vieras") == null);
        // The other device reads the list from the service, so the rename and the deletion must
        // have reached it, in this order.
        assertEquals(List.of("Eeva", "Otto"), names(other("profiles")));
        ui.click("Sulje");
        // The next start asks who is watching.
        ui.controller.pause().stop().destroy();
        ui = Ui.start();
        ui.waitForText("Kuka katsoo?");
        assertNotNull(ui.find("Eeva"));
        ui.click("Otto");
        // Picking a profile in that prompt stores its name under the account's last-viewer key.
        assertEquals("Otto", viewerName());
        ui.click("Valikko");
        assertNotNull(ui.find("Katseluprofiili • Otto"));
    }

    /** Past eight extra profiles the service refuses, and the app says so in the interface language. */
    @Test public void aNinthProfileIsRefusedInTheInterfaceLanguage() throws Exception {
        ui = Ui.start();
        pair();
        grant(PremiumLicense.deviceCode(app));
        refresh(() -> accountShows("SolleTia Premium"));
        // The other device fills the account with eight profiles before the TV restarts, so the
        // TV's attempt is the ninth.
        for (int i = 1; i <= 8; i++) other("create_profile", new JSONObject().put("name", "P" + i).put("avatar", "fox"));
        ui.controller.pause().stop().destroy();
        // The English interface is chosen through the settings, so the refusal toast is checked in
        // English.
        ui = Ui.start(editor -> editor.putString("language", "en"));
        ui.waitForText("Who’s watching?");
        // The negative button closes the prompt without picking a viewer.
        press(DialogInterface.BUTTON_NEGATIVE);
        ui.click("Menu");
        ui.click("Viewer profile");
        clickShown("Create viewer profile");
        ui.type(0, "Yhdeksäs");
        ui.click("Resume");
        ui.click(ProfileAvatars.NAMES[1]);
        ui.waitFor("the refusal", () -> "Profile could not be created. Accounts can have up to eight additional profiles."
                .equals(ShadowToast.getTextOfLatestToast()));
        // The count stays at eight, so the refused profile was not stored.
        assertEquals(8, other("profiles").getJSONArray("profiles").length());
    }

    /** A channel pressed while no profile is chosen asks again, and plays once a profile is picked. */
    @Test public void aChannelWaitsForTheViewerToBeChosen() throws Exception {
        startWithChannels();
        pair();
        grant(PremiumLicense.deviceCode(app));
        refresh(() -> accountShows("SolleTia Premium"));
        for (String name : new String[] {"Eeva", "Otto"}) other("create_profile", new JSONObject().put("name", name).put("avatar", "fox"));
        ui.controller.pause().stop().destroy();
        ui = Ui.start();
        ui.waitForText("Kuka katsoo?");
        // Dismissing the prompt leaves no viewer chosen when the channel is pressed.
        press(DialogInterface.BUTTON_NEGATIVE);
        ui.click("Uutiset");
        pressRow("Uutiskanava", false);
        ui.waitForText("Kuka katsoo?");
        ui.click("Otto");
        ui.waitForText("Takaisin katseluun");
        assertEquals("Otto", viewerName());
    }

    @Test public void avatarsArePickedOrUploadedThroughAQrCode() throws Exception {
        ui = Ui.start();
        pair();
        grant(PremiumLicense.deviceCode(app));
        refresh(() -> accountShows("SolleTia Premium"));
        createProfile("Eeva", "Oma kuva");
        ui.waitForText("Skannaa QR-koodi ja valitse kuva puhelimesta.");
        String link = scan();
        // The QR code must carry an upload link to the service's avatar page with a token.
        assertTrue(link, link.startsWith(SERVICE + "/avatar?token="));
        // A 24 × 16 PNG is uploaded; its width of 24 is what later tells the uploaded picture
        // apart in the profile list.
        Bitmap picture = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Posting the image as the phone would; 200 means the service accepted it for the token.
        assertEquals(200, page("POST", link, png.toByteArray()));
        ui.click("Valmis");
        // The profile list shows the uploaded picture.
        ui.waitFor("the uploaded picture", () -> {
            View card = ui.find("Eeva");
            ImageView image = card == null ? null : image(card);
            return image != null && image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 24;
        });
        ui.click("Sulje");
        editProfile("Eeva", "Vaihda profiilikuva");
        ui.click("Robotti");
        // After choosing a built-in avatar, the service's first profile, the only one here, must
        // show "robot".
        ui.waitFor("the robot", () -> "robot".equals(silently(() -> profile().optString("avatar"))));
    }

    @Test public void favouritesRecentChannelsPositionsAndLanguagesSync() throws Exception {
        List<Catalog.Channel> channels = startWithChannels();
        pair();
        // prefix is how the app keys per-account, per-profile local settings, built from the
        // account fingerprint and the "default" profile.
        String key = source().key(), prefix = "viewer." + Catalog.fingerprint(EMAIL) + ".default.";
        // The other device watches a channel and half a film.
        other("put", new JSONObject().put("profile", "default").put("key", "live.recent." + key)
                .put("value", new JSONArray().put(channels.get(1).id).toString()));
        // 754_000 ms is 12 min 34 s into item 42, which the TV must pull into its local settings.
        other("put", new JSONObject().put("profile", "default").put("key", "video.position." + key + ".42")
                .put("value", 754_000));
        // Offline, changes wait in a queue that survives in the settings.
        HttpsFront.remove(AccountService.HOST);
        ui.click("Uutiset");
        // A long press on the first channel opens the menu whose favourite action stars it.
        pressRow("Uutiskanava", true);
        ui.click("Suosikki");
        ui.click("Valikko");
        ui.click("Asetukset");
        ui.click("Yleiset");
        ui.click("Oletusääniraita");
        ui.click("suomi");
        // The queue is stored under the account's pending-sync key and must hold the default audio
        // language change before the service comes back.
        ui.waitFor("the queue", () -> Ui.settings().getString("pending-sync." + Catalog.fingerprint(EMAIL), "")
                .contains("defaults.audio"));
        HttpsFront.serve(AccountService.HOST, service);
        // Once the host is served again, the next check empties the queue and removes the key.
        refresh(() -> !Ui.settings().contains("pending-sync." + Catalog.fingerprint(EMAIL)));
        JSONObject shared = other("get", new JSONObject().put("profile", "shared")).getJSONObject("entries");
        // The default audio language is stored in the shared profile, apart from the default
        // profile's favourites.
        assertEquals("fi", shared.getString("defaults.audio"));
        JSONObject mine = other("get", new JSONObject().put("profile", "default")).getJSONObject("entries");
        assertEquals(new JSONArray().put(channels.get(0).id).toString(), mine.getJSONArray("stars." + key).toString());
        assertEquals(754_000, Ui.settings().getInt(prefix + "video.position." + key + ".42", 0));
        ui.click("Takaisin");
        ui.click("Sulje");
        ui.click("Live Kanavat");
        ui.click("Viimeksi katsotut");
        // The second channel, recent only on the other device, must appear in the TV's recent list
        // after the sync.
        assertNotNull(ui.find("Urheilukanava"));
    }

    @Test public void aSecondDeviceIsAskedBeforeItTakesPlaybackOver() throws Exception {
        startWithChannels();
        pair();
        // The other device holds the lease first, so the TV's playback must ask before taking
        // over.
        assertEquals("ok", other("lease_acquire").getString("state"));
        ui.click("Uutiset");
        pressRow("Uutiskanava", false);
        ui.waitForText("Siirretäänkö katselu tähän laitteeseen?");
        ui.click("Siirrä katselu");
        // The other device's next renewal fails, which stops its playback and frees the lease.
        ui.waitFor("the other device stopped", () -> "lost".equals(silently(() -> other("lease_renew").getString("state"))));
        // Steps of 1.1 s, at most 100 of them, give the TV's worker threads time to start
        // playback.
        advanceUntil("playback here", 1100, () -> ui.find("Takaisin katseluun") != null);
        // The TV now holds the lease, so the other device's acquire is refused.
        assertEquals("busy", other("lease_acquire").getString("state"));
    }

    @Test public void playbackLeaseRules() throws Exception {
        startWithChannels();
        pair();
        // Declining the question leaves the other device playing.
        assertEquals("ok", other("lease_acquire").getString("state"));
        ui.click("Uutiset");
        pressRow("Uutiskanava", false);
        ui.waitForText("Siirretäänkö katselu tähän laitteeseen?");
        ui.click("Peruuta");
        assertNull(ui.find("Takaisin katseluun"));
        // After declining, the other device's lease is still valid.
        assertEquals("ok", other("lease_renew").getString("state"));
        // Once it has stopped, the TV plays without asking, until the other device takes over.
        other("lease_release");
        pressRow("Uutiskanava", false);
        ui.waitForText("Takaisin katseluun");
        // The test expects the takeover request itself to answer "busy", and the TV to stop within
        // at most 100 one-second steps afterwards.
        assertEquals("busy", other("lease_takeover").getString("state"));
        advanceUntil("the TV to stop", 1000, () -> ui.find("Takaisin katseluun") == null);
        assertEquals("Toisto pysäytettiin. Voit avata kanavan uudelleen.", ShadowToast.getTextOfLatestToast());
        // The TV's stop frees the lease, so the other device can acquire it again.
        assertEquals("ok", other("lease_acquire").getString("state"));
    }

    @Test public void pairingRules() throws Exception {
        ui = Ui.start();
        openAccount();
        ui.click("Kirjaudu sisään");
        ui.waitForText("Skannaa QR-koodi puhelimella");
        // An unknown email is refused and the TV keeps waiting.
        assertEquals(404, page("GET", scan() + "&email=eero@player.example", null));
        ui.advance(10_000);
        ui.idle();
        assertNotNull(ui.find("Skannaa QR-koodi puhelimella"));
        // After ten minutes the code is no longer offered.
        ui.advance(600_000);
        advanceUntil("the code to expire", 5000, () -> ui.find("QR-koodi vanheni. Sulje ikkuna ja avaa uusi koodi.") != null);
        assertFalse(Ui.settings().contains("account-token"));
        // A sixth code within a minute is refused.
        for (int i = 0; i < 5; i++) {
            press(DialogInterface.BUTTON_NEGATIVE);
            ui.click("Kirjaudu sisään");
            ui.waitFor("an answer", () -> ui.find("Luodaan QR-koodi…") == null);
        }
        assertNotNull(ui.find("Liian monta yritystä. Kokeile hetken päästä."));
    }

    /** Opens the drawer's account page. */
    private void openAccount() {
        ui.click("Valikko");
        ui.click("Oma tili");
    }

    /** Signs the TV in: the account page's QR code is scanned and approved for EMAIL, as a phone does. */
    private void pair() throws Exception {
        openAccount();
        ui.click("Kirjaudu sisään");
        ui.waitForText("Skannaa QR-koodi puhelimella");
        assertNotNull(ui.find("TV:n tunniste · "));
        assertEquals(200, page("GET", scan() + "&email=" + EMAIL, null));
        // The TV polls the service; once the phone has approved, it stores its session token as
        // "account-token".
        advanceUntil("the TV linked", 1000, () -> Ui.settings().contains("account-token"));
        ui.click("Takaisin");
    }

    /** Another device pairs with its own token and creates the account; returns its session token. */
    private String createAccountOnOtherDevice() throws Exception {
        // The other device's token is made the same way as the app's and becomes its session token
        // once the pairing is approved.
        String token = TvAccount.newToken();
        JSONObject start = api("/api/start", token, new JSONObject().put("device", "0A0B0C0D0E0F"));
        // The link has the same shape that TvAccount.pairingLink builds, plus the email a phone
        // would send when approving.
        String link = SERVICE + "/pair?pair=" + start.getString("pair") + "&approval=" + start.getString("approval")
                + "&create=1&email=" + EMAIL;
        assertEquals(200, page("GET", link, null));
        return token;
    }

    /** The account's billing grants premium for a day, tied to the device. */
    private void grant(String device) {
        // 86_400_000 ms is a day; subtracting 60_000 ms puts the expiry one minute short of it.
        service.grantPremium(EMAIL, System.currentTimeMillis() + 86_400_000L - 60_000L, device);
    }

    /** Lets the app's account check, due every two minutes, run and waits for its effect. */
    private void refresh(BooleanSupplier effect) {
        // 121_000 ms is two minutes and one second, so at least one check falls due.
        ui.advance(121_000);
        ui.waitFor("the account check", effect);
    }

    /** Whether the account page shows the text; false also when a home rebuild closes the drawer meanwhile. */
    private boolean accountShows(String text) {
        ui.click("Valikko");
        // The drawer may have closed if a home rebuild happened, so the helper returns false and
        // lets waitFor try again.
        if (ui.find("Oma tili") == null) return false;
        ui.click("Oma tili");
        boolean shown = ui.find(text) != null;
        ui.click("Sulje");
        return shown;
    }

    /** Creates a viewer profile from the drawer's profile list; it becomes the viewer. */
    private void createProfile(String name, String avatar) {
        ui.click("Valikko");
        // A partial label is matched, so the entry is found whatever follows it.
        ui.click("Katseluprofiil");
        clickShown("Luo katseluprofiili");
        ui.type(0, name);
        ui.click("Jatka");
        ui.click(avatar);
        // waitFor is needed because the profile is created over the network before it becomes the
        // viewer.
        ui.waitFor(name + " chosen", () -> viewerName().equals(name));
    }

    private String viewerName() {
        // The key is per account, built from its fingerprint; an empty string means no viewer has
        // been stored.
        return Ui.settings().getString("last-viewer." + Catalog.fingerprint(EMAIL) + ".name", "");
    }

    /** Opens the profile editor's action for the named profile. */
    private void editProfile(String name, String action) {
        ui.click("Valikko");
        // The drawer entry begins with this text and ends with the current viewer's name.
        ui.click("Katseluprofiili • ");
        clickShown("Muokkaa profiileja");
        ui.click(name);
        ui.click(action);
    }

    /** Presses a button of the topmost dialog. */
    private void press(int button) {
        ui.dialog().getButton(button).performClick();
        // idle runs the work that the button posts to the main looper before the test continues.
        ui.idle();
    }

    /** Clicks a text that a network reply brings on screen. */
    private void clickShown(String text) {
        ui.waitForText(text);
        ui.click(text);
    }

    private JSONObject profile() throws Exception {
        // Index 0 is the first profile in the service's reply; the test using it has only one.
        return other("profiles").getJSONArray("profiles").getJSONObject(0);
    }

    private static List<String> names(JSONObject reply) throws Exception {
        JSONArray profiles = reply.getJSONArray("profiles");
        String[] names = new String[profiles.length()];
        // Names keep the service's order, so the comparison in the profile test also checks that
        // order.
        for (int i = 0; i < names.length; i++) names[i] = profiles.getJSONObject(i).getString("name");
        return List.of(names);
    }

    /** Starts the app with a two-channel playlist that the user added earlier; returns its channels. */
    private List<Catalog.Channel> startWithChannels() throws Exception {
        File folder = temp.getRoot();
        // Both playlist entries point at the same clip, given as a path relative to the playlist.
        Files.copy(new File("src/main/res/raw/test_channel.ts").toPath(), new File(folder, "clip.ts").toPath());
        Files.writeString(new File(folder, "kanavat.m3u").toPath(), "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"Uutiset\",Uutiskanava\nclip.ts\n"
                + "#EXTINF:-1 group-title=\"Urheilu\",Urheilukanava\nclip.ts\n");
        provider = IptvProvider.start(folder.toPath(), 0);
        Catalog.Source source = source();
        String encoded = source.encode().toString();
        // Seeding the settings before launch makes the app open with the playlist already added
        // and active.
        ui = Ui.start(editor -> editor.putString("playlists", "[" + encoded + "]").putString("active-profile", source.key()));
        // Waiting for the second group name ensures the playlist has loaded before the test goes
        // on.
        ui.waitForText("Urheilu");
        try (InputStream in = new URL(source.address).openStream()) {
            // The test parses the playlist itself so its channel ids match the ones the app uses.
            return Catalog.m3u(in, source.address).channels;
        }
    }

    private Catalog.Source source() {
        // Built the same way on each call, so its key matches the one stored in the settings.
        return new Catalog.Source("m3u", provider.baseUrl() + "/kanavat.m3u", "", "", "", "Kanavat", "");
    }

    /** Presses (or long-presses) the channel list's row that shows the text. */
    private void pressRow(String text, boolean longPress) {
        // The row is a direct child of the ListView, so its parent is the list itself.
        View row = row(ui.activity.getWindow().getDecorView(), text);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // A long press calls the listener directly, as ListView has no method to fake one.
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        else list.performItemClick(row, position, position);
        ui.idle();
    }

    private static View row(View view, String text) {
        // Hidden views and views that are not groups are skipped; only groups are searched.
        if (view.getVisibility() != View.VISIBLE || !(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Inside a ListView, the child whose subtree shows the text is returned whole as the
            // row; elsewhere the search goes deeper.
            View found = view instanceof ListView ? Ui.find(group.getChildAt(i), text) != null ? group.getChildAt(i) : null
                    : row(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The link in the QR code of the topmost dialog. */
    private String scan() throws Exception {
        List<View> windows = Ui.windows();
        // The last window is the topmost, and its first visible ImageView holds the QR code.
        Bitmap qr = ((BitmapDrawable) image(windows.get(windows.size() - 1)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The pixels are turned into luminance so ZXing can binarize and decode them, which yields
        // the link encoded on screen.
        RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static ImageView image(View view) {
        // Only a visible ImageView counts, so hidden images are passed over.
        if (view instanceof ImageView && view.getVisibility() == View.VISIBLE) return (ImageView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Moves the clock on in steps until the condition holds, giving worker threads time between steps. */
    private void advanceUntil(String what, long step, BooleanSupplier condition) {
        // At most 100 steps, each moving the clock by step, sleeping 100 ms for worker threads and
        // running the looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ui.advance(step);
            Ui.sleep(100);
            ui.idle();
        }
        // The condition is checked once more, so a pass on the final step still succeeds.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private JSONObject other(String op, JSONObject body) throws Exception {
        // The data API is called with the other device's session token.
        return api("/api/data/" + op, other, body);
    }

    private JSONObject other(String op) throws Exception {
        return other(op, new JSONObject());
    }

    /** Posts to the service's API with a session token, as a device does. */
    private static JSONObject api(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = open("POST", SERVICE + path, token, body.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an error status, so a refused call fails the test or returns
        // null inside silently.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Loads one of the service's web pages, as a phone does; returns the HTTP status. */
    private static int page(String method, String url, byte[] body) throws Exception {
        HttpURLConnection connection = open(method, url, null, body);
        // getResponseCode returns error statuses such as 404 without throwing, so page() can
        // report them.
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    private static HttpURLConnection open(String method, String url, String token, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Phone pages are loaded without a token, so the header is only sent when one is given.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            // Output is enabled only when there is a body to send, after the method is set.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    private interface Call<T> {
        T get() throws Exception;
    }

    private static <T> T silently(Call<T> call) {
        try {
            return call.get();
        } catch (Exception e) {
            // Null makes conditions such as "expired".equals(...) false, so waitFor keeps polling
            // instead of failing.
            return null;
        }
    }
}
