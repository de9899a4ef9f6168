package fi.solletia.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private Future<?> artworkRequest;
    private LinearLayout home;
    private boolean isAccountForeground;
    private Catalog.Channel languageCheckedChannel;
    private ListView list;
    private LiveOverlay liveOverlay;
    private ExoPlayer media;
    private VideoCatalog.Item nextVideo;
    private Palette palette;
    private LinearLayout playback;
    private boolean playbackFailed;
    private TextView playbackProgramme;
    private TextView playbackStatus;
    private Catalog.Channel playing;
    private VideoCatalog.Item playingVideo;
    private Catalog.Channel previousLive;
    private StreamVariants.Variant quality;
    private Runnable reconnectTask;
    private boolean resumeVideo;
    private int retryCount;
    private FrameLayout root;
    private ProgressBar seekProgress;
    private Catalog.Channel selected;
    private SharedPreferences settings;
    private Catalog.Source source;
    private Runnable stallCheck;
    private boolean startingPlayback;
    private Dialog sunshinePreview;
    private boolean useAlternateTransport;
    private Catalog.Channel variantCacheChannel;
    private VideoBrowse videoBrowse;
    private boolean videoComplete;
    private long videoStartedAt;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<Catalog.Channel> visible = new ArrayList<>();
    private final Map<String, Catalog.Source> profiles = new LinkedHashMap<>();
    private int originalLanguageMatches = -1;
    /**
     * Holds up to 384 track summaries in memory in front of the copies kept in settings.
     */
    private final LruCache<String, ObservedTracks> watchedTracks = new LruCache<>(384);
    private List<Catalog.Channel> liveSequence = Collections.emptyList();
    private List<StreamVariants.Variant> variantCache = Collections.emptyList();

    /**
     * One row of the continue-watching list: the stored entry, plus its position read from
     * settings.
     */
    private static final class ResumeEntry {
        final Catalog.Source playlist;
        final VideoCatalog.Item video;
        final int position;
        final int duration;
        final long updated;

        ResumeEntry(Catalog.Source playlist, VideoCatalog.Item video, int position, int duration, long updated) {
            this.playlist = playlist;
            this.video = video;
            this.position = position;
            this.duration = duration;
            this.updated = updated;
        }
    }

    private void closeVideos(boolean restore) {
        if (videoBrowse == null) return;
        // Cancels artwork loading before the panel goes away.
        Future<?> request = artworkRequest;
        if (request != null) request.cancel(true);
        // The focus target is read before videoBrowse is cleared, and it is restored only if it is
        // still on screen.
        View returnView = videoBrowse.returnFocus;
        videoBrowse.stopTrackProbe();
        root.removeView(videoBrowse.panel);
        videoBrowse = null;
        home.setVisibility(View.VISIBLE);
        if (restore && returnView != null && returnView.isShown()) returnView.requestFocus();
    }

    private String progressKey(VideoCatalog.Item item) {
        return progressKey(source.key(), item.id);
    }

    private String progressKey(String profile, String video) {
        return viewerKey("video.position." + profile + "." + video);
    }

    private int savedPosition(VideoCatalog.Item item) {
        return settings.getInt(progressKey(item), 0);
    }

    private void saveVideoPosition() {
        // Completed or failed playback must not overwrite the last good position.
        if (playingVideo == null || media == null || videoComplete || playbackFailed) return;
        int position = positionMillis(media.getCurrentPosition());
        // Positions under two seconds are not worth resuming, and an unchanged position would only
        // cause a redundant write and sync.
        if (position < 2000 || position == savedPosition(playingVideo)) return;
        String key = progressKey(playingVideo);
        SharedPreferences.Editor edit = settings.edit().putInt(key, position);
        rememberVideo(playingVideo, edit);
        edit.apply();
        syncViewer(key, position);
    }

    private String resumeListKey(String profile, String group) {
        return viewerKey("video.recent." + profile + "." + group);
    }

    private JSONArray resumeList(String key) {
        try { return new JSONArray(settings.getString(key, "[]")); }
        catch (JSONException ignored) { return new JSONArray(); }
    }

    private void rememberVideo(VideoCatalog.Item item, SharedPreferences.Editor edit) {
        String group = item.episode > 0 ? "series" : "movies";
        String key = resumeListKey(source.key(), group);
        JSONArray current = resumeList(key);
        JSONObject first = current.optJSONObject(0);
        int duration = positionMillis(media.getDuration());
        // The newest entry already describes this viewing session.
        if (first != null && item.id.equals(first.optString("id")) && first.optLong("updated") == videoStartedAt && first.optInt("duration") == duration) return;
        try {
            JSONArray next = new JSONArray();
            next.put(new JSONObject().put("id", item.id).put("name", item.name).put("category", item.category)
                    .put("url", item.url).put("season", item.season).put("episode", item.episode)
                    .put("series", item.seriesName).put("duration", duration).put("updated", videoStartedAt));
            // Rebuilds the list newest first and caps it at 20. Older copies of this video are
            // dropped, and so are entries whose saved position is 0 or missing.
            for (int index = 0; index < current.length() && next.length() < 20; index++) {
                JSONObject old = current.optJSONObject(index);
                if (old == null || item.id.equals(old.optString("id"))) continue;
                if (settings.getInt(progressKey(source.key(), old.optString("id")), 0) > 0) next.put(old);
            }
            edit.putString(key, next.toString());
            syncViewer(key, next.toString());
        } catch (JSONException ignored) {}
    }

    private void addResumeEntries(List<ResumeEntry> target, Catalog.Source profile, VideoCatalog.Section section) {
        String group = section == VideoCatalog.Section.MOVIES ? "movies" : "series";
        JSONArray current = resumeList(resumeListKey(profile.key(), group));
        for (int index = 0; index < current.length(); index++) {
            JSONObject saved = current.optJSONObject(index);
            // Entries without an id or url cannot be played, and a zero position means nothing is
            // left to resume.
            if (saved == null || saved.optString("id").isEmpty() || saved.optString("url").isEmpty()) continue;
            int position = settings.getInt(progressKey(profile.key(), saved.optString("id")), 0);
            if (position <= 0) continue;
            // Artwork fields are left empty because the resume list does not store them.
            VideoCatalog.Item item = new VideoCatalog.Item(saved.optString("id"), saved.optString("name"),
                    saved.optString("category"), "", "", saved.optString("url"), saved.optInt("season"),
                    saved.optInt("episode"), saved.optString("series"));
            target.add(new ResumeEntry(profile, item, position, saved.optInt("duration"), saved.optLong("updated")));
        }
    }

    private void continueWatching(VideoCatalog.Section section) {
        if (!requireViewingProfile(() -> continueWatching(section))) return;
        List<ResumeEntry> entries = new ArrayList<>();
        // A null section lists every xtream profile's movies and series together, newest first.
        // Otherwise only the current source's section is listed.
        if (section == null) {
            for (Catalog.Source profile : profiles.values()) {
                if (!"xtream".equals(profile.kind)) continue;
                addResumeEntries(entries, profile, VideoCatalog.Section.MOVIES);
                addResumeEntries(entries, profile, VideoCatalog.Section.SERIES);
            }
            entries.sort(Comparator.comparingLong((ResumeEntry entry) -> entry.updated).reversed());
        } else if (source != null) addResumeEntries(entries, source, section);
        if (entries.isEmpty()) { message("Jatka katselua", "Ei keskeneräisiä videoita."); return; }
        // The namespace is captured now so that a row picked after the viewer has changed is
        // ignored by resumeEntry.
        String profile = syncNamespace();
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return entries.size(); }
            @Override public Object getItem(int position) { return entries.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View view, ViewGroup parent) {
                ResumeEntry entry = entries.get(position);
                // Recycled rows are reused as they are; the code below expects child 0 to be the
                // title, child 1 the meta line and child 2 the progress bar.
                LinearLayout row = view == null ? column() : (LinearLayout) view;
                if (view == null) {
                    row.setPadding(dp(16), dp(7), dp(16), dp(7));
                    TextView title = label("", 17, palette.fg);
                    title.setMaxLines(2);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(title);
                    TextView meta = label("", 13, palette.muted);
                    meta.setSingleLine(true);
                    meta.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(meta);
                    ProgressBar progress = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleHorizontal);
                    progress.setProgressTintList(ColorStateList.valueOf(palette.accent));
                    progress.setMax(1000);
                    row.addView(progress, new LinearLayout.LayoutParams(dp(140), dp(4)));
                }
                boolean series = entry.video.episode > 0;
                String title = series && !entry.video.seriesName.isEmpty()
                    ? entry.video.seriesName + " · " + videoTitle(entry.video, true) : videoTitle(entry.video, true);
                ((TextView) row.getChildAt(0)).setText(title);
                String meta = tr(series ? "Sarjat" : "Elokuvat") + " · " + resumeTime(entry.position);
                if (entry.duration > 0) meta += " / " + resumeTime(entry.duration);
                if (section == null && profiles.size() > 1) meta += " · " + profileName(entry.playlist);
                ((TextView) row.getChildAt(1)).setText(meta);
                ProgressBar progress = (ProgressBar) row.getChildAt(2);
                progress.setVisibility(entry.duration <= 0 ? View.GONE : View.VISIBLE);
                // Permille of the saved position; the long math keeps position times 1000 from
                // overflowing int, so 30 of 90 minutes gives 1800000 * 1000 / 5400000 = 333. The
                // cap holds the bar at 1000 if a saved position exceeds the stored duration.
                if (entry.duration > 0) progress.setProgress((int) Math.min(1000L, entry.position * 1000L / entry.duration));
                return row;
            }
        };
        dialog().setTitle(tr("Jatka katselua")).setAdapter(adapter, (dialogInterface, index) -> resumeEntry(entries.get(index), profile))
            .setNegativeButton(tr("Sulje"), null).show();
    }

    /**
     * Hours appear only when needed: 3725000 ms gives "1:02:05" and 125000 ms gives "2:05".
     */
    private static String resumeTime(int millis) {
        long seconds = millis / 1000L;
        return seconds >= 3600L ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600L, (seconds / 60L) % 60L, seconds % 60L)
            : String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    private void resumeEntry(ResumeEntry entry, String profile) {
        // The viewer must be the same one that opened the list.
        if (!profile.equals(syncNamespace()) || !requirePremium()) return;
        // Re-checked after loading, since the viewer or playlist may have changed meanwhile.
        Runnable play = () -> {
            if (!isAccountForeground || !profile.equals(syncNamespace()) || source == null
                    || !source.key().equals(entry.playlist.key()) || savedPosition(entry.video) <= 0) return;
            watchVideo(entry.video, null, true);
        };
        // A video from another known playlist loads that playlist first and then runs the same
        // checks. A playlist that is no longer in profiles is ignored silently.
        if (source != null && source.key().equals(entry.playlist.key())) play.run();
        else if (profiles.containsKey(entry.playlist.key())) {
            toast("Ladataan kanavia…");
            loadSource(entry.playlist, null, play);
        }
    }

    private void watchVideo(VideoCatalog.Item item, VideoCatalog.Item continuation, boolean resume) {
        // The track probe is stopped even when the guards below refuse to start playback.
        if (videoBrowse != null) videoBrowse.stopTrackProbe();
        if (playback != null || startingPlayback || sunshinePreview != null || source == null
                || !isXtream(source) || !requirePremium()) return;
        // An open browse panel that belongs to another provider must not start this source's
        // video.
        if (videoBrowse != null && !source.key().equals(videoBrowse.provider.key())) return;
        playingVideo = item;
        // This timestamp becomes the entry's "updated" value, so it also identifies the viewing
        // session in rememberVideo.
        videoStartedAt = System.currentTimeMillis();
        nextVideo = continuation;
        resumeVideo = resume;
        showPlayback(asChannel(item));
    }

    /**
     * With included set, the season prefix is added, so season 2, episode 5 reads season label +
     * "2 " + episode label + "5 · " + name.
     */
    private String videoTitle(VideoCatalog.Item item, boolean included) {
        if (item.episode <= 0) return tr(item.name);
        String episode = tr("Jaksotunnus");
        String season = tr("Kausitunnus");
        return (included ? season + item.season + " " : "") + episode + item.episode + " · " + tr(item.name);
    }

    /**
     * Videos are played through the same path as live channels, wrapped as a channel.
     */
    private Catalog.Channel asChannel(VideoCatalog.Item item) {
        return new Catalog.Channel(item.id, videoTitle(item, true), item.category, "", item.url);
    }

    private String trackCacheKey(Catalog.Source profile, VideoCatalog.Item item) {
        return "vod.tracks." + Catalog.fingerprint(profile.key() + "|" + item.id);
    }

    /**
     * The memory cache is checked first, then settings. An unparsable stored value returns null
     * and is not cached.
     */
    private ObservedTracks observedTracks(Catalog.Source profile, VideoCatalog.Item item) {
        String key = trackCacheKey(profile, item);
        ObservedTracks cached = watchedTracks.get(key);
        if (cached == null && settings.contains(key)) {
            try { watchedTracks.put(key, cached = new ObservedTracks(new JSONObject(settings.getString(key, "{}")))); }
            catch (JSONException ignored) {}
        }
        return cached;
    }

    private void saveObservedTracks(Catalog.Source profile, VideoCatalog.Item item, Tracks tracks) {
        // Empty tracks are not stored, so earlier observations are kept.
        if (tracks.isEmpty()) return;
        String key = trackCacheKey(profile, item);
        ObservedTracks observed = new ObservedTracks(tracks);
        watchedTracks.put(key, observed);
        settings.edit().putString(key, accountPayload("audio", new JSONArray(observed.audio),
            "text", new JSONArray(observed.subtitles)).toString()).apply();
    }

    private void showLiveOverlay() {
        // Applies only to live playback, and only one overlay exists at a time.
        if (playingVideo != null || liveOverlay != null) return;
        liveOverlay = new LiveOverlay();
        liveOverlay.show();
        slideFromLeft(liveOverlay.panel);
    }

    private void hideLiveOverlay() {
        if (liveOverlay == null) return;
        liveOverlay.releaseSearch();
        liveOverlay.stage.removeView(liveOverlay.panel);
        liveOverlay = null;
        if (playback != null) showControls();
    }

    private void zap(int delta) {
        // A channel missing from the sequence makes the index -1 and the zap a no-op. The ends do
        // not wrap around.
        int index = liveSequence.indexOf(playing);
        int target = index + delta;
        if (index < 0 || target < 0 || target >= liveSequence.size()) return;
        tuneLive(liveSequence.get(target));
    }

    private void tuneLive(Catalog.Channel channel) {
        if (playing == channel) return;
        // Locked channels are tuned only once authorization succeeds.
        if (locked(channel)) authorizeChannel(() -> tuneUnlocked(channel));
        else tuneUnlocked(channel);
    }

    private void tuneUnlocked(Catalog.Channel channel) {
        // Checked again because this may run after authorization, when the state may have changed.
        if (playback == null || playing == channel || !canStartPlayback(channel)) return;
        // Test channels are never recorded as the previous live channel.
        if (playing != null && !isTestChannel(playing)) previousLive = playing;
        // Per-channel state, including the retry budget, is reset before the new channel starts.
        useAlternateTransport = false;
        languageCheckedChannel = null;
        originalLanguageMatches = -1;
        quality = null;
        variantCacheChannel = null;
        variantCache = Collections.emptyList();
        retryCount = 0;
        if (visible.contains(channel)) {
            selected = channel;
            list.setSelection(visible.indexOf(channel));
        }
        startChannel(channel);
    }

    private boolean reconnect() {
        // Only live network streams are retried, at most three times, with one pending retry at a
        // time.
        if (playingVideo != null || playing == null || playing.url.startsWith("android.resource://")
                || retryCount >= 3 || reconnectTask != null) return false;
        Catalog.Channel previous = playing;
        retryCount++;
        previewMessage("Yhdistetään uudelleen…");
        playbackStatus.setText(tr(previous.name) + " · " + tr("Yhdistetään uudelleen…")
                + " " + retryCount + "/3");
        if (liveOverlay == null) showControls();
        reconnectTask = () -> {
            // The task clears itself first, and restarts only if the same channel is still playing
            // in an open panel.
            reconnectTask = null;
            if (playing == previous && playback != null) startChannel(previous);
        };
        // The delay grows linearly: 1500, 3000 and then 4500 ms.
        ui.postDelayed(reconnectTask, retryCount * 1500L);
        return true;
    }

    /**
     * Both the pending reconnect and the stall check are dropped together.
     */
    private void cancelReconnect() {
        if (reconnectTask != null) ui.removeCallbacks(reconnectTask);
        reconnectTask = null;
        if (stallCheck != null) ui.removeCallbacks(stallCheck);
        stallCheck = null;
    }

    private void updatePlaybackPanel() {
        if (media == null || playing == null || playbackFailed) return;
        if (playingVideo == null && playbackProgramme != null) {
            String programme = programmeLine(playing, System.currentTimeMillis(), true);
            // The text is set only when it changed, which avoids needless relayouts on every tick.
            if (!programme.contentEquals(playbackProgramme.getText())) playbackProgramme.setText(programme);
        }
        if (playingVideo != null && seekProgress != null) {
            int duration = positionMillis(media.getDuration());
            // Progress is left as it is while the duration is still unknown.
            if (duration <= 0) return;
            int position = positionMillis(media.getCurrentPosition());
            seekProgress.setMax(duration);
            seekProgress.setProgress(position);
            playbackProgramme.setText(elapsed(position) + " / " + elapsed(duration));
        }
    }

    /**
     * Minutes are not folded into hours, so 3725000 ms shows as "62:05".
     */
    private static String elapsed(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void seekVideo(int deltaMillis) {
        if (playingVideo == null || media == null || positionMillis(media.getDuration()) <= 0) return;
        // Clamps to [0, duration - 1]; with a 60000 ms duration, 55000 ms plus 10000 gives 59999.
        int target = Math.max(0, Math.min(positionMillis(media.getDuration()) - 1,
                positionMillis(media.getCurrentPosition()) + deltaMillis));
        media.seekTo(target);
        updatePlaybackPanel();
        queueHideControls();
    }

    private String resolution() {
        if (media == null || media.getVideoSize().width <= 0 || media.getVideoSize().height <= 0) return tr("Ei saatavilla");
        return media.getVideoSize().width + " × " + media.getVideoSize().height;
    }

    private String frameRate() {
        // The chosen variant comes first, then the decoder's format, then the variants matching
        // the current size.
        if (quality != null && !quality.fps.isEmpty()) return quality.fps + " fps";
        if (media == null) return tr("Ei saatavilla");
        Format format = media.getVideoFormat();
        if (format != null && format.frameRate > 0f) return format.frameRate + " fps";
        String fps = "";
        for (StreamVariants.Variant variant : variantCache) {
            if (variant.height != media.getVideoSize().height || variant.width != media.getVideoSize().width) continue;
            // Variants of the same size with different rates are ambiguous, so no rate is shown.
            if (!fps.isEmpty() && !fps.equals(variant.fps)) return tr("Ei saatavilla");
            fps = variant.fps;
        }
        return fps.isEmpty() ? tr("Ei saatavilla") : fps + " fps";
    }

    private void playbackInformation() {
        withStreamVariants(this::showPlaybackInformation);
    }
}
