package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

// This file shows one part of the MainActivity class. This part covers playback
// information and quality menus, live and home previews, and the playback lease
// handling. The members below are declared in other parts of the class and are
// used here:
//   private LiveOverlay liveOverlay
//   private static boolean isXtream(Catalog.Source source)
//   private boolean canUseSource(Catalog.Source source)
//   private void handlePremiumExpiry()
//   private String tr(String s)
//   private String[] ts(String... ss)
//   private boolean requireViewingProfile(Runnable pendingProfileAction)
//   private void updateGroupPane()
//   private int liveHeroColor()
//   private void navigateHome(int homePage)
//   private List<Catalog.Channel> findChannels(String s, boolean z, String s1)
//   private AlertDialog.Builder dialog()
//   private void message(String s, String s1)
//   private void toast(String s)
//   private boolean isTestChannel(Catalog.Channel channel)
//   private boolean locked(Catalog.Channel channel)
//   private void authorizeChannel(Runnable runnable)
//   private void tuneUnlocked(Catalog.Channel selected)
//   private String resolution()
//   private String frameRate()
//   private void openLeasedPlayback(Catalog.Channel channel, boolean previewing)
//   private void startChannel(Catalog.Channel languageCheckedChannel)
//   private void showControls()
//   private void closePlayback()
//   private String transportUrl(Catalog.Channel channel)
//   private void applyVideoQuality()
public final class MainActivity extends Activity {
    private StreamVariants.Variant quality;
    private List<StreamVariants.Variant> variantCache = Collections.emptyList();
    private Catalog.Channel variantCacheChannel;
    private ExoPlayer media;
    private LinearLayout playback, home;
    private FrameLayout root, previewSlot, groupPreviewSlot;
    private PreviewFade previewFade;
    private TextView previewFeedback;
    private String group;
    private boolean favoritesOnly;
    private String liveGroup;
    private boolean liveStarred;
    private List<Catalog.Channel> liveSequence = Collections.emptyList();
    private View controls;
    private Button pause;
    private SharedPreferences settings;
    private boolean playbackFailed, previewing;
    private boolean playbackBackArmed;
    private int retryCount;
    private ListView list;
    private View lastHomeFocus;
    private int homePage;
    private Catalog.Channel playing;
    private VideoCatalog.Item playingVideo;
    private VideoCatalog.Item nextVideo;
    private boolean resumeVideo;
    private Catalog.Source source;
    private Catalog.Playlist catalog = new Catalog.Playlist();
    private Dialog sunshinePreview;
    private String accountToken = "";
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final Runnable hideControls = () -> {
        // Controls auto-hide only in fullscreen while media is actually playing without an error
        // or the live overlay. Focus then returns to the playback view so the remote keeps
        // working.
        if (!previewing && liveOverlay == null && controls != null && media != null && media.isPlaying()
                && !playbackFailed) { playbackBackArmed = false; controls.setVisibility(View.GONE); playback.requestFocus(); }
    };
    private boolean isAccountForeground;
    private int leaseGeneration;
    private boolean startingPlayback, renewingPlayback;
    private long playbackDeadline;
    private final ExecutorService leaseWorker = Executors.newSingleThreadExecutor();
    private final JSONObject leasePayload = new JSONObject();
    private String playbackHolder = "";

    private void showPlaybackInformation() {
        String frameRateText;
        try { frameRateText = frameRate(); } catch (RuntimeException ignored) { frameRateText = tr("Ei saatavilla"); }
        Format format = media == null ? null : media.getVideoFormat();
        // For example, a bitrate of 4_500_000 shows as "4.50 Mbps". Buffered time is truncated to
        // whole seconds.
        String bitrate = format == null || format.bitrate <= 0 ? tr("Ei saatavilla")
                : String.format(Locale.ROOT, "%.2f Mbps", format.bitrate / 1_000_000f);
        String buffer = media == null ? "—" : (media.getTotalBufferedDuration() / 1000) + " s";
        DecoderCounters counters = media == null ? null : media.getVideoDecoderCounters();
        // The counters are updated on the playback thread and must be synced before
        // droppedBufferCount is read.
        if (counters != null) counters.ensureUpdated();
        message("Toistotiedot", tr("Resoluutio") + " · " + resolution() + "\n"
                + tr("Kuvataajuus") + " · " + frameRateText + "\n"
                + "Bitrate · " + bitrate + "\n"
                + tr("Puskuri") + " · " + buffer
                + (counters == null ? "" : "\n" + tr("Pudonneet ruudut") + " · " + counters.droppedBufferCount)
                + (format == null || format.codecs == null ? "" : "\n" + format.codecs));
    }

