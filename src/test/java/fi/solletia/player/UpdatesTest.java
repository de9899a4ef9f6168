/*
 * Tests app updates against GitHubReleases, which is started before each test; stop removes both
 * its hosts from HttpsFront afterwards. The cases are: a check by hand with no release and with an
 * equal one; a newer release found on start, downloaded and handed to the installer through
 * UpdateFileProvider; downloads refused for a bad file, another signer or a lowered version code;
 * and the about page with its history. Each test builds real APKs into a temporary folder using
 * keytool, aapt and apksigner. installedKey makes the running package report a key's certificate,
 * so a matching signer can pass. The two shadows let Android's own APK verification run on the
 * JVM.
 */
package fi.solletia.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.ListView;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import standin.GitHubReleases;
import standin.HttpsFront;

/**
 * Updates from GitHub releases: the check (by hand and on start), the checked download, the install
 * through UpdateFileProvider, and the about page with the version history. The update APKs are real
 * ones, made by aapt and signed by apksigner; Android's own parser reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UpdatesTest.ApkDataByReads.class, UpdatesTest.NoIncrementalFiles.class})
public class UpdatesTest {
    // The repository that releases are published under for the app to find.
    private static final String REPO = "example-dev/SolleTia";
    // Created fresh for each test; keys, manifests and APKs are written here.
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private GitHubReleases releases;
    private final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();

    @Before public void serve() throws Exception {
        releases = GitHubReleases.start();
    }

    @After public void stop() {
        HttpsFront.remove("api.github.com");
        HttpsFront.remove("github.com");
    }

    @Test public void checkByHandTellsWhenThereIsNothingNewer() throws Exception {
        Ui ui = Ui.start();
        ui.click("Valikko");
        ui.click("Asetukset");
        ui.click("Tarkista päivitykset");
        // The toast appears as soon as the check is clicked. The result comes later from a worker
        // thread, hence waitForText.
        assertEquals("Tarkistetaan päivityksiä…", ShadowToast.getTextOfLatestToast());
        ui.waitForText("GitHub-julkaisua ei löytynyt.");
        ui.click("OK");
        // The tag equals the installed 0.7.52. Three bytes of content suffice, because only the
        // up-to-date message is expected.
        Path same = temp.newFile("SolleTia-0.7.52.apk").toPath();
        Files.write(same, new byte[]{1, 2, 3});
        releases.publish(REPO, "v0.7.52", "", same);
        ui.click("Tarkista päivitykset");
        ui.waitForText("Uusin versio on jo asennettu.");
    }

    @Test public void newerReleaseOnStartDownloadsAndInstallsThroughTheProvider() throws Exception {
        // installedKey runs first, so the installed app reports the same signer the APK is signed
        // with. The APK's version code is 753.
        Path apk = apk("0.7.53", 753, installedKey());
        releases.publish(REPO, "v0.7.53", "Uutta", apk);
        Ui ui = Ui.start();
        // Moves the main thread's clock 3.5 s ahead, so work the app schedules at start can fall
        // due.
        ui.advance(3500);
        ui.waitForText("Päivitys saatavilla · 0.7.53");
        // get only asserts that the offer also shows "Myöhemmin"; it does not click it.
        ui.get("Myöhemmin");
        ui.click("Lataa ja asenna");
        // Robolectric lets no app install packages at first: the settings screen comes first.
        ui.waitForText("Salli sovellusten asennus SolleTia:stä ja palaa takaisin.");
        ui.click("Avaa asetukset");
        ShadowActivity activity = shadowOf(ui.activity);
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:fi.solletia.player", settings.intent.getDataString());
        // The app must ask for the unknown-sources screen for its own package, with request code
        // 52.
        assertEquals(52, settings.requestCode);
        shadowOf(packages).setCanRequestPackageInstalls(true);
        // The permission is granted and the result is RESULT_CANCELED. The install intent must
        // still follow, so the app has to rely on the permission it now holds, not on the result
        // code.
        activity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Intent install = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://fi.solletia.player.updates/SolleTia-update.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer reads the downloaded file, all of it and only for reading, through the provider.
        // (The descriptors are closed by plain streams: Robolectric's own close needs more JVM access.)
        ContentResolver resolver = ui.activity.getContentResolver();
        // The same URI is opened twice. "r" is used to compare every byte with the built APK, and
        // "rw" to prove that writing through it fails.
        try (InputStream in = new FileInputStream(resolver.openFileDescriptor(install.getData(), "r").getFileDescriptor());
             FileOutputStream out = new FileOutputStream(resolver.openFileDescriptor(install.getData(), "rw").getFileDescriptor());
             Cursor row = resolver.query(install.getData(), null, null, null, null)) {
            assertArrayEquals(Files.readAllBytes(apk), in.readAllBytes());
            // The write must throw, so the provider hands out a read-only descriptor even when
            // "rw" is asked for.
            assertThrows(IOException.class, () -> out.write(1));
            // The query returns a row naming the file SolleTia-update.apk, with a size equal to
            // the built APK's.
            assertTrue(row.moveToFirst());
            assertEquals("SolleTia-update.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(Files.size(apk), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test public void downloadRefusesBadDigestOtherSignerAndOlderBuild() throws Exception {
        Path key = installedKey();
        Path changed = apk("0.7.53", 753, key);
        releases.publish(REPO, "v0.7.53", "", changed);
        byte[] bytes = Files.readAllBytes(changed);
        // One bit in the middle of the published file is flipped on disk after publishing. The
        // first refusal expected is the APK file check.
        bytes[bytes.length / 2] ^= 1;
        Files.write(changed, bytes);
        Ui ui = Ui.start();
        ui.click("Valikko");
        ui.click("Asetukset");
        refused(ui, "APK-tiedoston tarkistus epäonnistui.");
        // This build is signed with a new key that the installed app does not report.
        releases.publish(REPO, "v0.7.54", "", apk("0.7.54", 754, key()));
        refused(ui, "APK:n versio tai allekirjoitus ei täsmää.");
        // The tag is newer, but the version code is lowered to 752, below the 753 and 754
        // published earlier. It is refused with the same message as a foreign signer.
        releases.publish(REPO, "v0.7.55", "", apk("0.7.55", 752, key));
        refused(ui, "APK:n versio tai allekirjoitus ei täsmää.");
    }

    @Test public void aboutShowsTheVersionAndHistory() {
        Ui ui = Ui.start();
        ui.click("Valikko");
        ui.click("Asetukset");
        ui.click("Tietoa sovelluksesta");
        // The about dialog's rows are clicked through item, not ui.click, because ui.click could
        // hit a title that reads the same.
        item(ui, "Tietoa sovelluksesta");
        ui.get("SolleTia 0.7.52\n\nSolleTia on soitin omille soittolistoillesi.");
        ui.click("Sulje");
        item(ui, "Päivitysloki");
        item(ui, "SolleTia 0.7.51");
        ui.get("GitHub-päivitysten tarkistus.");
        ui.click("Takaisin");
        // After Takaisin, the topmost list is the history again. Row 1 holds 0.7.51, so another
        // entry comes before it.
        assertEquals("SolleTia 0.7.51", list().getItemAtPosition(1));
    }

    /** The list of the topmost dialog that shows one. */
    private static ListView list() {
        ListView list = null;
        // getShownDialogs lists the oldest first, so the loop ends on the topmost showing
        // AlertDialog. The result is null if none is showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) list = ((AlertDialog) dialog).getListView();
        }
        return list;
    }

    /** Clicks the row {@code text} of the topmost list (its dialog's title may read the same). */
    private static void item(Ui ui, String text) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // getChildAt takes an index among visible rows: row 5 with first visible 3 is
                // child 2. The id passed is the position itself.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                ui.idle();
                return;
            }
        }
        // Reached when no row's text equals text exactly.
        throw new AssertionError("no row " + text);
    }

    /** Checks by hand, downloads, and expects {@code error}, no install and no file left to serve. */
    private void refused(Ui ui, String error) {
        ui.click("Tarkista päivitykset");
        ui.waitForText("Lataa ja asenna");
        ui.click("Lataa ja asenna");
        ui.waitForText(error);
        ui.click("OK");
        assertNull(shadowOf(ui.activity).getNextStartedActivity());
        // After a refusal, the update file must be gone and the provider must serve no row, so
        // nothing refused can reach the installer.
        assertFalse(UpdateFileProvider.file(ui.activity).exists());
        try (Cursor rows = ui.activity.getContentResolver().query(UpdateFileProvider.uri(ui.activity),
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    /** A new key; the installed app is signed with it, as a real device would report. */
    private Path installedKey() throws Exception {
        Path key = key();
        // Loaded with the password keytool was given. Alias k holds the certificate of the new
        // key.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(key)) {
            store.load(in, "secret".toCharArray());
        }
        // The app's own package now reports this certificate as its only signature, which the
        // download's signer is compared against.
        shadowOf(packages).getInternalMutablePackageInfo("fi.solletia.player").signatures =
                new Signature[]{new Signature(store.getCertificate("k").getEncoded())};
        return key;
    }

    /** A new signing key in a PKCS12 store, made by keytool. */
    private Path key() throws Exception {
        Path file = temp.newFolder().toPath().resolve("k.p12");
        // Uses keytool from the running JDK. It makes an EC secp256r1 key valid for 365 days,
        // under alias k, with password secret.
        run(file.getParent(), Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "k",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=SolleTia", "-validity", "365");
        return file;
    }

    /** SolleTia-{@code version}.apk of this package, signed (APK Signature Scheme v2/v3) with {@code key}. */
    private Path apk(String version, int code, Path key) throws Exception {
        Path dir = temp.newFolder().toPath();
        // A minimal manifest: this package, the given version code and name, SDK 24 to 34, and an
        // empty application.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"fi.solletia.player\" android:versionCode=\""
                + code + "\" android:versionName=\"" + version + "\"><uses-sdk android:minSdkVersion=\"24\" "
                + "android:targetSdkVersion=\"34\"/><application/></manifest>");
        Path apk = dir.resolve("SolleTia-" + version + ".apk");
        // aapt needs framework-res.apk at this fixed path. aapt and apksigner must both be on the
        // PATH.
        run(dir, "aapt", "package", "-M", "AndroidManifest.xml", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString());
        // Signs the APK in place. v4 signing is turned off, so only the APK itself is produced.
        run(dir, "apksigner", "sign", "--ks", key.toString(), "--ks-pass", "pass:secret",
                "--v4-signing-enabled", "false", apk.toString());
        return apk;
    }

    private static void run(Path dir, String... command) throws Exception {
        // stderr is merged into stdout so that one read drains everything. Reading before waitFor
        // keeps a full pipe from stalling the process.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // A non-zero exit fails the test with the command line and its output.
        if (process.waitFor() != 0) throw new AssertionError(String.join(" ", command) + ":\n" + output);
    }

    /** Files here are never on Android's incremental file system (whose check reads a private JDK field). */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class NoIncrementalFiles {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            // Returns false for every descriptor, so the incremental file system check never reads
            // the private JDK field.
            return false;
        }
    }

    /**
     * Android's APK signature verifier maps the file into memory through a DirectByteBuffer
     * constructor that only Android's libcore has; on the JVM it reads the same bytes instead, so the
     * real digest and signature checks run.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ApkDataByReads {
        @RealObject private Object source;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                                            long offset, int size) throws Exception {
            // Reads the real data source's private descriptor and its base file position. The
            // offset asked for is relative to that base.
            FileDescriptor fd = ReflectionHelpers.getField(source, "mFd");
            long start = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
            ByteBuffer bytes = ByteBuffer.allocate(size);
            // The channel is not closed: the descriptor belongs to the verifier's file.
            FileChannel channel = new FileInputStream(fd).getChannel();
            // Positional reads leave the channel's own position alone. The loop stops when the
            // buffer is full or end of file returns -1. With base 1000, offset 24 and size 4096,
            // it reads bytes 1024..5119.
            while (bytes.hasRemaining() && channel.read(bytes, start + bytes.position()) >= 0) { }
            // flip sets the limit to the bytes read and the position to 0, so consume is fed
            // exactly those bytes.
            bytes.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
        }
    }
}
