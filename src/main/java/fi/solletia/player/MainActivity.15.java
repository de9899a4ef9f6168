package fi.solletia.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.SubtitleView;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());

    private Palette palette;
    private SharedPreferences settings;

    private FrameLayout root;
    private LinearLayout home;
    private LinearLayout playback;
    private SurfaceView playbackSurface;
    private PreviewFade previewFade;
    private View controls;
    private TextView playbackStatus, playbackProgramme, previewFeedback;
    private ProgressBar seekProgress;
    private SubtitleView timedCaption;
    private Button nextEpisode, pause, timer;
    private boolean playbackFailed;
    private LiveOverlay liveOverlay;

    private ExoPlayer media;
    private Catalog.Source source;
    private Catalog.Channel playing;
    private VideoCatalog.Item playingVideo;
    private boolean previewing;
    private String group;
    private boolean favoritesOnly;
    private String liveGroup;
    private boolean liveStarred;
    private List<Catalog.Channel> liveSequence = Collections.emptyList();
    private Catalog.Channel lastLive, previousLive;
    private StreamVariants.Variant quality;
    private Catalog.Channel variantCacheChannel;
    private List<StreamVariants.Variant> variantCache = Collections.emptyList();

    private View lastHomeFocus;
    private boolean mediaReady, rememberedAlternate, playbackBackArmed;
    private boolean pictureEffectsActive;
    private boolean pictureEffectsSuppressed;
    private int retryCount;
    private Runnable reconnectTask, stallCheck;

    private SharedPreferences transportPreferences;
    /**
     * Capacity is 1024 entries; each entry counts as one.
     */
    private final LruCache<String, Boolean> languageTransports =
            new LruCache<>(1024);
    private boolean preparingLanguages, useAlternateTransport;
    private Catalog.Channel languageCheckedChannel;
    /**
     * -1 means no language check has run for the current stream.
     */
    private int originalLanguageMatches = -1;

    private VideoBrowse videoBrowse;
    private boolean videoComplete;
    private boolean resumeVideo;
    private VideoCatalog.Item nextVideo;
    private float videoRatio;

    private void openLeasedPlayback(final Catalog.Channel channel,
                                    final boolean preview) {
        previewing = preview;
        playbackBackArmed = false;
        quality = null;
        variantCacheChannel = null;
        variantCache = Collections.emptyList();
        retryCount = 0;
        if (playingVideo == null) {
            liveGroup = group;
            liveStarred = favoritesOnly;
            liveSequence = findChannels(liveGroup, liveStarred, "");
            // previousLive changes only when a different non-test channel opens, so zapping to a
            // test channel keeps the earlier pair. lastLive itself is set in startChannel.
            if (!isTestChannel(channel) && lastLive != null &&
                    lastLive != channel) previousLive = lastLive;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (videoBrowse == null) {
            // Remembered so focus can return to the same home item when playback closes.
            lastHomeFocus = home.findFocus();
            if (!preview) home.setVisibility(View.GONE);
        } else {
            videoBrowse.watchedFocus = videoBrowse.panel.findFocus();
            videoBrowse.panel.setVisibility(View.GONE);
        }

        playback = column();
        playback.setBackgroundColor(preview ? Color.TRANSPARENT : Color.BLACK);
        playback.setFocusable(!preview);
        // A preview blocks focus to its children, so the still-visible home screen keeps key
        // navigation.
        playback.setDescendantFocusability(preview ?
                ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (preview) playback.setVisibility(View.INVISIBLE);
        // The preview layer starts zero-sized and invisible, while full playback fills the root.
        root.addView(playback, new FrameLayout.LayoutParams(
                preview ? 0 : -1, preview ? 0 : -1));
        final FrameLayout frame = new FrameLayout(this);
        playback.addView(frame, new LinearLayout.LayoutParams(-1, -1));
        final FrameLayout video = new FrameLayout(this) {
            // Fit 1 stretches to the bounds, 2 fills and crops, 3 and 4 force 4:3 and 16:9.
            @Override protected void onMeasure(final int width, final int height) {
                int w = MeasureSpec.getSize(width);
                int h = MeasureSpec.getSize(height);
                // Previews always use the default fit, ignoring "video-fit".
                final int fit = previewing ? 0 : settings.getInt("video-fit", 0);
                final float ratio = fit == 3 ? 4f / 3f :
                        fit == 4 ? 16f / 9f : videoRatio;
                // With fit 0 or 3/4, a frame wider than the target ratio is narrowed to fit the
                // height. For example, a 1920x1080 area with 4:3 video gives w = round(1080 ×
                // 1.333) = 1440, leaving side bars. Fit 2 inverts the test, so the same case takes
                // the else branch: h = round(1920 / 1.333) = 1440, taller than the area, and the
                // centred frame is cropped. A zero ratio (no size reported yet) keeps the full
                // area.
                if (fit != 1 && ratio > 0 && w > 0 && h > 0 &&
                        (w / (float) h > ratio) != (fit == 2)) {
                    w = Math.round(h * ratio);
                } else if (fit != 1 && ratio > 0 && w > 0 && h > 0) {
                    h = Math.round(w / ratio);
                }
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        frame.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        final SurfaceView surface = new SurfaceView(this);
        video.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        video.setOnClickListener(view -> {
            if (previewing) expandPreview();
            else showControls();
        });
        video.setFocusable(false);
        timedCaption = new SubtitleView(this);
        timedCaption.setUserDefaultStyle();
        timedCaption.setUserDefaultTextSize();
        video.addView(timedCaption, new FrameLayout.LayoutParams(-1, -1));

        previewFade = new PreviewFade(this, liveHeroColor());
        previewFade.setVisibility(preview ? View.VISIBLE : View.GONE);
        frame.addView(previewFade, new FrameLayout.LayoutParams(-1, -1));
        previewFeedback = label("", 13, palette.fg);
        previewFeedback.setGravity(Gravity.CENTER);
        previewFeedback.setPadding(dp(10), dp(6), dp(10), dp(6));
        previewFeedback.setBackground(shape(palette.overlay(220), 8));
        previewFeedback.setVisibility(View.GONE);
        final FrameLayout.LayoutParams feedbackLayout =
                new FrameLayout.LayoutParams(-2, -2,
                        Gravity.TOP | Gravity.END);
        feedbackLayout.setMargins(dp(10), dp(8), dp(10), 0);
        frame.addView(previewFeedback, feedbackLayout);

        final LinearLayout bar = column();
        bar.setBackground(shape(palette.overlay(180), 10));
        bar.setPadding(dp(10), dp(6), dp(10), dp(6));
        final FrameLayout.LayoutParams barLayout =
                new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        barLayout.setMargins(dp(24), 0, dp(24), dp(18));
        frame.addView(bar, barLayout);
        controls = bar;
        if (preview) bar.setVisibility(View.GONE);

        playbackStatus = label("", 17, palette.fg);
        playbackStatus.setMaxLines(2);
        bar.addView(playbackStatus);
        playbackProgramme = label("", 13, palette.fg);
        playbackProgramme.setMaxLines(playingVideo == null ? 2 : 1);
        playbackProgramme.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(playbackProgramme);

        seekProgress = null;
        if (playingVideo != null) {
            seekProgress = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            bar.addView(seekProgress, new LinearLayout.LayoutParams(-1, dp(6)));
        }

        final LinearLayout buttons = new LinearLayout(this);
        buttons.setPadding(0, dp(6), 0, 0);
        pause = button("", this::togglePlayback);
        updatePlaybackToggle(false, "Tauko");

        timer = button("Uniajastin", this::timerMenu);
        timer.setVisibility(View.GONE);
        if (playingVideo == null) {
            addButton(buttons, button("Kanavat", () -> {
                if (playing == null || isTestChannel(playing)) showLiveOverlay();
                else shrinkToPreview();
            }));
            final Button previous = button("\u25c0", () -> zap(-1));
            previous.setContentDescription(tr("Edellinen kanava"));
            final Button next = button("\u25b6", () -> zap(1));
            next.setContentDescription(tr("Seuraava kanava"));
            addButton(buttons, previous);
            addButton(buttons, next);
        } else {
            addButton(buttons, button("Takaisin", this::closePlayback));
            addButton(buttons, button("\u221210 s",
                    () -> { seekVideo(-10_000); }));
            addButton(buttons, button("+10 s",
                    () -> { seekVideo(10_000); }));
        }
        addButton(buttons, pause);
        addButton(buttons, button("Valinnat", this::playbackOptions));
        addButton(buttons, timer);
        final Button gear = button("\u2699", this::settingsMenu);
        gear.setContentDescription(tr("Asetukset"));
        addButton(buttons, gear);
        nextEpisode = null;
        if (nextVideo != null) {
            nextEpisode = button("Seuraava", () -> {
                if (videoBrowse != null) videoBrowse.playNext();
            });
            nextEpisode.setVisibility(View.GONE);
            addButton(buttons, nextEpisode);
        }
        bar.addView(buttons);
        updateTimerLabel();

        final DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("SolleTia")
                .setAllowCrossProtocolRedirects(true);
        final DefaultDataSource.Factory data =
                new DefaultDataSource.Factory(this, http);
        // Min and max buffer are both 50 s. The start threshold comes from the settings, and the
        // threshold after a rebuffer is twice that (2500 ms gives 5000 ms). DefaultLoadControl
        // rejects either threshold above the 50 s minimum, so "start-buffer-ms" must stay at or
        // below 25000.
        media = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(data))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(50_000, 50_000,
                                settings.getInt("start-buffer-ms", 2_500),
                                settings.getInt("start-buffer-ms", 2_500) * 2)
                        .build())
                .build();
        media.setAudioAttributes(AudioAttributes.DEFAULT, true);
        configurePictureEffects();
        playbackSurface = surface;
        useAlternateTransport = false;
        languageCheckedChannel = null;
        originalLanguageMatches = -1;
        media.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(final int state) {
                // Events arriving after playback was closed (playing or playback cleared) are
                // ignored.
                if (playing == null || playback == null) return;
                if (state == Player.STATE_READY) {
                    if (!mediaReady && playingVideo != null && source != null) {
                        saveObservedTracks(source, playingVideo, media.getCurrentTracks());
                    }
                    if (stallCheck != null) ui.removeCallbacks(stallCheck);
                    stallCheck = null;
                    if (!mediaReady && playingVideo != null && resumeVideo) {
                        final int resume = savedPosition(playingVideo);
                        // Resume applies only on the first READY of a video. It is skipped when
                        // the saved position lies within the last second, e.g. 599500 of 600000
                        // ms. An unknown duration (zero or negative) still allows the seek.
                        if (resume > 0 && (media.getDuration() <= 0 ||
                                resume < media.getDuration() - 1_000)) {
                            media.seekTo(resume);
                        }
                    }
                    mediaReady = true;
                    rememberedAlternate = false;
                    if (preparingLanguages) {
                        preparingLanguages = false;
                        checkLanguages();
                        // If checkLanguages cleared mediaReady (startChannel does so), a new start
                        // is under way. Attaching the surface and playing here would act on the
                        // old attempt.
                        if (!mediaReady) return;
                        media.setVideoSurfaceView(playbackSurface);
                        media.play();
                    }
                    resumeVideo = false;
                    playbackStatus.setText(tr(playing.name));
                    // Captured so that a delayed reset does nothing once another channel has
                    // started.
                    final Catalog.Channel startedChannel = playing;
                    // The retry count is reset only after 20 s of uninterrupted play on the same
                    // channel with no stall check pending. A stream that keeps dropping soon after
                    // starting therefore keeps counting retries.
                    ui.postDelayed(() -> {
                        if (media != null && playing == startedChannel &&
                                media.isPlaying() && stallCheck == null) retryCount = 0;
                    }, 20_000);
                    queueHideControls();
                } else if (state == Player.STATE_BUFFERING && mediaReady) {
                    playbackStatus.setText(tr(playing.name) +
                            tr(" \u00b7 Puskuroidaan\u2026"));
                    if (!previewing && liveOverlay == null) controls.setVisibility(View.VISIBLE);
                    // Only one stall check is pending at a time. After 18 s still buffering, the
                    // stream is reconnected; if play resumed, READY has already cancelled the
                    // check.
                    if (stallCheck == null) {
                        stallCheck = () -> {
                            stallCheck = null;
                            if (media != null && media.getPlaybackState() ==
                                    Player.STATE_BUFFERING) reconnect();
                        };
                        ui.postDelayed(stallCheck, 18_000);
                    }
                } else if (state == Player.STATE_ENDED) {
                    cancelReconnect();
                    // On live channels, ENDED is treated as a dropped stream. The "ended" state is
                    // shown only when reconnect declines.
                    if (playingVideo == null && reconnect()) return;
                    videoComplete = true;
                    if (playingVideo != null) {
                        final String key = progressKey(playingVideo);
                        // A finished video drops its saved position locally and sends a null value
                        // for the same key.
                        settings.edit().remove(key).apply();
                        syncViewer(key, JSONObject.NULL);
                    }
                    playbackStatus.setText(tr(playing.name) + tr(playingVideo == null ?
                            " \u00b7 L\u00e4hetys p\u00e4\u00e4ttyi" : " \u00b7 Katsottu loppuun"));
                    playbackFailed = true;
                    updatePlaybackToggle(true, "Toista uudelleen");
                    showControls();
                    if (nextEpisode != null) {
                        nextEpisode.setVisibility(View.VISIBLE);
                        nextEpisode.requestFocus();
                    }
                }
            }

            @Override public void onPlayerError(final PlaybackException e) {
                if (media == null || playing == null || playback == null) return;
                // Transport fallbacks get the first chance at any error; if one of them restarts
                // the stream, nothing else is reported.
                if (restoreOriginalTransport() || retryDefaultTransport()) return;
                // Decoder errors (4xxx) with picture effects on: retry without the effects.
                if (pictureEffectsActive && (
                        e.errorCode >= 4000 && e.errorCode < 5000 ||
                        e.getCause() instanceof VideoFrameProcessingException)) {
                    // From here on the player is rebuilt without picture effects. The rebuild is
                    // posted so it runs after this listener callback returns, not from inside it.
                    pictureEffectsSuppressed = true;
                    toast("Kuvas\u00e4\u00e4d\u00f6t ohitettiin t\u00e4ll\u00e4 laitteella.");
                    ui.post(() -> restartPicturePlayer());
                    return;
                }
                cancelReconnect();
                mediaReady = false;
                playbackFailed = true;
                updatePlaybackToggle(true, "Yrit\u00e4 uudelleen");
                playbackStatus.setText(tr(playing.name) +
                        tr(" \u00b7 Toisto ep\u00e4onnistui (") + e.errorCode + ")");
                if (!reconnect()) {
                    previewMessage("Toisto ep\u00e4onnistui");
                    if (liveOverlay == null) showControls();
                }
            }

            @Override public void onVideoSizeChanged(final VideoSize size) {
                if (size.width > 0 && size.height > 0) {
                    // Multiplying by the pixel aspect ratio gives the display ratio for non-square
                    // pixels. For example, 720x576 at 16:11 gives 720 × 1.4545 / 576 ≈ 1.82.
                    videoRatio = size.width * size.pixelWidthHeightRatio / size.height;
                    video.requestLayout();
                }
            }

            @Override public void onCues(final CueGroup cues) {
                if (timedCaption != null) {
                    timedCaption.setCues(cues.cues);
                }
            }

            @Override public void onRenderedFirstFrame() {
                previewMessage(null);
                if (playingVideo == null && playing != null && !isTestChannel(playing)) {
                    rememberLive(playing);
                }
            }
        });
        if (preview) updateGroupPane();
        startChannel(channel);
        if (!preview) pause.requestFocus();
    }

    private void startChannel(final Catalog.Channel channel) {
        if (!canStartPlayback(channel)) return;
        clearLanguageCheck();
        cancelReconnect();
        // A remembered transport choice is looked up only on a real channel change. The in-memory
        // cache is checked first, and a value found in preferences is copied into it for later
        // lookups.
        if (playing != channel) {
            rememberedAlternate = false;
            if (playingVideo == null && source != null &&
                    "xtream".equals(source.kind) && requestedLanguages() != 0) {
                final String key = languageTransportKey(channel);
                Boolean remembered = languageTransports.get(key);
                if (remembered == null && transportPreferences.contains(key)) {
                    remembered = transportPreferences.getBoolean(key, false);
                    languageTransports.put(key, remembered);
                }
                if (remembered != null) {
                    useAlternateTransport = remembered;
                    languageCheckedChannel = channel;
                    rememberedAlternate = remembered;
                }
            }
        }
        playing = channel;
        updatePreviewProgramme();
        if (playingVideo == null && !isTestChannel(channel)) lastLive = channel;
        videoComplete = false;
        // The next-episode button reappears only when a video reaches its end.
        if (nextEpisode != null) nextEpisode.setVisibility(View.GONE);
        mediaReady = false;
        playbackFailed = false;
        // The player is stopped before track parameters change. Overrides are cleared so manual
        // audio or subtitle picks from the previous stream do not carry over.
        media.stop();
        media.setTrackSelectionParameters(
                media.getTrackSelectionParameters().buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setPreferredAudioLanguage(trackPreference(
                                "preferred-audio-language"))
                        .setPreferredTextLanguage(trackPreference(
                                "preferred-subtitle-language"))
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, "off".equals(
                                settings.getString("preferred-subtitle-language",
                                        "")))
                        .build());
        timedCaption.setCues(Collections.emptyList());
        previewMessage("Avataan l\u00e4hetyst\u00e4\u2026");
        playbackStatus.setText(tr(channel.name) + tr(" \u00b7 Avataan l\u00e4hetyst\u00e4\u2026"));
        updatePlaybackToggle(false, "Tauko");
        if (liveOverlay == null) showControls();
        playbackProgramme.setText(playingVideo == null ?
                programmeLine(channel, System.currentTimeMillis(), true) : "");
        final String url = transportUrl(channel);
        applyVideoQuality();
        // Bundled android.resource clips loop; network streams play once.
        media.setRepeatMode(channel.url.startsWith("android.resource://") ?
                Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        // When audio/subtitle languages must be checked, hold the picture until tracks are known.
        preparingLanguages = canTryAlternateTransport() &&
                requestedLanguages() != 0 && (originalLanguageMatches >= 0 ||
                (!useAlternateTransport && languageCheckedChannel != channel));
        media.setPlayWhenReady(!preparingLanguages);
        if (preparingLanguages) media.clearVideoSurface();
        else media.setVideoSurfaceView(playbackSurface);
        media.setMediaItem(MediaItem.fromUri(url));
        media.prepare();
        // The open timeout covers live network streams only. It is not armed while a reconnect is
        // already scheduled, because that path handles the retry.
        if (playingVideo != null || channel.url.startsWith("android.resource://")
                || reconnectTask != null) return;
        stallCheck = () -> {
            stallCheck = null;
            // This is a stale check for an earlier channel, or the stream became ready, or a
            // transport fallback took over; in each case the timeout is dropped.
            if (playing != channel || mediaReady || restoreOriginalTransport() ||
                    retryDefaultTransport()) return;
            playbackFailed = true;
            updatePlaybackToggle(true, "Yrit\u00e4 uudelleen");
            if (!reconnect()) {
                previewMessage("L\u00e4hetyksen avaaminen aikakatkaistiin.");
                playbackStatus.setText(tr(channel.name) + " \u00b7 " +
                        tr("L\u00e4hetyksen avaaminen aikakatkaistiin."));
                if (liveOverlay == null) showControls();
            }
        };
        ui.postDelayed(stallCheck, 22_000);
    }

}
