package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * Rows read the shared visible list directly, so notify the adapter after changing it. Ids are
     * positions and do not stay stable when the list changes.
     */
    private final class ChannelRows extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }

        @Override public Object getItem(int position) { return visible.get(position); }

        @Override public View getView(int position, View view, ViewGroup parent) {
            return bindGuideRow(visible.get(position), view, false);
        }

        @Override public long getItemId(int position) { return position; }
    }

    /**
     * Themes are saved and restored by constant name through valueOf, so renaming a constant drops
     * users back to DARK unless the old name is remapped as above.
     */
    private enum Theme { GLASS, PIXEL, DARK, LIGHT, RETRO }

    private static final class CachedShortGuide {
        final List<Catalog.Programme> entries;
        final long refreshAt;

        CachedShortGuide(List<Catalog.Programme> entries, long refreshAt) {
            this.entries = entries;
            this.refreshAt = refreshAt;
        }
    }

    private static final String ALL = "Kaikki kanavat";
    private static final int ALLOW_UPDATE = 52;
private static final int NEON_MINT = 0xff62ffae;
    private static final int PICK_M3U = 51;
    private static final String UPDATE_REPOSITORY = "example-dev/SolleTia";
    private static final String[] TRACK_LANGUAGES = {"fi", "en", "sv", "ru", "da", "no", "de", "et", "fr", "es", "it",
            "pl", "nl", "pt", "uk", "ar", "tr", "ja", "ko", "zh"};
    private static final Typeface BODY_FONT = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface CONTROL_FONT = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface TITLE_FONT = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    private static final int[] BACKGROUND_COLORS = {0, -16777216, -591880, -16180682, -16373215, -13234907, -14473943};
    private static final int[] TEXT_COLORS = {0, -1, -15592424, -6891265, -9177142, -12443, -2508033};
    /**
     * Both key arrays list audio first and subtitles second.
     */
    private static final String[] TRACK_PREF_KEYS = {"preferred-audio-language", "preferred-subtitle-language"};
    private static final String[] TRACK_SYNC_KEYS = {"defaults.audio", "defaults.subtitles"};
    /**
     * Keys and labels are parallel arrays: index i of one goes with index i of the other.
     */
    private static final String[] HOME_SECTION_KEYS = {"live", "movies", "series", "favorites", "pc", "browser"};
    private static final String[] HOME_SECTION_LABELS = {"Live Kanavat", "Elokuvat", "Sarjat", "Suosikit",
            "PC-striimaus", "Selain"};
    private static final String[] SAVER_STYLES = {"Neon ja s\u00e4\u00e4", "Hillitty kello", "T\u00e4htitaivas",
            "Pime\u00e4 n\u00e4ytt\u00f6"};
    private static final String[] PICTURE_MODES = {"Neutraali", "Uutiset", "Peli", "Elokuva", "Hue-v\u00e4ris\u00e4vy"};
    /**
     * Steps are symmetric around zero, with no change at index 3.
     */
    private static final int[] PICTURE_ADJUSTMENTS = {-20, -10, -5, 0, 5, 10, 20};

    private boolean accountDeviceMismatch;
    private long accountLeaseExpiry;
    private long accountGrantExpiry;
    private boolean accountLifetime;
    private AlertDialog appearanceSettingsSheet;
    private String appearanceSettingsTitle;
    private Future<?> artworkRequest;
    private VideoBrowse videoBrowse;
    private LinearLayout home;
    private ListView list;
    private SidebarRows groupRows;
    private ListView groupList;
    private BrowserDialog browserDialog;
    private Catalog.Channel selected;
    private LinearLayout playback;
    private boolean previewing;
    private Button pause;
    private TextView summary;
    private Button browserNav;
    private Button channelBack;
    private int channelSort;
    private View controls;
    private Integer degrees;
    private View drawerReturnFocus;
    private Button favoriteOrderButton;
    private Button favoritesNav;
    private boolean favoritesOnly;
    private Button groupBack;
    private View groupPane;
    private FrameLayout groupPreviewSlot;
    private Button groups;
    private int guideRequest;
    private long guideShiftMillis;
    private TextView headerStatus;
    private Boolean heroShowsVideo;
    private boolean hideCloneChannels;
    private View homeContent;
    private int homePage;
    private IdleSaver idleSaver;
    private Catalog.Playlist indexedCatalog;
    private IntroArtwork intro;
    private MediaPlayer introAudio;
    private boolean isAccountForeground;
    private Runnable languageCheck;
    private Catalog.Channel languageCheckedChannel;
    private View lastHomeFocus;
    private Catalog.Channel lastLive;
    private int leaseGeneration;
    private String liveGroup;
    private FrameLayout liveHero;
    private LiveOverlay liveOverlay;
    private boolean liveStarred;
    private ExoPlayer media;
    private boolean mediaReady;
    private View navigationDrawer;
    private long nextAccountRefresh;
    private Button nextEpisode;
    private VideoCatalog.Item nextVideo;
    private Palette palette;
    private Button pcStreaming;
    private Runnable pendingProfileAction;
    private Catalog.Source pendingSource;
    private boolean pictureEffectsActive;
    private boolean pictureEffectsSuppressed;
    private boolean playbackBackArmed;
    private AlertDialog playbackDialog;
    private boolean playbackFailed;
    private TextView playbackProgramme;
    private TextView playbackStatus;
    private SurfaceView playbackSurface;
    private Catalog.Channel playing;
    private VideoCatalog.Item playingVideo;
    private long premiumExpiryAt;
    private boolean preparingLanguages;
    private TextView previewChannel;
    private Catalog.Channel previewChannelBound;
    private PreviewFade previewFade;
    private TextView previewFeedback;
    private ChannelLogos.Badge previewLogo;
    private TextView previewNext;
    private TextView previewNow;
    private ProgressBar previewProgress;
    private FrameLayout previewSlot;
    private TextView previewTitle;
    private Catalog.Channel previousLive;
    private boolean profilesLoading;
    private StreamVariants.Variant quality;
    private boolean rebuildAfterPlayback;
    private Button recentChannels;
    private Runnable reconnectTask;
    private boolean rememberedAlternate;
    private boolean renewingPlayback;
    private Button resumeLiveButton;
    private boolean resumeVideo;
    private int retryCount;
    private FrameLayout root;
    private ChannelRows rows;
    private int savedChannelSelection;
    private int savedChannelTop;
    private int savedGroupSelection;
    private int savedGroupTop;
    private View saverReturnFocus;
    private View screenBlank;
    private Button searchButton;
    private ProgressBar seekProgress;
    private SharedPreferences settings;
    private AlertDialog settingsRootSheet;
    private int settingsSelection;
    private boolean shortGuideAvailable;
    private boolean shortGuideBusy;
    private long sleepAt;
    private Catalog.Source source;
    private int sourceRequest;
    private Button sources;
    private Runnable stallCheck;
    private boolean startingPlayback;
    private boolean startupAccountChecked;
    private boolean startupPending;
    private boolean sunshinePairing;
    private Dialog sunshinePreview;
    private boolean syncingEntry;
    private SubtitleView timedCaption;
    private Button timer;
    private boolean updateBusy;
    private boolean useAlternateTransport;
    private Catalog.Channel variantCacheChannel;
    private boolean videoComplete;
    private float videoRatio;
    private long videoStartedAt;
    private AlertDialog viewerPrompt;
    private boolean viewingProfileReady;
    private long weatherFetched;
    private int weatherGeneration;
    private long weatherNext;

    private String group;
    private boolean loading;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final ExecutorService channelCleanupWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService shortGuideWorker = Executors.newSingleThreadExecutor();
    private final List<Catalog.Channel> visible = new ArrayList<>();
    /**
     * SimpleDateFormat is not thread-safe, so this instance must be used from one thread at a
     * time.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", new Locale("fi", "FI"));
    private final Map<VideoCatalog.Section, Map<String, String>> groupCache = new EnumMap<>(VideoCatalog.Section.class);
    /**
     * Each list counts as at least 1200 units against the 24000 budget, so at most 20 small lists
     * stay cached. A list of 5000 items counts 5000.
     */
    private final LruCache<String, List<VideoCatalog.Item>> videoCache = new LruCache<String, List<VideoCatalog.Item>>(24000) {
        @Override protected int sizeOf(String key, List<VideoCatalog.Item> items) {
            return Math.max(1200, items.size());
        }
    };
    private final ExecutorService artwork = Executors.newSingleThreadExecutor();
    /**
     * elapsedRealtime is monotonic, so idle time is not affected by wall clock changes.
     */
    private long lastInteraction = SystemClock.elapsedRealtime();
    /**
     * Insertion order decides menu order and which profile restoreSource falls back to.
     */
    private final Map<String, Catalog.Source> profiles = new LinkedHashMap<>();
    private final Map<String, String> selectedByGroup = new HashMap<>();
    private Catalog.Playlist catalog = new Catalog.Playlist();
    private Catalog.Guide guide = new Catalog.Guide();
    private String loadedGuideIdentity = "";
    private Set<String> favorites = new HashSet<>();
    private final LruCache<String, Boolean> languageTransports = new LruCache<>(1024);
    private int originalLanguageMatches = -1;
    private String search = "";
    private Theme theme = Theme.DARK;
    private String catalogStatus = "";
    private String guideStatus = "";
    private List<String> allGroups = new ArrayList<>();
    private final Map<String, List<Catalog.Channel>> channelsByGroup = new HashMap<>();
    private final List<String> sidebarGroups = new ArrayList<>();
    private final List<String> favoriteOrder = new ArrayList<>();
    private final Set<String> hiddenGroups = new HashSet<>();
    private final ExecutorService accountWorker = Executors.newSingleThreadExecutor();
    private String accountToken = "";
    private String accountEmail = "";
    private final LruCache<String, CachedShortGuide> shortGuides = new LruCache<>(512);
    private final Runnable shortGuideCheck = this::loadVisibleShortGuide;
    private final ChannelLogos channelLogos = new ChannelLogos();
    private int savedChannelScroll = -1;
    private int savedGroupScroll = -1;
    /**
     * Weak keys let dialogs be collected without being removed from these sets by hand.
     */
    private final Set<AlertDialog> premiumLists = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<AlertDialog> premiumContent = Collections.newSetFromMap(new WeakHashMap<>());
    private String language = "en";
    private int fontSize = 1;
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // The timer is cleared before playback is closed, so it fires only once. Zero means no
            // timer.
            if (sleepAt > 0 && SystemClock.elapsedRealtime() >= sleepAt) {
                sleepAt = 0;
                closePlayback();
                toast("Uniajastin pys\u00e4ytti toiston.");
            }
            handlePremiumExpiry();refreshAccount();checkPlaybackLease();updateTimerLabel();updatePlaybackPanel();updateHeaderStatus();updateIdleSaver();
            // The counter is only incremented after this check, so the very first tick refreshes
            // guide rows at once. After that, this runs every 60 ticks, about once a minute.
            if (progressTicks % 60 == 0) {
                if (rows != null && list.isShown()) refreshGuideRows(list, visible);
                updatePreviewProgramme();
                queueShortGuide();
                if (liveOverlay != null) refreshGuideRows(liveOverlay.channels, liveOverlay.matches);
            }
            // With one tick per second, the video position is saved about every 15 seconds.
            if (++progressTicks % 15 == 0) saveVideoPosition();
            ui.postDelayed(this, 1_000);
        }
    };
    private final Runnable endIntro = () -> finishIntro(true);
    private final Runnable expirePremium = this::handlePremiumExpiry;private int progressTicks;
    private final Map<String, Catalog.Source> localBeforeCloud = new HashMap<>();
    private final Set<String> cloudPlaylists = new HashSet<>();
    /**
     * Insertion order is kept, so pending entries come out in the order they were added.
     */
    private final Map<String, JSONObject> pendingSync = new LinkedHashMap<>();
    private String viewer = "default";
    private String viewerName = "";
    private String cloudEmail = "";
    private final ProfileAvatars profileAvatars = new ProfileAvatars();
    private final Map<String, Integer> appearanceSettingsPositions = new HashMap<>();
    /**
     * Keys are compared by identity, so two equal channel objects keep separate entries.
     */
    private final Map<Catalog.Channel, ChannelCleanup.Name> cloneNames = new IdentityHashMap<>();
    private String weatherPlace = "";
    private final LruCache<String, ObservedTracks> watchedTracks = new LruCache<>(384);
    private long playbackDeadline;
    private int wakeKey;
    private List<Catalog.Channel> liveSequence = Collections.emptyList();
    private List<StreamVariants.Variant> variantCache = Collections.emptyList();
    /**
     * Controls hide only during full playback that is running without an error and with no overlay
     * open. Focus then moves to the playback view so key presses are still received.
     */
    private final Runnable hideControls = () -> {
        if (!previewing && liveOverlay == null && controls != null) {
            ExoPlayer player = media;
            if (player != null && player.isPlaying() && !playbackFailed) {
                playbackBackArmed = false;
                controls.setVisibility(View.GONE);
                playback.requestFocus();
            }
        }
    };
    private final ExecutorService leaseWorker = Executors.newSingleThreadExecutor();
    private final JSONObject leasePayload = new JSONObject();
    private String playbackHolder = "";

    private SharedPreferences transportPreferences;

    private String licenseDevice = "";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        settings = getSharedPreferences("solletia", MODE_PRIVATE);accountToken = settings.getString("account-token","");hideCloneChannels = settings.getBoolean("hide-clone-channels", false);channelSort = settings.getInt("channel-list-order", 0);transportPreferences = getSharedPreferences("solletia-transport", MODE_PRIVATE);licenseDevice = PremiumLicense.deviceCode(this);
        // Premium lasts until the later of the code's expiry and the trial expiry. A date already
        // in the past is stored as 0, so premium() starts out false.
        long expiry = Math.max(PremiumLicense.expiresAt(settings.getString("premium-code",""),licenseDevice),settings.getLong("premium-trial-expiry",0));premiumExpiryAt=expiry>System.currentTimeMillis()?expiry:0;
        // Older theme names map onto the current themes.
        String themeName=settings.getString("theme",settings.contains("light")&&settings.getBoolean("light",false)?"LIGHT":"DARK");if("SAND".equals(themeName))themeName="LIGHT";if("NEON".equals(themeName)||"GRAPHITE".equals(themeName)||"FOREST".equals(themeName))themeName="DARK";
        // An unknown theme name leaves the DARK default in place. With no account token, the
        // startup account check counts as done. The intro plays only on a fresh start, not when
        // state is restored.
        try{theme=Theme.valueOf(themeName);}catch(IllegalArgumentException ignored){}language=settings.getString("language","en");fontSize=settings.getInt("font-size",1);setContentView(root=new FrameLayout(this));readProfiles();buildHome();restoreSource();startupPending=state==null;startupAccountChecked=accountToken.isEmpty();if(state==null)showIntro();
        ui.post(ticker);
        // The update check runs only on a fresh start, 3.5 seconds after creation.
        schedulePremiumExpiry();if(state==null)ui.postDelayed(()->checkUpdates(true),3500);
    }

    /**
     * This compares against the wall clock on every call, so premium lapses without
     * premiumExpiryAt being cleared.
     */
    private boolean premium(){return premiumExpiryAt>System.currentTimeMillis();}

    private boolean requirePremium(){if(premium())return true;premiumOffer();return false;}

    /**
     * Demo sources are never loaded. If no list is stored but an old single "source" exists, it is
     * moved into the list, becomes the active profile, and its "guide" entry moves to a
     * per-profile key.
     */
    private void readProfiles() {
        try {
            JSONArray values = new JSONArray(settings.getString("playlists", "[]"));
            for (int i = 0; i < values.length(); i++) {
                Catalog.Source value = Catalog.Source.decode(values.getJSONObject(i).toString());
                if (!value.kind.equals("demo")) profiles.put(value.key(), value);
            }
            if (profiles.isEmpty() && settings.contains("source")) {
                Catalog.Source value = Catalog.Source.decode(settings.getString("source", ""));
                // A demo source stops the migration, so the old keys stay untouched.
                if (value.kind.equals("demo")) return;
                profiles.put(value.key(), value);
                SharedPreferences.Editor editor = settings.edit().putString("active-profile", value.key());
                if (settings.contains("guide")) editor.putString("guide." + value.key(), settings.getString("guide", "")).remove("guide");
                saveProfiles(editor);
                editor.apply();
            }
        } catch (Exception e) { toast("Tallennettua kanaval\u00e4hdett\u00e4 ei saatu avattua."); }
    }

    /**
     * Cloud playlists are written as their local version from before the cloud took over. If there
     * is no such version they are left out, so cloud entries never reach the local "playlists"
     * key.
     */
    private void saveProfiles(SharedPreferences.Editor editor) {

        JSONArray values = new JSONArray();
        try {
            for (Catalog.Source profile : profiles.values()) {
                Catalog.Source local=cloudPlaylists.contains(profile.key())?localBeforeCloud.get(profile.key()):profile;
                if(local!=null)values.put(local.encode());
            }
            editor.putString("playlists", values.toString());
        } catch (Exception ignored) {}
    }

    private static boolean isXtream(Catalog.Source source){return source!=null&&"xtream".equals(source.kind);}

    /**
     * Xtream sources need premium, while every other kind is always allowed.
     */
    private boolean canUseSource(Catalog.Source source){return !isXtream(source)||premium();}

    /**
     * Sources are tried in this order: the cloud source (only when an account email is set), then
     * the active profile, then the first usable profile in insertion order. An Xtream source is
     * skipped without premium, and nothing loads if no source qualifies.
     */
    private void restoreSource() {
        Catalog.Source saved=null;
        if(!accountEmail.isEmpty())saved=profiles.get(settings.getString("cloud-source",""));
        if(saved==null)saved=profiles.get(settings.getString("active-profile",""));
        if(saved==null||!canUseSource(saved)){saved=null;for(Catalog.Source profile:profiles.values())if(canUseSource(profile)){saved=profile;break;}}
        if(saved!=null)loadSource(saved);
    }

    /**
     * A source with an empty name is labelled by its kind. Any unlisted kind falls back to the
     * test-channel label.
     */
    private String profileName(Catalog.Source source) {
        if (source == null) return tr("Soittolistat");
        if (!source.name.isEmpty()) return source.name;
        switch (source.kind) {
            case "xtream": return tr("Xtream-tunnukset");
            case "m3u": return tr("M3U-soittolista");
            case "file": return tr("M3U-tiedosto");
            default: return tr("SolleTia-testikanava");
        }
    }

    /**
     * Items are ordered as the profiles, then "add", then "manage" (only when profiles exist). The
     * click handler depends on this order to tell them apart by index.
     */
    private void profileMenu() {
        List<Catalog.Source> values = new ArrayList<>(profiles.values());
        List<String> labels = new ArrayList<>();
        for (Catalog.Source value : values)
            labels.add((source != null && value.key().equals(source.key()) ? "\u2713  " : "") + profileName(value));
        labels.add(tr("Lis\u00e4\u00e4 soittolista"));
        if (!values.isEmpty()) labels.add(tr("Hallitse soittolistoja"));
        AlertDialog dialog=premiumOptions(dialog().setTitle(tr("Soittolistat")),
                labels.toArray(new String[0]),index->index<values.size()&&isXtream(values.get(index)), (dialogInterface, index) -> {
            if (index == values.size()) sourceMenu();
            else if (index > values.size()) {
                String[] names = new String[values.size()];
                for (int i = 0; i < names.length; i++) names[i] = profileName(values.get(i));
                dialog().setTitle(tr("Hallitse soittolistoja"))
                        .setItems(names, (manager, selected) -> profileActions(values.get(selected)))
                        .setNegativeButton(tr("Sulje"), null).show();
            } else {
                Catalog.Source value = values.get(index);
                // Picking the source that is already active does nothing, so it is not reloaded.
                if (source == null || !value.key().equals(source.key())) loadSource(value);
            }
        }).setNegativeButton(tr("Sulje"), null).show();premiumLists.add(dialog);
    }

}
