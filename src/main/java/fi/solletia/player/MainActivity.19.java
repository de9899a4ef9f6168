package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;

public final class MainActivity extends Activity {

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread means artwork and detail fetches run one at a time.
     */
    private final ExecutorService artwork = Executors.newSingleThreadExecutor();
    private Future<?> artworkRequest;
    private LinearLayout playback;
    private boolean loading;
    private boolean startingPlayback;
    private String search = "";
    private String language = "en";
    private SharedPreferences settings;
    private VideoCatalog.Item nextVideo;
    private VideoBrowse videoBrowse;

    private final class VideoBrowse {
        final VideoCatalog.Section section;
        final Catalog.Source provider;
        final String favoritesKey;
        final Set<String> stars;
        final ListView results = new ListView(MainActivity.this);
        final List<VideoCatalog.Item> displayed = new ArrayList<>();
        final Set<String> unverified = new HashSet<>();
        final Set<String> probeFailures = new HashSet<>();
        List<VideoCatalog.Item> titles = Collections.emptyList();
        List<VideoCatalog.Item> episodes = Collections.emptyList();
        String query = "";
        String category;
        VideoCatalog.Group selectedGroup;
        VideoCatalog.Item series;
        String audioFilter;
        String subtitleFilter;
        boolean loading;
        boolean alphabetical;
        boolean failed;
        String status = "";
        ArrayDeque<VideoCatalog.Item> probeQueue;
        ExoPlayer trackProbe;
        Runnable probeTimeout;
        VideoCatalog.Item movieDetails;
        VideoCatalog.Item highlighted;
        int detailGeneration;

        Button categories;
        TextView count;
        View coverArea;
        View coverTextSpace;
        ImageView poster;
        TextView itemTitle;
        Button star;
        Button resumeItem;
        Button playItem;
        TextView description;

        /**
         * A second call while a run is active cancels it instead of starting a new one.
         */
        private void checkMovieTracks() {
            if (probeQueue != null) {
                stopTrackProbe();
                refresh(highlighted);
                return;
            }
            if (playback != null || startingPlayback || loading) return;
            probeQueue = new ArrayDeque<>();
            for (VideoCatalog.Item item : displayed) {
                // At most 12 items per run, matching the menu label. Only items with a URL, no
                // saved tracks and no earlier failure are queued.
                if (probeQueue.size() == 12) break;
                if (unverified.contains(item.id) && !item.url.isEmpty()
                        && observedTracks(provider, item) == null && !probeFailures.contains(item.id)) {
                    probeQueue.add(item);
                }
            }
            if (probeQueue.isEmpty()) {
                stopTrackProbe();
                toast("Tarkistettavia videoita ei löytynyt.");
                return;
            }
            checkNextMovie();
        }

        private void checkNextMovie() {
            // Stop the whole run if this browse view was replaced, the run was cancelled, playback
            // is starting or running, or the source can no longer be used.
            if (videoBrowse != this || probeQueue == null || playback != null || startingPlayback
                    || !canUseSource(provider)) {
                stopTrackProbe();
                return;
            }
            VideoCatalog.Item item = probeQueue.poll();
            if (item == null) {
                stopTrackProbe();
                refresh(highlighted);
                focusResults();
                return;
            }
            status = "Tarkistetaan kieliraitoja…";
            // The number counts the item being probed. For example, with 12 queued, polling one
            // leaves 11 and the label shows 12.
            count.setText(tr(status) + " " + (probeQueue.size() + 1));
            // Connect and read timeouts are kept below the 7 second probe timeout.
            DefaultHttpDataSource.Factory source = new DefaultHttpDataSource.Factory()
                    .setUserAgent("SolleTia")
                    .setConnectTimeoutMs(4_000)
                    .setReadTimeoutMs(4_500)
                    .setAllowCrossProtocolRedirects(true);
            ExoPlayer probe = new ExoPlayer.Builder(MainActivity.this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(source))
                    .build();
            trackProbe = probe;
            // The probe only prepares the stream to read its track list and never starts playing.
            probe.setPlayWhenReady(false);
            probe.addListener(new Player.Listener() {
                @Override public void onTracksChanged(Tracks tracks) {
                    // Tracks can be reported empty while the stream is still preparing, so only a
                    // non-empty result counts. The finish step is posted so the player is not
                    // released from inside its own listener call.
                    if (!tracks.isEmpty()) ui.post(() -> finishMovieProbe(probe, item, tracks));
                }
                @Override public void onPlayerError(PlaybackException error) {
                    ui.post(() -> finishMovieProbe(probe, item, null));
                }
            });
            // If neither tracks nor an error arrive within 7 seconds, the item is treated as a
            // failure and the queue moves on.
            probeTimeout = () -> finishMovieProbe(probe, item, null);
            ui.postDelayed(probeTimeout, 7_000);
            probe.setMediaItem(MediaItem.fromUri(item.url));
            probe.prepare();
        }