    private void qualityMenu() {
        dialog().setTitle(tr("Kuvanlaatu")).setItems(ts("Resoluutio","Bitratekatto","Toistopuskuri"),(d,which)->{
            if(which==0)withStreamVariants(this::showQualityChoices);
            else if(which==1)bitrateMenu();
            else startBufferMenu();
        }).setNegativeButton(tr("Sulje"),null).show();
    }
    private void startBufferMenu() {
        int[] values={1000,2500,5000,10000}; String[] labels={"1 s","2.5 s","5 s","10 s"};
        // binarySearch needs values to stay sorted ascending. A stored value outside the list
        // gives a negative index, so no item is checked.
        int checked=Arrays.binarySearch(values,settings.getInt("start-buffer-ms",2500));
        dialog().setTitle(tr("Toistopuskuri")).setSingleChoiceItems(labels,checked,(d,which)->{
            settings.edit().putInt("start-buffer-ms",values[which]).apply();d.dismiss();toast("Puskuri muuttuu, kun avaat soittimen uudelleen.");
        }).setNegativeButton(tr("Sulje"),null).show();
    }

    private void bitrateMenu() {
        int[] values={0,1_000_000,2_000_000,4_000_000,6_000_000,10_000_000,20_000_000};
        String[] labels={tr("Automaattinen"),"1 Mbps","2 Mbps","4 Mbps","6 Mbps","10 Mbps","20 Mbps"};
        // Starts at 1 so that 0 and any unknown stored value both show Automatic.
        int checked=0; for(int i=1;i<values.length;i++) if(settings.getInt("max-video-bitrate",0)==values[i]) checked=i;
        dialog().setTitle(tr("Bitratekatto")).setSingleChoiceItems(labels,checked,(d,which)->{
            // The bitrate cap is applied to a running player at once. The start buffer only takes
            // effect on the next player.
            settings.edit().putInt("max-video-bitrate",values[which]).apply(); if(media!=null)applyVideoQuality(); d.dismiss();
        }).setNegativeButton(tr("Sulje"),null).show();
    }

    private void withStreamVariants(Runnable ready) {
        Catalog.Channel target=playing; if(target==null)return;
        String url=transportUrl(target); String path=Uri.parse(url).getPath();
        // Variants are fetched once per channel and only for HLS playlist paths. A failed load
        // caches an empty list, so it is not retried for that channel.
        if(target==variantCacheChannel||path==null||!path.toLowerCase(Locale.ROOT).endsWith(".m3u8")){ready.run();return;}
        toast("Haetaan kuvanlaatuja…");
        workers.execute(()->{java.util.List<StreamVariants.Variant> loaded;
            try{loaded=StreamVariants.load(url);}catch(Exception ignored){loaded=java.util.Collections.emptyList();}
            java.util.List<StreamVariants.Variant> result=loaded;
            // The result is discarded if the channel or its URL changed, or playback closed, while
            // loading.
            ui.post(()->{ if(playing!=target||!url.equals(transportUrl(target))||playback==null||isDestroyed())return;
                variantCacheChannel=target;variantCache=result;ready.run();});
        });
    }

