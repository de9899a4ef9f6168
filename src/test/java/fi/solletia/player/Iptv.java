package fi.solletia.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import standin.IptvProvider;

/**
 * The IPTV stand-in serving a small Xtream panel from a test folder, and the app started on it as a
 * user does: the 7-day trial from a locked item, then the panel's channels through the Xtream form.
 * Channel 1 plays an HLS master playlist of two variants, channel 2 a long HLS playlist of the test
 * clip, and channel 3 a clip that is missing. Programme times count from the start of the hour.
 */
final class Iptv {
    static final String PANEL = """
        {"users": [{"username": "tv", "password": "pw"}],
         "categories": {"live": [{"category_id": "1", "category_name": "Uutiset"}, {"category_id": "2", "category_name": "Urheilu"}]},
         "live": [
          {"stream_id": 1, "name": "Testi Uutiset", "category_id": "1", "epg_channel_id": "uutiset.fi", "clip": "master.m3u8",
           "programmes": [{"start": -180, "minutes": 120, "title": "Aamu-uutiset"}, {"start": -60, "minutes": 180, "title": "Päivän sää"},
                          {"start": 120, "minutes": 60, "title": "%s"}]},
          {"stream_id": 2, "name": "Testi Urheilu", "category_id": "2", "clip": "long.m3u8",
           "programmes": [{"start": -60, "minutes": 180, "title": "Jääkiekko"}]},
          {"stream_id": 3, "name": "Testi Rikki", "category_id": "2", "clip": "puuttuu.ts"}]}
        """;

    final Path folder;
    final IptvProvider provider;
    Ui ui;

    Iptv(File folder) throws Exception {
        this.folder = folder.toPath();
        panel("Iltauutiset");
        Files.copy(Paths.get("src/main/res/raw/test_channel.ts"), this.folder.resolve("clip.ts"));
        StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < 40; i++) list.append(i == 0 ? "" : "#EXT-X-DISCONTINUITY\n").append("#EXTINF:1.92,\n/clip.ts\n");
        Files.writeString(this.folder.resolve("long.m3u8"), list + "#EXT-X-ENDLIST\n");
        Files.writeString(this.folder.resolve("master.m3u8"), "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=320x180,FRAME-RATE=25\n/long.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=640x360,FRAME-RATE=30\n/long.m3u8?hd\n");
        provider = IptvProvider.start(this.folder, 0);
    }

    /** Writes the panel's data, with the title of channel 1's evening programme. */
    void panel(String evening) throws Exception {
        Files.writeString(folder.resolve("xtream.json"), String.format(PANEL, evening));
    }

    /** Starts the app on a TV (a remote, no touch mode), takes the trial, loads the panel and opens all channels. */
    Ui start() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ui = Ui.start();
        ui.addSource("Xtream-tunnukset");
        ui.trial();
        ui.addXtream("Paneeli", provider.baseUrl(), "tv", "pw");
        ui.waitForText("Kaikki kanavat");
        row("Kaikki kanavat");
        return ui;
    }

    /** Clicks the views showing these texts in turn, e.g. a menu path. */
    void open(String... path) {
        for (String item : path) ui.click(item);
    }

    /** Presses the positive button of the dialog on top. */
    void ok() {
        ui.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ui.idle();
    }

    /** Opens a channel's preview, then fullscreen, and plays until it runs. */
    void watch(String channel) {
        row(channel);
        row(channel);
        playing(channel);
    }

    /** Plays until the status line names {@code channel} with nothing more (the stream runs). */
    void playing(String channel) {
        play(channel, () -> status().equals(channel));
    }

    /** Lets the player work: real time passes and the clock moves on with it, until the condition holds. */
    void play(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; status: " + status());
            Ui.sleep(10);
            ui.advance(10);
        }
    }

    /** The focused view (the activity's getCurrentFocus() answers null under Robolectric). */
    View focus() {
        return ui.activity.getWindow().getDecorView().findFocus();
    }

    /** The playback status line, shown or not. */
    String status() {
        View options = any(ui.activity.getWindow().getDecorView(), "Valinnat");
        return options == null ? "" : text(((ViewGroup) options.getParent().getParent()).getChildAt(0));
    }

    private static View any(View view, String text) {
        if (view instanceof TextView && text(view).equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = any(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the list row that shows {@code text}. */
    void row(String text) {
        View row = rowView(text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ui.idle();
    }

    void longRow(String text) {
        View row = rowView(text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        ui.idle();
    }

    /** The texts of the list row that shows {@code text}, joined by " | ". */
    String cells(String text) {
        StringBuilder cells = new StringBuilder();
        collect(rowView(text), cells);
        return cells.toString();
    }

    private static void collect(View view, StringBuilder cells) {
        if (view instanceof TextView) cells.append(text(view)).append(" | ");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), cells);
    }

    private View rowView(String text) {
        ui.waitFor("a row showing \"" + text + "\"", () -> rowIn(text) != null);
        return rowIn(text);
    }

    private View rowIn(String text) {
        List<View> roots = Ui.windows();
        roots.add(0, ui.activity.getWindow().getDecorView());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = rowView(roots.get(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View rowView(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof AdapterView) {
            for (int i = 0; i < ((AdapterView<?>) view).getChildCount(); i++) {
                View row = ((AdapterView<?>) view).getChildAt(i);
                if (Ui.find(row, text) != null) return row;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    void stop() {
        provider.stop();
    }
}