        private void finishMovieProbe(ExoPlayer probe, VideoCatalog.Item item, Tracks tracks) {
            // Only the live probe may finish. The tracks, error and timeout callbacks can all fire
            // for one probe, and releaseMovieProbe clears trackProbe, so only the first of them is
            // acted on.
            if (trackProbe != probe) return;
            releaseMovieProbe();
            // Failures are remembered so a later run won't queue the item again. Successes are
            // saved, so observedTracks stops returning null for the item.
            if (tracks == null) probeFailures.add(item.id); else saveObservedTracks(provider, item, tracks);
            checkNextMovie();
        }

        /**
         * The timeout is removed before the player is released, so it cannot fire for a probe that
         * is already gone.
         */
        private void releaseMovieProbe() {
            if (probeTimeout != null) ui.removeCallbacks(probeTimeout);
            probeTimeout = null;
            if (trackProbe != null) {
                ExoPlayer old = trackProbe;
                trackProbe = null;
                old.release();
            }
        }

        private void stopTrackProbe() {
            // The status text is reset only when a run was actually active.
            if (probeQueue != null) status = "";
            probeQueue = null;
            releaseMovieProbe();
        }

        void focusResults() {
            if (!displayed.isEmpty()) results.requestFocus(); else categories.requestFocus();
        }

        void select(VideoCatalog.Item item) {
            // A null selection always counts as a change, so the details and poster are cleared
            // again.
            boolean changed = highlighted != item || item == null;
            highlighted = item;
            if (changed) {
                movieDetails = item;
                poster.setImageDrawable(null);
                coverArea.setVisibility(View.GONE);
                coverTextSpace.setVisibility(View.GONE);
            }
            showDetails();
            if (changed && item != null) loadDetails(item);
        }

        void showDetails() {
            VideoCatalog.Item item = movieDetails;
            if (item == null && selectedGroup == null) {
                itemTitle.setText(tr(loading ? "Ladataan ryhmiä…" : "Valitse ryhmä"));
                description.setText("");
            } else if (item == null) {
                itemTitle.setText(tr(loading ? "Ladataan…" : failed ? "Yritä päivittää" : "Ei sisältöä"));
                description.setText(tr(loading || failed ? "" : series != null
                        ? "Sarjalle ei löytynyt jaksoja."
                        : subtitleFilter != null || audioFilter != null
                        ? "Lähde ei ilmoita valittua kieliraitaa näille nimikkeille."
                        : "Tähän näkymään ei löytynyt sisältöä."));
            } else {
                itemTitle.setText(videoTitle(item, true));
                description.setText(tr(item.category) + (item.description.isEmpty()
                        ? "" : "\n\n" + tr(item.description)));
            }
            playItem.setEnabled(item != null);
            boolean playable = item != null && !item.url.isEmpty();
            // For a playable item with a saved position, the main button restarts from the
            // beginning and the resume button is shown. Entries without a URL read "Avaa".
            playItem.setText(tr(playable ? savedPosition(item) > 0 ? "Alusta" : "Katso" : "Avaa"));
            resumeItem.setVisibility(playable && savedPosition(item) > 0 ? View.VISIBLE : View.GONE);
            // Stars are hidden inside a series.
            star.setVisibility(series == null ? View.VISIBLE : View.GONE);
            star.setEnabled(item != null);
            star.setText(item != null && stars.contains(item.id) ? "★" : "☆");
        }