    private void showQualityChoices() {
        // With fewer than two variants there is nothing to choose, so only the current resolution
        // is shown.
        if(variantCache.size()<2){message("Kuvanlaatu",tr("Automaattinen")+"\n"+tr("Resoluutio")+" · "+resolution());return;}
        java.util.List<String> labels=new java.util.ArrayList<>();labels.add(tr("Automaattinen"));
        for(StreamVariants.Variant v:variantCache)labels.add(v.label());
        // Index 0 is Automatic, so variant i sits at i+1. A quality missing from the cache gives
        // -1+1 = 0, which selects Automatic.
        int checked=quality==null?0:variantCache.indexOf(quality)+1;
        dialog().setTitle(tr("Kuvanlaatu")).setSingleChoiceItems(labels.toArray(new String[0]),checked,(d,which)->{
            StreamVariants.Variant selected=which==0?null:variantCache.get(which-1);
            // The player is reconfigured only when the choice actually changes.
            if(selected!=quality&&playing!=null){quality=selected;applyVideoQuality();}
            d.dismiss();
        }).setNegativeButton(tr("Sulje"),null).show();
    }

    private void openLivePreview(Catalog.Channel channel) {
        if (!requireViewingProfile(() -> openLivePreview(channel))) return;
        if (!canStartPlayback(channel)) return;
        Runnable open = () -> {
            if (previewing) {
                // Choosing the channel already previewing retries it after a failure, with a fresh
                // retry count, or otherwise goes fullscreen.
                if (playing == channel) {
                    if (playbackFailed) { retryCount = 0; startChannel(channel); }
                    else expandPreview();
                } else {
                    // Captures the current group and favourites filter as the live zapping
                    // sequence.
                    liveGroup = group; liveStarred = favoritesOnly;
                    liveSequence = findChannels(liveGroup, liveStarred, "");
                    tuneUnlocked(channel);
                }
            } else {
                navigateHome(2);
                showUnlocked(channel, true);
            }
        };
        // The lock is skipped for the channel already playing, because it was authorised when it
        // started.
        if (locked(channel) && playing != channel) authorizeChannel(open); else open.run();
    }

