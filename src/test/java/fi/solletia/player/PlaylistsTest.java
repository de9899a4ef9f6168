/*
 * Drives playlist management through the app's own menus against two local servers. An IPTV
 * provider is started for each test from a temporary folder holding an Xtream account file and two
 * one-group M3U files, and a samba daemon is started once for the class to share a home-network
 * folder. The tests add, switch, rename, delete, edit and refresh M3U playlists, log in to an
 * Xtream account after ui.trial(), and import a playlist over SMB. They check both the visible
 * rows and the JSON kept under the playlists setting. The samba process must be up before any test
 * runs and is stopped after all of them.
 */
package fi.solletia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.IptvProvider;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /** The home network's share: Debian's samba serving jako/TV/koti.m3u on 127.0.0.1, for guests. */
    @ClassRule public static TemporaryFolder samba = new TemporaryFolder();
    /**
     * Handle of the daemon, read through its pid file; it stays null until startSamba sees the
     * daemon, and stopSamba skips the shutdown while it is null.
     */
    private static ProcessHandle smbd;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private IptvProvider provider;
    private Ui ui;

    @BeforeClass public static void startSamba() throws Exception {
        // jako/TV holds the shared files and run holds every file smbd writes (log, pid, lock,
        // state, cache, private), so the daemon writes nothing outside the temporary folder.
        File tv = samba.newFolder("jako", "TV"), run = samba.newFolder("run");
        Files.writeString(tv.toPath().resolve("koti.m3u"), m3u("Verkko"));
        // A file that is not a playlist, placed beside koti.m3u; the import test expects it to be
        // left out of the listing.
        Files.writeString(tv.toPath().resolve("lue.txt"), "ei soittolista");
        // Gives every user execute (traverse) permission on the root, jako and TV, so users other
        // than the owner, such as a guest session, can walk down to the files.
        for (File open : new File[] {samba.getRoot(), tv.getParentFile(), tv}) open.setExecutable(true, false);
        Path conf = samba.getRoot().toPath().resolve("smb.conf");
        Files.writeString(conf, "[global]\ninterfaces = lo\nbind interfaces only = yes\nsmb ports = 445\ndisable netbios = yes\n"
                + "map to guest = Bad User\nlog file = " + run + "/log\n"
                + "pid directory = " + run + "\nlock directory = " + run + "\nstate directory = " + run + "\n"
                + "cache directory = " + run + "\nprivate dir = " + run + "\n"
                + "[jako]\npath = " + tv.getParent() + "\nguest ok = yes\nread only = yes\n");
        // With -D smbd forks into the background, so the exit code checked here is that of the
        // launching process, and the daemon may not accept connections yet.
        assertEquals(0, new ProcessBuilder("smbd", "-D", "-s", conf.toString()).inheritIO().start().waitFor());
        Path pid = run.toPath().resolve("smbd.pid");
        // Polls every 50 ms, for up to 10 s, until port 445 accepts a connection and the pid file
        // names a live process. A refused connection or a missing, half-written or stale pid file
        // just retries; past the deadline the last failure is thrown.
        for (long end = System.currentTimeMillis() + 10_000; smbd == null; Ui.sleep(50)) {
            try (Socket ignored = new Socket("127.0.0.1", 445)) {
                smbd = ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).orElseThrow();
            } catch (IOException | RuntimeException notYet) {
                if (System.currentTimeMillis() > end) throw notYet;
            }
        }
    }

    @AfterClass public static void stopSamba() throws Exception {
        if (smbd == null) return;
        // Asks the daemon to terminate and waits up to 10 s for it to exit.
        smbd.destroy();
        smbd.onExit().get(10, TimeUnit.SECONDS);
    }

    @Before public void start() throws IOException {
        Path root = folder.getRoot().toPath();
        // One Xtream user demo/demo with 30 days left, and one live category Urheilu with a single
        // channel; the Xtream test reads the 30 back as the days remaining.
        Files.writeString(root.resolve("xtream.json"), "{\"users\": [{\"username\": \"demo\", \"password\": \"demo\", \"expires_in_days\": 30}],"
                + " \"categories\": {\"live\": [{\"category_id\": \"1\", \"category_name\": \"Urheilu\"}]},"
                + " \"live\": [{\"stream_id\": 1, \"name\": \"Urheilukanava\", \"category_id\": \"1\"}]}");
        Files.writeString(root.resolve("yksi.m3u"), m3u("Uutiset"));
        Files.writeString(root.resolve("kaksi.m3u"), m3u("Urheilu"));
        // baseUrl() + "/yksi.m3u" is how the tests fetch the files written above.
        provider = IptvProvider.start(root, 0);
        ui = Ui.start();
    }

    @After public void stop() {
        provider.stop();
    }

    @Test public void switchRenameAndDeletePlaylists() throws Exception {
        addM3u("Yksi", "yksi.m3u", "Uutiset");
        addM3u("Kaksi", "kaksi.m3u", "Urheilu");
        // The playlist added last, Kaksi, is the active one, so the Uutiset group of Yksi is not
        // shown.
        assertNull(ui.find("Uutiset"));
        playlists();
        assertNotNull(ui.find("✓  Kaksi"));
        ui.click("Yksi");
        ui.waitForText("Uutiset");
        assertNull(ui.find("Urheilu"));

        manage("Kaksi", "Nimeä uudelleen");
        // Two spaces count as no name: Tallenna leaves the dialog open with an error on the field,
        // and only then is Urheilu typed.
        ui.type(0, "  ");
        ui.click("Tallenna");
        assertEquals("Anna soittolistalle nimi.", String.valueOf(ui.field(0).getError()));
        ui.type(0, "Urheilu");
        ui.click("Tallenna");

        manage("Yksi", "Poista soittolista");
        // Confirms the deletion; Yksi is the active playlist here, so the active-profile setting
        // is expected to go with it.
        ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ui.idle();
        assertNull(ui.find("Uutiset"));
        assertFalse(Ui.settings().contains("active-profile"));
        // The stored JSON array keeps just the renamed playlist.
        JSONArray stored = new JSONArray(Ui.settings().getString("playlists", ""));
        assertEquals(1, stored.length());
        assertTrue(stored.toString(), stored.toString().contains("Urheilu"));
        playlists();
        assertNotNull(ui.find("Urheilu"));
        assertNull(ui.find("Yksi"));
    }

    @Test public void editAndRefreshAPlaylist() throws Exception {
        addM3u("Koti", "yksi.m3u", "Uutiset");
        manage("Koti", "Muokkaa lähdettä");
        // Field 1 holds the source address; pointing it at kaksi.m3u and reloading replaces the
        // Uutiset channels with Urheilu ones.
        ui.type(1, provider.baseUrl() + "/kaksi.m3u");
        ui.click("Lataa kanavat");
        ui.waitForText("Urheilu");
        assertNull(ui.find("Uutiset"));

        // substring(8) drops the 8-character "#EXTM3U\n" header of the second list, so the file
        // has one header and two channels, in the groups Urheilu and Musiikki.
        Files.writeString(folder.getRoot().toPath().resolve("kaksi.m3u"), m3u("Urheilu") + m3u("Musiikki").substring(8));
        manage("Koti", "Päivitä kanavat");
        ui.waitForText("Musiikki");
        // Editing and refreshing update the playlist in place rather than storing a second one.
        assertEquals(1, new JSONArray(Ui.settings().getString("playlists", "")).length());
    }

    @Test public void anXtreamAccountNeedsPremiumAndShowsItsExpiry() {
        ui.addSource("Xtream-tunnukset");
        ui.trial();
        // A wrong password is refused with the login error before the right one is tried.
        ui.addXtream("Tilaus", provider.baseUrl(), "demo", "väärä");
        ui.waitForText("Xtream-kirjautuminen epäonnistui. Tarkista tunnukset.");
        ui.click("OK");

        ui.addXtream("Tilaus", provider.baseUrl(), "demo", "demo");
        ui.waitForText("Urheilu");
        ui.click("Valikko");
        ui.click("Asetukset");
        ui.click("Premium");
        ui.click("Xtream-tilaus");
        assertNotNull(ui.find("Päiviä jäljellä · 30"));
    }

    @Test public void importAPlaylistFromTheHomeNetwork() {
        ui.addSource("Tuo kotiverkosta");
        ui.type(0, "palvelin");
        ui.click("Avaa");
        assertEquals("Anna tietokoneen ja jaetun kansion osoite.", String.valueOf(ui.field(0).getError()));
        // The server does not export this share, so opening it fails; the address typed is kept
        // and is prefilled the next time the dialog opens.
        ui.type(0, "127.0.0.1/puuttuu");
        ui.click("Avaa");
        ui.waitForText("Verkkojakoa ei voitu avata.");
        ui.click("OK");

        ui.addSource("Tuo kotiverkosta");
        assertEquals("127.0.0.1/puuttuu", ui.field(0).getText().toString());
        ui.type(0, "smb://127.0.0.1/jako");
        ui.click("Avaa");
        // Folders are listed with a ▸ prefix; inside TV only koti.m3u appears, and lue.txt is left
        // out.
        ui.waitForText("▸  TV");
        ui.click("▸  TV");
        ui.waitForText("koti.m3u");
        assertNull(ui.find("lue.txt"));
        ui.click("koti.m3u");
        // Picking the file prefills the name field with the file name minus its .m3u extension.
        assertEquals("koti", ui.field(0).getText().toString());
        ui.click("Tallenna");
        ui.waitForText("Verkko");
        assertEquals("smb://127.0.0.1/jako", Ui.settings().getString("smb-address", ""));
    }

    @Test public void passwordIsMaskedAndOtherFieldsKeepOneLine() {
        ui.addSource("Tuo kotiverkosta");
        // In the home-network dialog, field 2 is the masked password and field 1 a one-line text
        // field.
        assertTrue(ui.field(2).getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(ui.field(1).getTransformationMethod() instanceof SingleLineTransformationMethod);
    }

    private static String m3u(String group) {
        return "#EXTM3U\n#EXTINF:-1 group-title=\"" + group + "\"," + group + "kanava\nhttp://localhost/" + group + ".ts\n";
    }

    private void addM3u(String name, String file, String group) {
        ui.addM3u(name, provider.baseUrl() + "/" + file, group);
    }

    /** Soittolistat → Hallitse soittolistoja → the playlist → the action. */
    private void manage(String playlist, String action) {
        playlists();
        ui.click("Hallitse soittolistoja");
        ui.click(playlist);
        ui.click(action);
    }

    /**
     * Opens Valikko → Soittolistat, the list where a playlist is switched to by clicking its name.
     */
    private void playlists() {
        ui.click("Valikko");
        ui.click("Soittolistat");
    }

}