        void loadDetails(VideoCatalog.Item item) {
            // Each selection gets a new token. The 250 ms delay means that when the highlight
            // moves quickly, only the item still highlighted afterwards loads its artwork.
            int token = ++detailGeneration;
            ui.postDelayed(() -> {
                if (!currentDetails(item, token)) return;
                // Cancelling with interrupt stops the previous download, because loadVideoArtwork
                // checks the interrupt flag between reads.
                if (artworkRequest != null) artworkRequest.cancel(true);
                artworkRequest = artwork.submit(() -> {
                    Bitmap bitmap = loadVideoArtwork(item.image);
                    if (bitmap != null) ui.post(() -> showVideoArtwork(item, token, bitmap));
                    // Only xtream movies missing an image or a description fetch extra details,
                    // and only if the task was not cancelled after the first image.
                    if (provider.kind.equals("xtream") && item.id.startsWith("movie:")
                            && (item.image.isEmpty() || item.description.isEmpty())
                            && !Thread.currentThread().isInterrupted()) {
                        try {
                            VideoCatalog.Item details = VideoCatalog.movieDetails(provider, item);
                            // If the image reference is unchanged, the bitmap already loaded is
                            // reused instead of being downloaded twice.
                            Bitmap detailImage = details.image.equals(item.image)
                                    ? bitmap : loadVideoArtwork(details.image);
                            ui.post(() -> {
                                if (!currentDetails(item, token)) return;
                                movieDetails = details;
                                if (detailImage != null) showVideoArtwork(item, token, detailImage);
                                showDetails();
                            });
                        } catch (Exception ignored) {}
                    }
                });
            }, 250);
        }

        /**
         * Results are applied only if this view is current, no newer selection was made, the same
         * item is still highlighted and the activity is alive.
         */
        private boolean currentDetails(VideoCatalog.Item item, int token) {
            return videoBrowse == this && token == detailGeneration && highlighted == item && !isDestroyed();
        }

        private void showVideoArtwork(VideoCatalog.Item item, int token, Bitmap bitmap) {
            if (!currentDetails(item, token)) return;
            poster.setImageBitmap(bitmap);
            coverArea.setVisibility(View.VISIBLE);
            coverTextSpace.setVisibility(View.VISIBLE);
        }

        private Bitmap loadVideoArtwork(String reference) {
            if (reference.isEmpty() || Thread.currentThread().isInterrupted()) return null;
            // References are resolved against the provider address as a directory. An empty result
            // means there is no usable address.
            String address = Catalog.resolve(provider.address + "/", reference);
            if (address.isEmpty()) return null;
            // Downloads are capped at 4 MiB.
            try (InputStream input = Catalog.limited(Catalog.open(address), 4 * 1024 * 1024);
                 ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                for (int read; !Thread.currentThread().isInterrupted()
                        && (read = input.read(chunk)) != -1; ) data.write(chunk, 0, read);
                if (Thread.currentThread().isInterrupted()) return null;
                byte[] bytes = data.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // When the bounds decode fails, the width and height stay at -1, so the size check
                // rejects the data.
                int size = Math.max(bounds.outWidth, bounds.outHeight);
                if (size <= 0 || size > 12_000) return null;
                // Downsample by powers of two until the longer side is at most 1000 px.
                bounds.inSampleSize = 1;
                while (size / bounds.inSampleSize > 1_000) bounds.inSampleSize *= 2;
                // This second pass decodes the pixels. For example, a 3000 px longer side ends
                // with inSampleSize 4, giving about 750 px.
                bounds.inJustDecodeBounds = false;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            } catch (Exception ignored) {
                return null;
            }
        }

        void showSort() {
            settingsPage("Lajittele ja suodata", new String[]{
                    alphabetical ? "Lähteen järjestys" : "Nimen mukaan (A–Ö)",
                    "Tekstityksen kieli",
                    "Ääniraidan kieli",
                    probeQueue == null ? "Tarkista kieliraidat (enintään 12)"
                            : "Keskeytä raitojen tarkistus",
                    "Poista kielisuodattimet"}, new Runnable[]{
                    () -> { alphabetical = !alphabetical; refresh(highlighted); },
                    () -> pickLanguage(true),
                    () -> pickLanguage(false),
                    this::checkMovieTracks,
                    () -> {
                        // Clearing the filters also cancels a running track check.
                        stopTrackProbe();
                        audioFilter = null;
                        subtitleFilter = null;
                        refresh(null);
                    }});
        }

        void pickLanguage(boolean subtitle) {
            String[] codes = {"fi", "en", "sv", "ru", "no", "da", "de", "fr", "es", "it", "et",
                    "uk", "pl", "tr", "ja", "ko", "zh", "ar"};
            String[] names = new String[codes.length];
            Locale labels = Locale.forLanguageTag(language);
            for (int i = 0; i < codes.length; i++) {
                names[i] = Locale.forLanguageTag(codes[i]).getDisplayLanguage(labels);
            }
            dialog().setTitle(tr(subtitle ? "Tekstityksen kieli" : "Ääniraidan kieli"))
                    .setItems(names, (ignored, which) -> {
                        stopTrackProbe();
                        if (subtitle) subtitleFilter = codes[which]; else audioFilter = codes[which];
                        // A language filter is applied over all categories, so switch to the
                        // all-categories group (empty id) unless it is already shown outside a
                        // series.
                        if (selectedGroup == null || !selectedGroup.id.isEmpty() || series != null) {
                            selectGroup(new VideoCatalog.Group("", "Kaikki kategoriat"));
                        } else refresh(null);
                    })
                    .setNegativeButton(tr("Peruuta"), null).show();
        }