    private void positionPreview() {
        if (!previewing || playback == null || previewSlot == null) return;
        // The group page shows the preview in its own slot.
        FrameLayout activeSlot = homePage == 1 ? groupPreviewSlot : previewSlot;
        if (previewFade != null) {
            previewFade.setTint(liveHeroColor());
            previewFade.setVisibility(View.VISIBLE);
        }
        // The player stays hidden until the slot is shown and measured. Otherwise it would flash
        // at a stale position.
        if (!activeSlot.isShown() || !activeSlot.isLaidOut()
                || activeSlot.isLayoutRequested() || activeSlot.getWidth() <= 0 || activeSlot.getHeight() <= 0) {
            playback.setVisibility(View.INVISIBLE);
            return;
        }
        Rect slot = new Rect(0, 0, activeSlot.getWidth(), activeSlot.getHeight());
        // The slot's bounds are converted into root coordinates, because the player is positioned
        // by margins within root.
        root.offsetDescendantRectToMyCoords(activeSlot, slot);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) playback.getLayoutParams();
        // Layout params are replaced only when the geometry changes, which avoids triggering a new
        // layout pass on every call.
        if (layout.width != slot.width() || layout.height != slot.height()
                || layout.leftMargin != slot.left || layout.topMargin != slot.top) {
            layout = new FrameLayout.LayoutParams(slot.width(), slot.height(), Gravity.TOP | Gravity.LEFT);
            layout.leftMargin = slot.left; layout.topMargin = slot.top;
            playback.setLayoutParams(layout);
        }
        playback.setVisibility(View.VISIBLE);
    }

    private void previewMessage(String message) {
        if (previewFeedback == null) return;
        previewFeedback.setText(message == null ? "" : tr(message));
        updatePreviewFeedback();
    }

    private void updatePreviewFeedback() {
        if (previewFeedback == null) return;
        previewFeedback.setVisibility(previewing && previewFeedback.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void shrinkToPreview() {
        // Videos and the test channel never shrink to a preview.
        if (playback == null || playingVideo != null || playing == null || isTestChannel(playing)) return;
        previewing = true; playbackBackArmed = false;
        playback.setVisibility(View.INVISIBLE);
        playback.setBackgroundColor(Color.TRANSPARENT);
        updatePreviewFeedback();
        homePage = 2; home.setVisibility(View.VISIBLE); controls.setVisibility(View.GONE);
        ui.removeCallbacks(hideControls);
        // Blocking focus keeps D-pad navigation in the home screen while the player is a preview.
        playback.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        playback.setFocusable(false);
        navigateHome(2);
        // Positioning is deferred until the home page has been laid out.
        previewSlot.post(this::positionPreview);
    }

    private void expandPreview() {
        if (!previewing || playback == null) return;
        if (!canUseSource(source)) { handlePremiumExpiry(); return; }
        // The home focus is remembered so it can be restored when returning to the preview.
        lastHomeFocus = home.findFocus(); previewing = false;
        if (previewFade != null) previewFade.setVisibility(View.GONE);
        updatePreviewFeedback();
        updateGroupPane(); home.setVisibility(View.GONE);
        playback.setVisibility(View.VISIBLE); playback.setBackgroundColor(Color.BLACK);
        playback.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        playback.requestLayout();
        playback.setFocusable(true);
        playback.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        showControls(); pause.requestFocus();
    }

    private void withPlaybackLease(Runnable start, Runnable rejected) {
        // Without an account token or account service, playback starts with no lease.
        if (accountToken.isEmpty() || !TvAccount.configured()) { start.run(); return; }
        // Only one acquire may be in flight, and none starts while a lease is held.
        if (startingPlayback || !playbackHolder.isEmpty()) return;
        startingPlayback = true;
        // Incrementing the generation makes replies to any earlier lease request stale.
        requestPlayback("lease_acquire", ++leaseGeneration, accountToken, start, rejected, 0);
    }

    private void requestPlayback(String action, int generation, String token,
            Runnable start, Runnable rejected, long awaitedTakeoverUntil) {
        // leaseWorker is single-threaded, so acquire, renew and release calls reach the service in
        // submission order.
        leaseWorker.execute(() -> {
            long startedAt = SystemClock.elapsedRealtime();
            String state = leaseState(action, token);
            ui.post(() -> {
                // Replies are dropped once the generation has moved on (release or newer acquire),
                // the activity is gone, or the account token changed.
                if (generation != leaseGeneration || isDestroyed() || !token.equals(accountToken)) return;
                // The grant counts only if it arrives within 18000 ms of sending the request, and
                // the deadline runs from the send time, not the reply time. For example, a request
                // sent at 100000 that is answered at 101500 gets a deadline of 118000.
                if ("ok".equals(state) && isAccountForeground && SystemClock.elapsedRealtime() < startedAt + 18000) {
                    startingPlayback = false;
                    playbackHolder = token;
                    playbackDeadline = startedAt + 18000;
                    start.run();
                    // If start opened neither the player nor the sunshine preview, the freshly
                    // acquired lease is given back at once so it is not held for nothing.
                    if (playback == null && sunshinePreview == null) releasePlaybackLease();
                    return;
                }
                // The takeover question is asked only on the first busy reply to an acquire.
                // Retries carry a nonzero awaitedTakeoverUntil, so the dialog never repeats.
                if ("busy".equals(state) && "lease_acquire".equals(action) && awaitedTakeoverUntil == 0) {
                    AlertDialog dialog = dialog().setTitle(tr("Siirretäänkö katselu tähän laitteeseen?"))
                            .setMessage(tr("Toisella laitteella on toisto käynnissä. Se pysäytetään ennen uuden toiston aloitusta."))
                            .setPositiveButton(tr("Siirrä katselu"),
                                    (d, w) -> requestPlayback("lease_takeover", generation, token,
                                            start, rejected, SystemClock.elapsedRealtime() + 32000))
                            .setNegativeButton(tr("Peruuta"), (d, w) -> cancelPlaybackStart(rejected))
                            .create();
                    dialog.setOnCancelListener(d -> cancelPlaybackStart(rejected));
                    dialog.show();
                    return;
                }
                // Acquire is polled every 1100 ms until the takeover window ends. After that, a
                // busy reply falls through to the failure path below.
                if ("busy".equals(state) && awaitedTakeoverUntil > SystemClock.elapsedRealtime()) {
                    ui.postDelayed(() -> {
                        if (generation == leaseGeneration && isAccountForeground) {
                            requestPlayback("lease_acquire", generation, token, start, rejected, awaitedTakeoverUntil);
                        }
                    }, 1100);
                    return;
                }
                // Any other state, including "" from a network error, ends the attempt and runs
                // the rejection callback.
                cancelPlaybackStart(rejected);
                toast("Toistoa ei voitu aloittaa. Tarkista yhteys ja kokeile uudelleen.");
            });
        });
    }

    /**
     * Any failure maps to "", which callers treat as "no answer" rather than as a refusal.
     */
    private String leaseState(String action, String token) {
        try {
            return TvAccount.data(action, token, leasePayload).optString("state");
        } catch (Exception ignored) {
            return "";
        }
    }

    private void cancelPlaybackStart(Runnable rejected) {
        releasePlaybackLease();
        rejected.run();
    }

    /**
     * The lease lasts 18000 ms. Renewal starts once 13000 ms or less remain, so no sooner than 5 s
     * after a grant. Only one renewal runs at a time.
     */
    private void checkPlaybackLease() {
        if (playbackHolder.isEmpty()) return;
        long remaining = playbackDeadline - SystemClock.elapsedRealtime();
        if (remaining <= 0) { stopLeasedPlayback(); return; }
        if (remaining > 13000 || renewingPlayback) return;
        renewingPlayback = true;
        int generation = leaseGeneration;
        String token = playbackHolder;
        leaseWorker.execute(() -> {
            // The time is taken before the network call so the new deadline errs early.
            long renewedAt = SystemClock.elapsedRealtime();
            String state = leaseState("lease_renew", token);
            ui.post(() -> {
                if (generation != leaseGeneration || !token.equals(playbackHolder) || isDestroyed()) return;
                renewingPlayback = false;
                if ("ok".equals(state)) playbackDeadline = renewedAt + 18000;
                else if (!state.isEmpty()) stopLeasedPlayback();
            });
        });
    }

    private void stopLeasedPlayback() {
        if (sunshinePreview != null) sunshinePreview.dismiss();
        else closePlayback();
        toast("Toisto pysäytettiin. Voit avata kanavan uudelleen.");
    }

    private void releasePlaybackLease() {
        // During an in-flight acquire the holder is still empty, so the account token is released
        // instead. The generation bump discards that acquire's reply.
        String token = playbackHolder.isEmpty() && startingPlayback ? accountToken : playbackHolder;
        leaseGeneration++;
        renewingPlayback = false; startingPlayback = false; playbackHolder = "";
        if (token.isEmpty()) return;
        // The release is fire-and-forget, and its result is ignored.
        leaseWorker.execute(() -> leaseState("lease_release", token));
    }
    private boolean canStartPlayback(Catalog.Channel channel) {
        // The test channel is always allowed unless a video is pending. Videos need an Xtream
        // source, and channels must belong to the loaded catalog.
        if (isTestChannel(channel) && playingVideo == null) return true;
        if (source == null || !canUseSource(source)) return false;
        return playingVideo != null ? isXtream(source) : catalog.channels.contains(channel);
    }

    private void showPlayback(Catalog.Channel channel) {
        // The test channel skips the profile check, and videos skip the channel lock.
        if ((isTestChannel(channel) && playingVideo == null)
                || requireViewingProfile(() -> showPlayback(channel))) {
            if (playingVideo == null && locked(channel)) authorizeChannel(() -> showUnlocked(channel));
            else showUnlocked(channel);
        }
    }

    private void showUnlocked(Catalog.Channel channel) { showUnlocked(channel, false); }

    private void showUnlocked(Catalog.Channel channel, boolean previewFirst) {
        if (playback != null || startingPlayback || sunshinePreview != null || !canStartPlayback(channel)) return;
        Runnable start = () -> {
            // This is checked again because the lease reply is asynchronous and the source or
            // catalog may have changed meanwhile.
            if (canStartPlayback(channel)) openLeasedPlayback(channel, previewFirst);
        };
        if (isTestChannel(channel) && playingVideo == null) start.run();
        else withPlaybackLease(start, () -> { nextVideo = null; playingVideo = null; resumeVideo = false; });
    }
}
