package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private BrowserDialog browserDialog;
    private Button channelBack;
    private View controls;
    private Button favoriteOrderButton;
    private String group;
    private ListView groupList;
    private int homePage;
    private IdleSaver idleSaver;
    private IntroArtwork intro;
    private boolean isAccountForeground;
    private Catalog.Channel languageCheckedChannel;
    private ListView list;
    private LiveOverlay liveOverlay;
    private ExoPlayer media;
    private boolean mediaReady;
    private View navigationDrawer;
    private long nextAccountRefresh;
    private VideoCatalog.Item nextVideo;
    private LinearLayout playback;
    private boolean playbackBackArmed;
    private AlertDialog playbackDialog;
    private Catalog.Channel playing;
    private VideoCatalog.Item playingVideo;
    private boolean previewing;
    private StreamVariants.Variant quality;
    private Button resumeLiveButton;
    private boolean resumeVideo;
    private int retryCount;
    private View screenBlank;
    private Button searchButton;
    private Catalog.Channel selected;
    private long sleepAt;
    private Button sources;
    private boolean startingPlayback;
    private boolean startupPending;
    private Dialog sunshinePreview;
    private SubtitleView timedCaption;
    private Button timer;
    private boolean useAlternateTransport;
    private VideoBrowse videoBrowse;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final ExecutorService channelCleanupWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService shortGuideWorker = Executors.newSingleThreadExecutor();
    private final List<Catalog.Channel> visible = new ArrayList<>();
    private final ExecutorService artwork = Executors.newSingleThreadExecutor();
    private long lastInteraction = SystemClock.elapsedRealtime();
    private int originalLanguageMatches = -1;
    private final ExecutorService accountWorker = Executors.newSingleThreadExecutor();
    private final ChannelLogos channelLogos = new ChannelLogos();
    private String language = "en";
    // Key that woke the screen; its remaining events are swallowed until it is released.
    private int wakeKey = 0;
    /**
     * Hides the controls only while the current player is actually playing and has not failed, so
     * a stalled or broken stream keeps them on screen. It never hides them during preview or under
     * the live overlay. Focus moves to the playback view so the next key goes through the
     * full-screen key handling.
     */
    private final Runnable hideControls = () -> {
        if (previewing || liveOverlay != null || controls == null) return;
        ExoPlayer current = media;
        if (current != null && current.isPlaying() && !playbackFailed) {
            playbackBackArmed = false;
            controls.setVisibility(View.GONE);
            playback.requestFocus();
        }
    };
    private final ExecutorService leaseWorker = Executors.newSingleThreadExecutor();

    @Override
    protected void onStart() {
        super.onStart();
        isAccountForeground = true;
        nextAccountRefresh = 0;
        refreshAccount();
        openStartupScreen();
    }

    /**
     * The track probe is stopped first. If a start is still in progress, its lease and pending
     * video state are dropped so the start does not resume a video after the activity returns.
     */
    @Override
    protected void onStop() {
        if (videoBrowse != null) {
            videoBrowse.stopTrackProbe();
        }
        isAccountForeground = false;
        if (browserDialog != null) browserDialog.dismiss();
        if (sunshinePreview != null) sunshinePreview.dismiss();
        if (startingPlayback) {
            releasePlaybackLease();
            nextVideo = null;
            playingVideo = null;
            resumeVideo = false;
        }
        dismissIdleSaver();
        finishIntro(false);
        closePlayback();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        finishIntro(false);
        // Pending UI callbacks are removed before the executors shut down. Account and lease work
        // use shutdown(), so their queued tasks still run; the other pools use shutdownNow(),
        // which interrupts running work and discards queued work.
        ui.removeCallbacksAndMessages(null);
        workers.shutdownNow();
        accountWorker.shutdown();
        leaseWorker.shutdown();
        channelCleanupWorker.shutdownNow();
        shortGuideWorker.shutdownNow();
        artwork.shutdownNow();
        channelLogos.close();
        super.onDestroy();
    }

    /**
     * Builds a single-choice list of the supported audio or text tracks. For text, an "off" entry
     * comes first. Each label shares its index with selections.
     */
    private void chooseTrack(boolean text) {
        ExoPlayer current = media;
        if (current == null || !mediaReady) {
            toast("Odota, että lähetys avautuu.");
            return;
        }
        int trackType = text ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        List<TrackSelectionOverride> selections = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        int selected = -1;
        for (Tracks.Group group : current.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                // An undetermined or empty language code gets no language suffix. Other codes are
                // shown in the app's language, with '_' turned into '-' so tags such as "pt_BR"
                // parse.
                String language = format.language == null || format.language.isEmpty()
                        || format.language.equals(C.LANGUAGE_UNDETERMINED) ? ""
                        : Locale.forLanguageTag(format.language.replace('_', '-'))
                                .getDisplayLanguage(Locale.forLanguageTag(this.language));
                String name = format.label == null || format.label.isEmpty()
                        ? tr("Raita ") + (labels.size() + 1)
                        : format.label;
                if (!language.isEmpty() && !name.equalsIgnoreCase(language)) name += " · " + language;
                // Recorded before the add, so it is the index this track is about to take.
                if (group.isTrackSelected(index)) selected = labels.size();
                if (!text && format.channelCount > 0) {
                    // Common layouts get their usual names: 8 channels become "7.1" and 6 become
                    // "5.1". Other counts are shown as a number.
                    name += " · " + (format.channelCount == 8 ? "7.1"
                            : format.channelCount == 6 ? "5.1"
                            : format.channelCount == 2 ? "2.0" : Integer.toString(format.channelCount));
                }
                labels.add(name);
                selections.add(new TrackSelectionOverride(group.getMediaTrackGroup(), index));
            }
        }
        // The alternate transport is offered even when no subtitle track was found, so the chooser
        // can still open with only "off" and that button.
        boolean offerAlternateTransport = text && canTryAlternateTransport();
        if (labels.isEmpty() && !offerAlternateTransport) {
            toast(text ? "Toistin ei löytänyt tekstitysraitoja." : "Toistin ei löytänyt ääniraitoja.");
            return;
        }
        if (text) {
            labels.add(0, tr("Pois käytöstä"));
            selections.add(0, null);
            // Shifts the selection past the inserted "off" entry. When no subtitle track was
            // selected, -1 becomes 0, so "off" is checked.
            selected++;
        }
        ui.removeCallbacks(hideControls);
        AlertDialog.Builder chooser = dialog().setTitle(tr(text ? "Tekstitys" : "Ääniraita"));
        if (offerAlternateTransport) {
            chooser.setNeutralButton(tr("Kokeile toista lähetysmuotoa"), (dialog, item) -> {
                // Ignored if the player was replaced while the dialog was open. Quality and retry
                // count reset so the restart begins from scratch on the other transport.
                if (media != current || playing == null) return;
                clearLanguageCheck();
                languageCheckedChannel = playing;
                originalLanguageMatches = -1;
                useAlternateTransport = !useAlternateTransport;
                quality = null;
                retryCount = 0;
                startChannel(languageCheckedChannel);
            });
        }
        AlertDialog dialog = chooser
                .setSingleChoiceItems(labels.toArray(new String[0]), selected, (dialog1, choice) -> {
                    // A stale dialog from an earlier player changes nothing, but it is still
                    // dismissed.
                    if (media == current) {
                        clearLanguageCheck();
                        languageCheckedChannel = playing;
                        originalLanguageMatches = -1;
                        // A null override (the "off" entry) disables the track type. Otherwise it
                        // replaces any earlier override of that type.
                        TrackSelectionOverride override = selections.get(choice);
                        TrackSelectionParameters.Builder builder = current.getTrackSelectionParameters()
                                .buildUpon()
                                .clearOverridesOfType(trackType)
                                .setTrackTypeDisabled(trackType, override == null);
                        if (override != null) builder.setOverrideForType(override);
                        // Clears the caption on screen so a cue from the old track does not linger
                        // until the new one arrives.
                        if (text) timedCaption.setCues(Collections.emptyList());
                        current.setTrackSelectionParameters(builder.build());
                    }
                    dialog1.dismiss();
                })
                .setNegativeButton(tr("Sulje"), null)
                .create();
        playbackDialog = dialog;
        dialog.setOnDismissListener(dismissed -> {
            playbackDialog = null;
            queueHideControls();
        });
        dialog.show();
    }

    private void timerMenu() {
        String[] labels = ts("Pois käytöstä", "1 min", "15 min", "30 min",
                "1 tunti", "1 h 30 min", "2 tuntia");
        ui.removeCallbacks(hideControls);
        AlertDialog dialog = dialog()
                .setTitle(tr("Uniajastin"))
                .setItems(labels, (dialogInterface, which) -> {
                    // Must stay parallel to the labels above. A choice of 0 disables the timer.
                    int[] values = {0, 1, 15, 30, 60, 90, 120};
                    int minutes = values[which];
                    // Minutes are multiplied as a long. For example, 120 min gives 7,200,000 ms
                    // from now.
                    sleepAt = minutes == 0 ? 0 : SystemClock.elapsedRealtime() + minutes * 60_000L;
                    updateTimerLabel();
                })
                .setNegativeButton(tr("Sulje"), null)
                .create();
        playbackDialog = dialog;
        dialog.setOnDismissListener(dismissed -> {
            playbackDialog = null;
            queueHideControls();
        });
        dialog.show();
    }

    private void updateTimerLabel() {
        if (playback == null || timer == null) return;
        // Rounds up to whole minutes. For example, 61,000 ms left gives (61,000 + 59,999) / 60,000
        // = 2. An overdue timer gives a negative value, which is clamped to 0 below.
        long minutes = (sleepAt - SystemClock.elapsedRealtime() + 59_999) / 60_000;
        String text = sleepAt > 0 ? tr("Uni · ") + Math.max(0, minutes) + tr(" min") : tr("Uniajastin");
        // Text and visibility are set only when they change, which avoids a relayout on every
        // refresh.
        if (!text.contentEquals(timer.getText())) timer.setText(text);
        int visibility = sleepAt > 0 ? View.VISIBLE : View.GONE;
        if (timer.getVisibility() != visibility) timer.setVisibility(visibility);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The order matters. Any key first dismisses the idle saver, then ends the intro, then
        // restores a blanked screen, and is consumed at each of these steps. The key that woke the
        // screen is remembered so its repeats and its UP event do not also act.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (intro == null) startupPending = false;
            lastInteraction = SystemClock.elapsedRealtime();
            if (idleSaver != null) {
                wakeKey = event.getKeyCode();
                dismissIdleSaver();
                return true;
            }
        }
        if (intro != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishIntro(true);
            return true;
        }
        if (screenBlank != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            wakeKey = event.getKeyCode();
            restoreScreen();
            return true;
        }
        // 0 is KEYCODE_UNKNOWN, so it stands for "no wake key pending".
        if (wakeKey != 0 && event.getKeyCode() == wakeKey) {
            if (event.getAction() == KeyEvent.ACTION_UP) wakeKey = 0;
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            // Any key other than Back disarms the double-Back close.
            if (key != KeyEvent.KEYCODE_BACK) playbackBackArmed = false;
            View focus = getCurrentFocus();
            if (navigationDrawer == null && key == KeyEvent.KEYCODE_MENU && playbackDialog == null) {
                settingsMenu();
                return true;
            }
            if (navigationDrawer != null) {
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    closeDrawer();
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) return true;
            }
            if (liveOverlay != null && key == KeyEvent.KEYCODE_DPAD_LEFT
                    && focus == liveOverlay.channels) {
                liveOverlay.focusGroups();
                return true;
            }
            if (videoBrowse != null && playback == null && key == KeyEvent.KEYCODE_DPAD_LEFT
                    && focus == videoBrowse.results) {
                if (videoBrowse.series != null) videoBrowse.leaveSeries();
                else if (videoBrowse.selectedGroup != null) videoBrowse.enterGroups(false);
                else openDrawer();
                return true;
            }
            if (navigationDrawer == null && (playback == null || previewing)
                    && videoBrowse == null
                    && handleHomeDirection(key, focus, event.getRepeatCount())) {
                return true;
            }
        }

        // Full-screen playback keys: while the controls are hidden, left/right zap or seek
        // and down opens the live overlay.
        if (!previewing && playback != null && playbackDialog == null
                && liveOverlay == null
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                togglePlayback();
                showControls();
                return true;
            }
            if (key == KeyEvent.KEYCODE_CHANNEL_UP
                    || key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                if (playingVideo == null) zap(key == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1);
                return true;
            }
            // This range covers up, down, left, right and center.
            if (key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER) {
                if (controls.getVisibility() != View.VISIBLE) {
                    if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        showControls();
                        if (playingVideo == null) {
                            zap(key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                        } else {
                            seekVideo(key == KeyEvent.KEYCODE_DPAD_RIGHT ? 10_000 : -10_000);
                        }
                        return true;
                    }
                    if (playingVideo == null && key == KeyEvent.KEYCODE_DPAD_DOWN) showLiveOverlay();
                    else showControls();
                    return true;
                }
                queueHideControls();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns true when the key was consumed on the home pages. homePage 1 is the group list and 2
     * is the channel list.
     */
    private boolean handleHomeDirection(int key, View focus, int repeatCount) {
        boolean left = key == KeyEvent.KEYCODE_DPAD_LEFT;
        boolean right = key == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean up = key == KeyEvent.KEYCODE_DPAD_UP;
        boolean down = key == KeyEvent.KEYCODE_DPAD_DOWN;

        // Left opens the drawer only on a fresh press, so holding left does not carry on through
        // further pages.
        if (focus == sources && left && repeatCount == 0) {
            openDrawer();
            return true;
        }
        if (homePage == 1) {
            if (focus != groupList) return false;
            if (left && repeatCount == 0) navigateHome(0);
            // Left and right are consumed on the group list so focus cannot leave it sideways.
            return left || right;
        }
        if (homePage != 2) return false;
        if (focus == list) {
            if (left && repeatCount == 0) navigateHome(1);
            // With an empty list, up and down are not consumed.
            if ((!up && !down) || list.getCount() <= 0) return left || right;
            // Up/down on the channel list are handled here so the selection and preview stay in step.
            int position = list.getSelectedItemPosition();
            if (position == 0 && up) {
                if (resumeLiveButton.isShown()) resumeLiveButton.requestFocus();
                else searchButton.requestFocus();
            } else {
                // With no selection (-1) the target is the first row. Otherwise it moves one row,
                // clamped to the last row.
                int target = position >= 0
                        ? Math.min(list.getCount() - 1, position + (down ? 1 : -1))
                        : 0;
                if (target != position) {
                    selected = visible.get(target);
                    list.setSelection(target);
                    updatePreviewProgramme();
                }
            }
            return true;
        }
        if (focus == searchButton || focus == channelBack || focus == favoriteOrderButton
                || focus == resumeLiveButton) {
            if (up) {
                sources.requestFocus();
                return true;
            }
            if (down) {
                if (list.getCount() > 0) list.requestFocus();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (navigationDrawer != null) {
            closeDrawer();
            return;
        }
        // Back during a start cancels the start and does nothing else.
        if (startingPlayback) {
            releasePlaybackLease();
            nextVideo = null;
            playingVideo = null;
            resumeVideo = false;
            return;
        }
        if (idleSaver != null) {
            dismissIdleSaver();
        } else if (screenBlank != null) {
            restoreScreen();
        } else if (liveOverlay != null && liveOverlay.searchBar.isShown()) {
            liveOverlay.closeSearch();
        } else if (liveOverlay != null) {
            hideLiveOverlay();
        } else if (playback != null && !previewing) {
            // Live channels shrink back to the preview; otherwise a second Back closes playback.
            if (playingVideo == null && playing != null && !isTestChannel(playing)) {
                shrinkToPreview();
                return;
            }
            if (playbackBackArmed) {
                closePlayback();
            } else {
                playbackBackArmed = true;
                showControls();
            }
        } else if (previewing && homePage > 0) {
            navigateHome(homePage - 1);
        } else if (playback != null) {
            closePlayback();
        } else if (videoBrowse != null && videoBrowse.series != null) {
            videoBrowse.leaveSeries();
        } else if (videoBrowse != null && videoBrowse.selectedGroup != null) {
            videoBrowse.enterGroups(false);
        } else if (videoBrowse != null) {
            closeVideos(true);
        } else if (homePage > 0) {
            navigateHome(homePage - 1);
        } else {
            super.onBackPressed();
        }
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Sets of normalized audio and subtitle languages. Duplicates collapse, and codes that
     * normalize to null are dropped.
     */
    private static final class ObservedTracks {
        final Set<String> audio = new HashSet<>();
        final Set<String> subtitles = new HashSet<>();

        ObservedTracks(Tracks tracks) {
            for (Tracks.Group group : tracks.getGroups()) {
                // Only audio and text groups are collected; other track types are skipped.
                Set<String> target = group.getType() == C.TRACK_TYPE_AUDIO ? audio
                        : group.getType() == C.TRACK_TYPE_TEXT ? subtitles : null;
                if (target == null) continue;
                for (int index = 0; index < group.length; index++) {
                    String normalized = TrackLanguages.normalize(group.getTrackFormat(index).language);
                    if (normalized != null) target.add(normalized);
                }
            }
        }

        ObservedTracks(JSONObject object) {
            for (boolean text : new boolean[] {true, false}) {
                // Reads the "text" and "audio" arrays. A missing array leaves that set empty.
                JSONArray array = object.optJSONArray(text ? "text" : "audio");
                Set<String> target = text ? subtitles : audio;
                if (array == null) continue;
                for (int index = 0; index < array.length(); index++) {
                    String normalized = TrackLanguages.normalize(array.optString(index));
                    if (normalized != null) target.add(normalized);
                }
            }
        }
    }

    private final class VideoBrowse {
        boolean alphabetical;
        String audioFilter;
        Button categories;
        String category;
        TextView count;
        View coverArea;
        View coverTextSpace;
        TextView description;
        int detailGeneration;
        boolean failed;
        Button favoritesAction;
        boolean favoritesOnly;
        int generation;
        TextView heading;
        VideoCatalog.Item highlighted;
        FrameLayout infoPanel;
        TextView itemTitle;
        boolean loading;
        VideoCatalog.Item movieDetails;
        Button playItem;
        ImageView poster;
        ArrayDeque<VideoCatalog.Item> probeQueue;
        Runnable probeTimeout;
        Button resumeItem;
        Button searchAction;
        VideoCatalog.Group selectedGroup;
        VideoCatalog.Item series;
        Button star;
        String subtitleFilter;
        ExoPlayer trackProbe;
        View watchedFocus;
        final LinearLayout panel = MainActivity.this.column();
        final ListView results = new ListView(MainActivity.this);
        final List<VideoCatalog.Item> displayed = new ArrayList<>();
        final Set<String> unverified = new HashSet<>();
        final Set<String> probeFailures = new HashSet<>();
        final List<VideoCatalog.Group> groupChoices = new ArrayList<>();
        List<VideoCatalog.Item> titles = Collections.emptyList();
        List<VideoCatalog.Item> episodes = Collections.emptyList();
        String query = "";
        String status = "";
    }
}