        void chooseCategory() {
            if (series != null) {
                Set<String> categories = new TreeSet<>();
                for (VideoCatalog.Item item : series == null ? titles : episodes) {
                    categories.add(item.category);
                }
                List<String> choices = new ArrayList<>();
                choices.add(series == null ? "Kaikki kategoriat" : "Kaikki kaudet");
                if (series == null) choices.addAll(categories);
                else for (VideoCatalog.Item item : episodes)
                    if (categories.remove(item.category)) choices.add(item.category);
                dialog().setTitle(tr(series == null ? "Kategoriat" : "Kaudet"))
                        .setItems(ts(choices.toArray(new String[0])), (ignored, which) -> {
                            // Entry 0 is the "all" choice and clears the filter.
                            category = which == 0 ? null : choices.get(which);
                            refresh(null);
                            focusResults();
                        })
                        .setNegativeButton(tr("Sulje"), null).show();
            } else enterGroups(false);
        }

        void search() {
            stopTrackProbe();
            if (series != null) leaveSeries();
            LinearLayout box = form();
            EditText input = field(box, "Nimi", query, 1);
            AlertDialog window = dialog()
                    .setTitle(tr("Haku") + " · " + tr(section.title))
                    .setView(box)
                    .setPositiveButton(tr("Hae"), (ignored, which) -> {
                        // The query is lowercased with Locale.ROOT, so matching does not depend on
                        // the device language.
                        String typed = input.getText().toString().trim()
                                .toLowerCase(Locale.ROOT);
                        if (selectedGroup == null || !selectedGroup.id.isEmpty()) {
                            selectGroup(new VideoCatalog.Group("", "Kaikki kategoriat"));
                        }
                        query = typed;
                        category = null;
                        refresh(null);
                        // While loading, the list may still be empty, so focusResults falls back
                        // to the categories button.
                        if (loading) focusResults(); else results.requestFocus();
                    })
                    .setNeutralButton(tr("Tyhjennä"), (ignored, which) -> {
                        query = "";
                        refresh(null);
                        focusResults();
                    })
                    .setNegativeButton(tr("Peruuta"), null)
                    .create();
            showForm(window, box, input);
        }

        void toggleStar() {
            if (videoBrowse != this || highlighted == null) return;
            // If the id was not present, remove returns false and the id is added, so each call
            // toggles the star.
            if (!stars.remove(highlighted.id)) stars.add(highlighted.id);
            // The preferences get their own copy of the set rather than the live stars set.
            settings.edit().putStringSet(favoritesKey, new HashSet<>(stars)).apply();
            syncViewer(favoritesKey, new JSONArray(stars));
            refresh(highlighted);
        }

        void openItem() {
            stopTrackProbe();
            if (videoBrowse != this || highlighted == null) return;
            // An entry without a URL is a series and opens its episode list.
            if (highlighted.url.isEmpty()) loadSeries(highlighted);
            else playHighlighted(savedPosition(highlighted) > 0);
        }

        void playHighlighted(boolean resume) {
            stopTrackProbe();
            if (highlighted == null || highlighted.url.isEmpty()) return;
            // The next episode is the following entry in episodes. There is none for the last
            // episode or for an item not in the list.
            int item = episodes.indexOf(highlighted);
            VideoCatalog.Item next = item >= 0 && item + 1 < episodes.size()
                    ? episodes.get(item + 1) : null;
            watchVideo(highlighted, next, resume);
        }

        void playNext() {
            if (videoBrowse != this || nextVideo == null) return;
            VideoCatalog.Item item = nextVideo;
            // The episode after the next one is found before playback is closed and the list
            // refreshed.
            int index = episodes.indexOf(item);
            VideoCatalog.Item after = index >= 0 && index + 1 < episodes.size()
                    ? episodes.get(index + 1) : null;
            closePlayback();
            // Switch the season filter to the episode's own category so it can be highlighted
            // after the refresh.
            category = item.category;
            refresh(item);
            watchVideo(item, after, true);
        }
    }
}
