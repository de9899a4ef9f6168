package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.effect.Brightness;
import androidx.media3.effect.Contrast;
import androidx.media3.effect.HslAdjustment;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.SubtitleView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen activity. All fields are read and written on the UI thread, and background work
 * reports back through ui.post.
 */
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
    /**
     * Each table runs in the same order as the colour names in colorMenu, and index 0 is 0, which
     * means "use the theme default" rather than a colour.
     */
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
    private boolean profilesLoading = false;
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
    /**
     * Previews and pairing share these two threads, and a running preview holds one of them until
     * it ends.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * A single thread, so cleanup jobs run one at a time and a later job queues behind a cancelled
     * one.
     */
    private final ExecutorService channelCleanupWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService shortGuideWorker = Executors.newSingleThreadExecutor();
    private final List<Catalog.Channel> visible = new ArrayList<>();
    /**
     * SimpleDateFormat is not thread-safe, so this instance must be used from one thread at a
     * time.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", new Locale("fi", "FI"));
    /**
     * Groups are kept per section and replaced only by a forced reload.
     */
    private final Map<VideoCatalog.Section, Map<String, String>> groupCache =
            new EnumMap<>(VideoCatalog.Section.class);
    /**
     * Each list counts as at least 1200 units against the 24000 budget, so at most 20 small lists
     * stay cached. A list of 5000 items counts 5000.
     */
    private final LruCache<String, List<VideoCatalog.Item>> videoCache = new LruCache<String, List<VideoCatalog.Item>>(24000) {
        @Override protected int sizeOf(String key, List<VideoCatalog.Item> items) {
            return Math.max(1200, items.size());
        }
    };
    /**
     * One thread, so avatar downloads run one at a time and never on the main thread.
     */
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
    /**
     * Capacity is 1024 entries; each entry counts as one.
     */
    private final LruCache<String, Boolean> languageTransports =
            new LruCache<>(1024);
    /**
     * -1 means no language check has run for the current stream.
     */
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
	/**
	 * Weak keys let dismissed dialogs be collected without being removed from this set.
	 */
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
    /**
     * Holds up to 384 track summaries in memory in front of the copies kept in settings.
     */
    private final LruCache<String, ObservedTracks> watchedTracks = new LruCache<>(384);
    private long playbackDeadline;
    // Key that woke the screen; its remaining events are swallowed until it is released.
    private int wakeKey = 0;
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

    private void profileActions(Catalog.Source playlist) {
        List<String> actions = new ArrayList<>();
        Collections.addAll(actions, ts("Nimeä uudelleen", "Poista soittolista", "Päivitä kanavat"));
        if (playlist.kind.equals("xtream") || playlist.kind.equals("m3u")) {
            Collections.addAll(actions, ts("Muokkaa lähdettä"));
        }
        AlertDialog dialog = premiumOptions(dialog().setTitle(profileName(playlist)), actions.toArray(new String[0]),
                isXtream(playlist) ? 12 : 0, (d, index) -> {
                    // Indexes follow the order of the actions list: 0 renames, 1 deletes (the
                    // final else), 2 refreshes, and 3 edits the source. Index 3 only exists for
                    // xtream and m3u playlists.
                    if (index == 3) sourceForm(playlist.kind.equals("xtream"), playlist);
                    else if (index == 2) loadSource(playlist);
                    else if (index == 0) nameProfile(profileName(playlist), name -> {
                        Catalog.Source renamed = new Catalog.Source(playlist.kind,
                                playlist.address, playlist.user, playlist.password, playlist.extension,
                                name, playlist.profileId);
                        // This replaces the old entry only when renamed.key() equals the old
                        // playlist's key.
                        profiles.put(renamed.key(), renamed);
                        SharedPreferences.Editor editor = settings.edit();
                        if (source != null && source.key().equals(renamed.key())) {
                            source = renamed;
                            updateSummary();
                        }
                        // The stored pre-cloud copy is updated only when one already exists for
                        // this key, so the local version keeps the new name.
                        if (cloudPlaylists.contains(renamed.key())
                                && localBeforeCloud.containsKey(renamed.key())) {
                            localBeforeCloud.put(renamed.key(), renamed);
                        }
                        // The profiles go into the same editor before the single apply, so they
                        // are saved together with any earlier edits.
                        saveProfiles(editor);
                        editor.apply();
                        syncPlaylist(renamed, false);
                    });
                    else dialog().setTitle(tr("Poista soittolista"))
                            .setMessage(profileName(playlist))
                            .setNegativeButton(tr("Peruuta"), null)
                            .setPositiveButton(tr("Poista"), (x, y) -> {
                                // Deletion is refused while channels are loading. The dialog
                                // closes and nothing is removed.
                                if (loading) {
                                    toast("Ladataan kanavia…");
                                    return;
                                }
                                syncPlaylist(playlist, true);
                                cloudPlaylists.remove(playlist.key());
                                localBeforeCloud.remove(playlist.key());
                                profiles.remove(playlist.key());
                                SharedPreferences.Editor editor = settings.edit();
                                // The saved active profile and its source are cleared only when
                                // they point at this playlist.
                                if (playlist.key().equals(settings.getString("active-profile", ""))) {
                                    editor.remove("active-profile").remove("source");
                                }
                                // Removing the playlist that is open resets the whole view.
                                if (source != null && source.key().equals(playlist.key())) {
                                    closePlayback();
                                    closeVideos(false);
                                    videoCache.evictAll();
                                    groupCache.clear();
                                    // Raising the counter makes guide results for the removed
                                    // playlist count as stale.
                                    guideRequest++;
                                    source = null;
                                    lastLive = previousLive = null;
                                    catalog = new Catalog.Playlist();
                                    guide = new Catalog.Guide();
                                    catalogStatus = guideStatus = "";
                                    group = null;
                                    search = "";
                                    favoritesOnly = false;
                                    selected = null;
                                    selectedByGroup.clear();
                                    rebuildGroups();
                                    filter(false);
                                }
                                if (playlist.kind.equals("file")) {
                                    // File playlists keep their data under the app files
                                    // directory, named by address. The result of the delete is
                                    // ignored.
                                    new File(getFilesDir(), playlist.address).delete();
                                }
                                saveProfiles(editor);
                                editor.apply();
                            }).show();
                })
                .setNegativeButton(tr("Sulje"), null).show();
        premiumLists.add(dialog);
    }

    private void nameProfile(String initial, Consumer<String> save) {
        LinearLayout content = form();
        EditText nameValue = field(content, "Soittolistan nimi", initial, InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = dialog().setTitle(tr("Soittolistan nimi")).setView(content)
                .setPositiveButton(tr("Tallenna"), null)
                .setNegativeButton(tr("Peruuta"), null).create();
        showForm(dialog, content, nameValue);
        // The button exists only once the dialog is shown, so its listener is replaced after
        // showForm. This lets the dialog stay open when validation fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The name is trimmed, so a name of only spaces counts as empty.
            String name = nameValue.getText().toString().trim();
            if (name.isEmpty()) nameValue.setError(tr("Anna soittolistalle nimi."));
            else {
                hideKeyboard(content);
                dialog.dismiss();
                save.accept(name);
            }
        });
    }

    private void showIntro() {
        if (intro != null) return;
        // With the intro disabled, only the welcome notice is shown, not the startup screen.
        if (!settings.getBoolean("intro-enabled", true)) {
            ui.post(this::welcomeNotice);
            return;
        }
        intro = new IntroArtwork(this);
        intro.setFocusableInTouchMode(true);
        intro.setOnClickListener(view -> finishIntro(true));
        root.addView(intro, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        intro.requestFocus();
        intro.reveal();
        if (settings.getBoolean("intro-sound", true)) try {
            introAudio = MediaPlayer.create(this, R.raw.intro);
            // MediaPlayer.create returns null when the sound cannot be prepared.
            if (introAudio != null) introAudio.start();
        } catch (RuntimeException ignored) {
            // Audio is optional; the intro continues silently.
        }
        // The intro ends by itself after 1740 ms unless it is tapped first.
        ui.postDelayed(endIntro, 1740);
    }

    private void finishIntro(boolean notice) {
        // The callback is removed first so a tap and the timer cannot both finish the intro. A
        // second call returns because intro is null.
        ui.removeCallbacks(endIntro);
        if (intro == null) return;
        IntroArtwork closing = intro;
        closing.cancelReveal();
        root.removeView(closing);
        intro = null;
        if (introAudio != null) {
            introAudio.release();
            introAudio = null;
        }
        // Focus goes to the home page that is showing. The search button is the fallback when no
        // channels are listed.
        if (homePage == 0) focusMainMenu();
        else if (homePage == 1) groupList.requestFocus();
        else if (!visible.isEmpty()) list.requestFocus();
        else searchButton.requestFocus();
        if (notice) {
            openStartupScreen();
            welcomeNotice();
        }
    }

    private void introSettings() {
        String[] labels = ts("Näytä käynnistysintro", "Toista intron ääni");
        boolean[] values = new boolean[] {
                settings.getBoolean("intro-enabled", true),
                settings.getBoolean("intro-sound", true)
        };
        dialog().setTitle(tr("Käynnistysintro"))
                .setMultiChoiceItems(labels, values, (d, index, checked) ->
                        settings.edit().putBoolean(index == 0 ? "intro-enabled" : "intro-sound", checked).apply())
                .setPositiveButton(tr("Sulje"), null).show();
    }

    private void welcomeNotice() {
        if (settings.getBoolean("notice-dismissed", false)) return;
        dialog().setTitle(tr("Tervetuloa SolleTia:hen")).setMessage(
                tr("SolleTia on itsenäinen soitin omille soittolistoillesi. Sovellus ei tarjoa TV-kanavia, "
                + "lähetyksiä tai IPTV-tilauksia. Tavoitteena on tarjota mahdollisimman sujuva katselukokemus."))
                .setPositiveButton(tr("Jatka"), null)
                .setNeutralButton(tr("Älä näytä uudelleen"), (d, w) ->
                        settings.edit().putBoolean("notice-dismissed", true).apply())
                .show();
    }

    private void premiumOffer() {
        String status = premium() ? premiumStatus() : "";
        LinearLayout offer = column();
        offer.setPadding(dp(22), dp(8), dp(22), dp(8));
        if (!status.isEmpty()) offer.addView(label(status, 16, palette.fg));
        offer.addView(label("20 € kertamaksu · Pysyvä käyttöoikeus", 16, palette.fg));
        TextView contact = label("Osta Premium ottamalla yhteyttä osoitteeseen premium@player.example. "
                + "Lähetä alla näkyvä laitetunnus.", 15, palette.fg);
        contact.setPadding(0, dp(9), 0, dp(5));
        offer.addView(contact);
        String[] benefits = ts("Xtream-tuonti", "Selain", "PC-striimaus Sunshinella",
                "EPG-ohjelmaopas", "Kanavaryhmien piilotus", "Teemat ja värit");
        StringBuilder list = new StringBuilder();
        for (String benefit : benefits) {
            list.append("•  ").append(benefit).append('\n');
        }
        TextView benefitText = label(list + "\n" + tr("Laitetunnus") + " · "
                + PremiumLicense.formatDevice(licenseDevice), 14, palette.fg);
        benefitText.setPadding(0, dp(9), 0, dp(12));
        offer.addView(benefitText);
        // The dialog is created before the buttons are added so their actions can dismiss it.
        AlertDialog dialog = dialog().setTitle("SolleTia Premium").setView(scrollable(offer))
                .setNegativeButton(tr("Sulje"), null).create();
        offer.addView(button("Syötä aktivointikoodi", () -> {
            dialog.dismiss();
            premiumForm();
        }));
        // The trial is offered only if no trial expiry was ever stored.
        if (!premium() && !settings.contains("premium-trial-expiry")) {
            offer.addView(button("Kokeile 7 päivää ilmaiseksi", () -> {
                dialog.dismiss();
                startTrial();
            }));
        }
        dialog.show();
    }

    private boolean compactScreen() {
        Configuration config = getResources().getConfiguration();
        // Either dimension alone makes the screen compact. For example, 720 × 380 dp counts as
        // compact because of its height.
        return config.screenWidthDp < 700 || config.screenHeightDp < 390;
    }

    private ScrollView scrollable(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        return scroll;
    }

    private String premiumStatus() {
        if (premiumExpiryAt == Long.MAX_VALUE) {
            return tr("Premium ei pääty koskaan.");
        }
        long now = System.currentTimeMillis();
        // A lifetime account counts as permanent only while its lease has not run out.
        if (accountLifetime && accountLeaseExpiry > now) {
            return tr("Premium ei pääty koskaan.");
        }
        // The account grant counts only while the account lease is still valid. Whichever expiry
        // is later wins.
        long localExpiry = accountLeaseExpiry > now
                ? Math.max(premiumExpiryAt, accountGrantExpiry) : premiumExpiryAt;
        // Remaining time in whole hours, rounded up.
        long hours = Math.max(0, (localExpiry - now + 3599_999L) / 3_600_000L);
        // For example, 1 ms left shows "1 h", exactly 3 600 000 ms shows "1 h", 3 600 001 ms shows
        // "2 h", and an expired time shows "0 h".
        return "SolleTia Premium · " + hours + " h " + tr("jäljellä");
    }

    private void startTrial() {
        if (!premium() && !settings.contains("premium-trial-expiry")) {
            // 604 800 000 ms equals 7 × 24 × 3 600 000, which is seven days.
            premiumExpiryAt = System.currentTimeMillis() + 604_800_000L;
            // The stored expiry also marks the trial as used, so it is never offered again, even
            // after it ends.
            settings.edit().putLong("premium-trial-expiry", premiumExpiryAt).apply();
            onPremiumUnlocked();
            toast("Seitsemän päivän Premium-kokeilu alkoi.");
        }
    }

    private void onPremiumUnlocked() {
        // The expiry timer is set before the screen is rebuilt.
        schedulePremiumExpiry();
        closePlayback();
        closeVideos(false);
        buildHome();
        refreshPremiumLists();
        // Without an open source the saved one is restored. Otherwise only the guide is reloaded
        // for the new access.
        if (source == null) restoreSource();
        else refreshGuide();
    }

    private void premiumForm() {
        LinearLayout content = form();
        EditText code = field(content, "Aktivointikoodi", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setFilters(new InputFilter[] {new InputFilter.LengthFilter(240)});
        AlertDialog dialog = dialog().setTitle(tr("Syötä aktivointikoodi"))
                .setMessage(tr("Laitetunnus") + " · " + PremiumLicense.formatDevice(licenseDevice))
                .setView(content).setPositiveButton(tr("Aktivoi"), null)
                .setNegativeButton(tr("Peruuta"), null).create();
        showForm(dialog, content, code);
        // The dialog stays open while the code is rejected. activationError also stores the
        // accepted code before the dialog closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String error = activationError(code.getText().toString());
            if (error != null) {
                code.setError(tr(error));
                return;
            }
            hideKeyboard(content);
            dialog.dismiss();
            onPremiumUnlocked();
            toast("SolleTia Premium on aktivoitu.");
        });
    }

    private String activationError(String value) {
        // An invalid code, an expired code or a code for another device all give an expiry at or
        // before now.
        long expiry = PremiumLicense.expiresAt(value, licenseDevice);
        if (expiry <= System.currentTimeMillis()) {
            return "Koodi on virheellinen, vanhentunut tai tarkoitettu toiselle laitteelle.";
        }
        String current = settings.getString("premium-code", "");
        // A code that ends earlier than the stored one is rejected. An equal expiry is accepted.
        if (expiry < PremiumLicense.expiresAt(current, licenseDevice)) {
            return "Nykyinen käyttöoikeus on voimassa pidempään.";
        }
        // The expiry is never lowered here.
        premiumExpiryAt = Math.max(premiumExpiryAt, expiry);
        settings.edit().putString("premium-code", value).apply();
        return null;
    }

    private void schedulePremiumExpiry() {
        // Removing the callback first keeps at most one expiry callback pending.
        ui.removeCallbacks(expirePremium);
        // A value of zero or less means no premium, and Long.MAX_VALUE never expires, so neither
        // is scheduled. An expiry already in the past fires at once with a delay of 0.
        if (premiumExpiryAt <= 0 || premiumExpiryAt == Long.MAX_VALUE) return;
        long delay = Math.max(0, premiumExpiryAt - System.currentTimeMillis());
        ui.postDelayed(expirePremium, delay);
    }

    private void handlePremiumExpiry() {
        // The check returns if expiry was already handled or if premium() still holds through
        // another grant.
        if (premiumExpiryAt == 0 || premium()) return;
        premiumExpiryAt = 0;
        ui.removeCallbacks(expirePremium);
        boolean restrictedPlaylist = isXtream(source);
        boolean futureXtream = isXtream(pendingSource);
        // A pending Xtream load is dropped by raising sourceRequest, so its result is not applied.
        if (futureXtream) {
            sourceRequest++;
            pendingSource = null;
            loading = false;
            catalogStatus = "";
        }
        if (restrictedPlaylist) {
            if (startingPlayback) {
                releasePlaybackLease();
                nextVideo = playingVideo = null;
                resumeVideo = false;
            }
            clearActiveSource();
        }
        // The loop works on a copy because the set is weakly keyed. Only dialogs still showing are
        // dismissed.
        for (AlertDialog premiumDialog : new ArrayList<>(premiumContent)) {
            if (premiumDialog.isShowing()) premiumDialog.dismiss();
        }
        if (sunshinePreview != null) sunshinePreview.dismiss();
        refreshPremiumLists();
        if (browserDialog != null) browserDialog.dismiss();
        guideRequest++;
        guide = new Catalog.Guide();
        guideStatus = "";
        // While playback is open, the home rebuild waits for playback to end. Only the parts of
        // the visible screen are refreshed now.
        if (playback == null) {
            buildHome();
            // A source is restored only when an Xtream playlist was closed or cancelled and
            // nothing else is loading.
            if (source == null && !loading && (restrictedPlaylist || futureXtream)) {
                restoreSource();
            }
        } else {
            rebuildAfterPlayback = true;
            updateHomePremiumLocks();
            updateSidebar();
            filter(false);
            if (liveOverlay != null) {
                liveOverlay.categories.invalidateViews();
                markPremiumButton(liveOverlay.scheduleAction, "EPG");
                liveOverlay.refresh(false);
            }
            liveSequence = findChannels(liveGroup, liveStarred, "");
        }
        toast("SolleTia Premiumin käyttöoikeus päättyi.");
    }

    private String tr(String english) {
        return AppText.translate(language, english);
    }

    private String[] ts(String... values) {
        // The input array is cloned so the caller's values stay untranslated.
        String[] translated = values.clone();
        for (int index = 0; index < translated.length; index++) {
            translated[index] = tr(translated[index]);
        }
        return translated;
    }

    private float scale(int sp) {
        // fontSize 0 shrinks and 2 enlarges text. For example, 14 sp becomes 12.04 at size 0 and
        // 16.24 at size 2.
        float factor = fontSize == 0 ? .86f : fontSize == 2 ? 1.16f : 1f;
        return sp * factor;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // With a palette background of 0xFF16132C, corners are 2 dp whatever radius is asked.
        drawable.setCornerRadius(dp(palette != null && palette.bg == 0xFF16132C ? 2 : radius));
        return drawable;
    }

    private TextView label(String text, int size, int color) {
        TextView value = new TextView(this);
        value.setText(tr(text));
        value.setTypeface(BODY_FONT);
        if (palette != null && palette.bg == 0xFF16132C) {
            value.setTypeface(Typeface.MONOSPACE);
        }
        value.setTextSize(scale(size));
        value.setTextColor(color);
        return value;
    }

    private Button button(String text, Runnable action) {
        Button value = new Button(this);
        value.setId(View.generateViewId());
        value.setText(tr(text));
        value.setTextSize(scale(14));
        value.setTypeface(CONTROL_FONT);
        value.setSingleLine(true);
        value.setEllipsize(TextUtils.TruncateAt.END);
        value.setAllCaps(false);
        value.setFocusable(true);
        // Touch screens get 48 dp buttons, and other devices get 42 dp.
        int height = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) ? 48 : 42;
        value.setMinHeight(dp(height));
        value.setMinimumHeight(dp(height));
        // A zero minimum width keeps short labels from being widened to the theme's default.
        value.setMinWidth(0);
        value.setMinimumWidth(0);
        value.setPadding(dp(12), dp(5), dp(12), dp(5));
        // A StateListDrawable uses the first state set that matches, so disabled must come before
        // focused and the empty default set must come last. The same array drives the text
        // colours, so they line up by index: disabled gets muted, focused gets ink, and all other
        // states get fg.
        int[][] stateValues = {new int[] {-android.R.attr.state_enabled},
                new int[] {android.R.attr.state_focused}, new int[0]};
        StateListDrawable backgrounds = new StateListDrawable();
        backgrounds.addState(stateValues[0], shape(palette.panel, 8));
        backgrounds.addState(stateValues[1], polishedSurface(palette.accent, 8, true));
        backgrounds.addState(stateValues[2], polishedSurface(palette.button, 8, false));
        value.setBackground(backgrounds);
        // Without a state list animator the button keeps no elevation change when pressed.
        value.setStateListAnimator(null);
        value.setTextColor(new ColorStateList(stateValues,
                new int[] {palette.muted, palette.ink, palette.fg}));
        value.setOnClickListener(view -> action.run());
        return value;
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private void addButton(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(dp(7));
        parent.addView(button, params);
    }

    private View homeWordmark() {
        ImageView wordmark = new ImageView(this);
        wordmark.setImageResource(R.drawable.header_logo);
        wordmark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(dp(88), dp(58));
        params.setMarginEnd(dp(10));
        wordmark.setLayoutParams(params);
        wordmark.setContentDescription("SolleTia");
        return wordmark;
    }

    private boolean glassTheme() {
        return palette.bg == 0xFF10152A && (!premium() || theme == Theme.GLASS);
    }

  private GradientDrawable polishedSurface(int color, int radius,
                                           boolean focused) {
    // Light surfaces get a darker rim, dark surfaces a lighter one.
    boolean light = Palette.contrast(color, 0xFF000000)
        > Palette.contrast(color, 0xFFFFFFFF);
    GradientDrawable surface = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {
            Palette.mix(color, 0xFFFFFFFF, light ? 0.21f : 0.11f),
            color,
            Palette.mix(color, 0xFF000000, light ? 0.055f : 0.16f)});
    surface.setCornerRadius(dp(radius));
    // A focused rim always lightens by 42%; an unfocused one moves 16% toward black or white
    // depending on lightness.
    int rim = focused ? Palette.mix(color, 0xFFFFFFFF, 0.42f)
        : Palette.mix(color, light ? 0xFF000000 : 0xFFFFFFFF, 0.16f);
    surface.setStroke(dp(1), rim);
    return surface;
  }

  private Drawable darkBackdrop() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // The glow radius is 0.68 of the longer screen side, e.g. 1920x1080 gives about 1306 px.
    float spread = Math.max(metrics.widthPixels, metrics.heightPixels)
        * 0.68f;
    return new LayerDrawable(new Drawable[] {
        new ColorDrawable(palette.bg),
        neonGlow(0.04f, 0.98f, spread, 0x302D59C6),
        neonGlow(0.98f, 0.98f, spread, 0x36542795)
    });
  }

  private GradientDrawable neonGlow(float cx, float cy, float radius,
                                    int color) {
    GradientDrawable glow = new GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] {color, color & 0x00FFFFFF});
    glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    glow.setGradientRadius(radius);
    // The centre is a fraction of the bounds; 0.98 on y places it near the bottom edge.
    glow.setGradientCenter(cx, cy);
    return glow;
  }

  private void buildHome() {
    // Without premium the stored colours are ignored and the DARK palette is always used.
    palette = premium()
        ? new Palette(theme, settings.getInt("background-color", 0),
            settings.getInt("text-color", 0))
        : new Palette(Theme.DARK, 0, 0);
    // The drawer is closed first so it does not keep pointing at the home being replaced.
    closeDrawer();
    if (home != null) {
      root.removeView(home);
    }
    home = column();
    home.setBackgroundColor(palette.bg);
    // The glow backdrop replaces the flat colour only for this exact background value, and only
    // while the setting (default on) is enabled.
    if (palette.bg == 0xFF0B0E19
        && settings.getBoolean("home-neon-glow", true)) {
      home.setBackground(darkBackdrop());
    } else if (palette.bg == 0xFF25180F) {
      home.setBackground(new PixelGround(dp(8)));
    }
    home.setPadding(dp(compactScreen() ? 8 : 18), dp(6),
        dp(compactScreen() ? 8 : 18), dp(8));
    // Index 0 keeps home beneath any overlay added to root later, such as the drawer.
    root.addView(home, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

    // Must exist before contentHeader(null), which adds it to the header row.
    headerStatus = label("", 13, palette.muted);
    headerStatus.setSingleLine(true);
    headerStatus.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    home.addView(contentHeader(null));
    updateHeaderStatus();

    LinearLayout browser = new LinearLayout(this);
    browser.setGravity(Gravity.CENTER_HORIZONTAL);
    homePage = Math.max(1, homePage);
    LinearLayout groupBox = column();
    groupPane = groupBox;
    groupBox.setPadding(dp(4), dp(5), dp(4), dp(4));
    TextView groupTitle = label("Ryhmät", 14, palette.fg);
    groupTitle.setTypeface(CONTROL_FONT);
    groupTitle.setPadding(dp(10), dp(3), dp(4), dp(4));
    LinearLayout groupHead = new LinearLayout(this);
    groupBack = button(
        "‹", () -> navigateHome(0));
    addButton(groupHead, groupBack);
    groupHead.addView(groupTitle,
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    recentChannels = button("Viimeksi katsotut",
        this::showRecentChannels);
    addButton(groupHead, recentChannels);
    groupBox.addView(groupHead);
    groupList = makeList();
    groupList.setVerticalScrollBarEnabled(true);
    groupList.setScrollbarFadingEnabled(false);
    groupRows = new SidebarRows();
    groupList.setAdapter(groupRows);
    // Row 0 is the entry for no group (null); later rows are offset by one into sidebarGroups.
    groupList.setOnItemClickListener((parent, view, position, id) ->
        selectLiveGroup(position == 0 ? null
            : sidebarGroups.get(position - 1), false));
    LinearLayout groupBody = new LinearLayout(this);
    groupBody.addView(groupList,
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    groupPreviewSlot = new FrameLayout(this);
    groupBody.addView(groupPreviewSlot,
        new LinearLayout.LayoutParams(
            dp(compactScreen() ? 213 : 290),
            dp(compactScreen() ? 120 : 163)));
    groupPreviewSlot.addOnLayoutChangeListener(
        (view, l, t, r, b, ol, ot, orr, ob) -> positionPreview());
    groupBox.addView(groupBody,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
        dp(compactScreen() ? 128 : 185), ViewGroup.LayoutParams.MATCH_PARENT);
    groupParams.setMarginStart(dp(6));
    browser.addView(groupBox, groupParams);
    LinearLayout channelBox = column();
    homeContent = channelBox;
    channelBox.setPadding(dp(10), dp(5), dp(10), 0);
    LinearLayout channelHead = new LinearLayout(this);
    channelHead.setGravity(Gravity.CENTER_VERTICAL);
    channelBack = button("‹", () -> navigateHome(1));
    addButton(channelHead, channelBack);
    searchButton = button("Haku", () -> searchMenu());
    addButton(channelHead, searchButton);
    summary = label("", 13, palette.muted);
    summary.setMaxLines(2);
    channelHead.addView(summary, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    resumeLiveButton = button("Takaisin katseluun", this::expandPreview);
    addButton(channelHead, resumeLiveButton);
    resumeLiveButton.setVisibility(View.GONE);
    favoriteOrderButton = button("Järjestä suosikit",
        this::reorderFavorites);
    addButton(channelHead, favoriteOrderButton);
    favoriteOrderButton.setVisibility(View.GONE);
    channelBox.addView(buildLiveHero());
    channelBox.addView(channelHead);
    LinearLayout columns = new LinearLayout(this);
    String[] titles = premium()
        ? new String[] {"Kanava", "Nyt", "Seuraavaksi"}
        : new String[] {"Kanava"};
    for (int i = 0; i < titles.length; i++) {
      TextView title = channelRow();
      title.setTypeface(CONTROL_FONT);
      title.setMinHeight(dp(26));
      title.setText(tr(titles[i]));
      columns.addView(title,
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, i == 0 ? 1.55f : 1));
    }
    columns.setPadding(0, dp(2), 0, dp(2));
    channelBox.addView(columns);
    list = makeList();
    list.setItemsCanFocus(false);
    // Rows take no focus of their own children, so D-pad focus moves between whole rows.
    list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    rows = new ChannelRows();
    list.setAdapter(rows);
    // Refresh the short guide whenever the visible range changes or scrolling stops.
    list.setOnScrollListener(new AbsListView.OnScrollListener() {
      // Starting at -1 makes the first onScroll call always queue a guide refresh.
      private int first = -1;
      private int shown = -1;

      @Override
      public void onScrollStateChanged(AbsListView view, int state) {
        if (state == SCROLL_STATE_IDLE) {
          queueShortGuide();
        }
      }

      @Override
      public void onScroll(AbsListView view, int first, int shown,
                           int total) {
        if (first == this.first && shown == this.shown) {
          return;
        }
        this.first = first;
        this.shown = shown;
        queueShortGuide();
      }
    });
    list.setDivider(new ColorDrawable(0));
    list.setDividerHeight(dp(2));
    channelBox.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout.LayoutParams channelParams =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    channelParams.setMarginStart(dp(6));
    browser.addView(channelBox, channelParams);
    home.addView(browser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    groupBack.setNextFocusDownId(groupList.getId());
    recentChannels.setNextFocusDownId(groupList.getId());
    groupList.setNextFocusUpId(recentChannels.getId());
    channelBack.setNextFocusDownId(list.getId());
    favoriteOrderButton.setNextFocusDownId(list.getId());
    resumeLiveButton.setNextFocusDownId(list.getId());
    searchButton.setNextFocusDownId(list.getId());
    list.setNextFocusUpId(searchButton.getId());
    list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
                                 int position, long id) {
        // Selection events can refer to a position that is no longer inside visible.
        if (position >= 0 && position < visible.size()) {
          selected = visible.get(position);
          updatePreviewProgramme();
        }
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    list.setOnItemClickListener((parent, view, position, id) ->
        openLivePreview(selected = visible.get(position)));
    list.setOnItemLongClickListener((parent, view, position, id) -> {
      selected = visible.get(position);
      channelActions(selected);
      return true;
    });
    updateSidebar();
    filter(false);
    if (homePage == 0) {
      focusMainMenu();
    } else if (homePage == 1) {
      groupList.requestFocus();
    } else {
      // With no channels there is nothing to select, so focus goes to search instead.
      if (visible.isEmpty()) {
        searchButton.requestFocus();
      } else {
        list.requestFocus();
      }
    }
  }

  private LinearLayout contentHeader(VideoCatalog.Section activeSection) {
    LinearLayout head = new LinearLayout(this);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.setPadding(0, dp(4), 0, dp(7));
    Button hamburger = button("☰", this::openDrawer);
    hamburger.setContentDescription(tr("Valikko"));
    addButton(head, hamburger);
    head.addView(homeWordmark());
    Button liveTab = tabButton("Live Kanavat", activeSection == null,
        () -> {
      // On the live home this just moves focus to the groups. From video browsing it closes that
      // view and opens page 2.
      if (videoBrowse == null) {
        focusHomeGroups();
      } else {
        closeVideos(false);
        navigateHome(2);
      }
    });
    Button movieTab = tabButton("Elokuvat",
        activeSection == VideoCatalog.Section.MOVIES,
        () -> openVideos(VideoCatalog.Section.MOVIES));
    Button seriesTab = tabButton("Sarjat",
        activeSection == VideoCatalog.Section.SERIES,
        () -> openVideos(VideoCatalog.Section.SERIES));
    // While video browsing is open, search goes to that view instead of the channel search.
    Button headerSearch = button("Haku", () -> {
      if (videoBrowse == null) {
        searchMenu();
      } else {
        videoBrowse.search();
      }
    });
    addButton(head, headerSearch);
    Set<String> hidden = settings.getStringSet(
        "hidden-home-sections", Collections.emptySet());
    addButton(head, liveTab);
    if (!hidden.contains(HOME_SECTION_KEYS[1])) {
      addButton(head, movieTab);
    }
    if (!hidden.contains(HOME_SECTION_KEYS[2])) {
      addButton(head, seriesTab);
    }
    // groups, sources and headerStatus are bound only for the live header.
    if (activeSection == null) {
      groups = liveTab;
      sources = hamburger;
      head.addView(headerStatus, new LinearLayout.LayoutParams(
          0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    } else {
      // The time is formatted once when the header is built.
      TextView clock = label(new SimpleDateFormat("HH:mm", Locale.getDefault())
          .format(new Date()), 13, palette.muted);
      clock.setGravity(Gravity.END);
      head.addView(clock, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    return head;
  }

  private Button tabButton(String text, boolean active, Runnable action) {
    Button tab = button(text, action);
    tab.setSelected(active);
    if (active) {
      tab.setTypeface(TITLE_FONT);
      StateListDrawable surface = new StateListDrawable();
      surface.addState(new int[] { android.R.attr.state_focused },
          polishedSurface(palette.accent, 8, true));
      // The empty state set matches every state, so it must be added after the focused state; the
      // first matching entry wins.
      surface.addState(new int[0],
          shape(Palette.mix(palette.panel, palette.accent, 0.25f), 8));
      tab.setBackground(surface);
    }
    return tab;
  }

  private void openDrawer() {
    // Opening twice is a no-op, so the remembered return focus is not overwritten.
    if (navigationDrawer != null) {
      return;
    }
    drawerReturnFocus = getCurrentFocus();
    FrameLayout scrim = new FrameLayout(this);
    scrim.setBackgroundColor(0x70040812);
    scrim.setOnClickListener(clicked -> closeDrawer());
    ScrollView menu = new ScrollView(this);
    menu.setFillViewport(true);
    menu.setBackground(shape(palette.bg, 0));
    // The panel consumes its own taps, so only taps on the scrim outside it close the drawer.
    menu.setClickable(true);
    LinearLayout column = column();
    column.setPadding(dp(16), dp(12), dp(16), dp(14));
    menu.addView(column);
    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
        dp(compactScreen() ? 214 : 272), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
    scrim.addView(menu, layout);
    column.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    column.addView(homeWordmark());
    Button account = drawerItem(column, "Oma tili", this::accountMenu);
    // Viewing profiles are listed only while signed in.
    if (!accountToken.isEmpty()) {
      drawerItem(column,
          viewerName.isEmpty() ? "Katseluprofiilit"
              : tr("Katseluprofiili") + " • " + viewerName,
          this::showViewers);
    }
    drawerItem(column, "Jatka katselua", () -> continueWatching(null));
    drawerItem(column, "Soittolistat", this::profileMenu);
    Set<String> hidden = settings.getStringSet(
        "hidden-home-sections", Collections.emptySet());
    if (!hidden.contains(HOME_SECTION_KEYS[3])) {
      favoritesNav = drawerItem(column, "Suosikit", () -> {
        closeVideos(false);
        openLiveFavorites();
      });
    }
    if (!hidden.contains(HOME_SECTION_KEYS[4])) {
      pcStreaming = drawerItem(column, "PC-striimaus", this::pcStreamingMenu);
      markPremiumButton(pcStreaming, "PC-striimaus");
    }
    // browserNav is null when the browser section is hidden.
    browserNav = hidden.contains(HOME_SECTION_KEYS[5]) ? null
        : drawerItem(column, "Selain", this::openBrowser);
    markPremiumButton(browserNav, "Selain");
    drawerItem(column, "Asetukset", this::settingsMenu);
    navigationDrawer = scrim;
    root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    // Chain focus through the menu items, skipping the wordmark at index 0.
    for (int i = 1; i < column.getChildCount(); i++) {
      View item = column.getChildAt(i);
      // Clamping makes the first item's up and the last item's down point to themselves, so focus
      // cannot leave the drawer by D-pad.
      item.setNextFocusUpId(column.getChildAt(Math.max(1, i - 1)).getId());
      item.setNextFocusDownId(column.getChildAt(
          Math.min(column.getChildCount() - 1, i + 1)).getId());
    }
    int drawerWidth = dp(compactScreen() ? 214 : 272);
    // Starts off-screen by its full width and slides in over 170 ms. This width must match the
    // panel width used at layout.
    menu.setTranslationX(-drawerWidth);
    menu.animate().translationX(0).setDuration(170).start();
    account.requestFocus();
  }

  private Button drawerItem(LinearLayout column, String text,
                            Runnable action) {
    Button item = button(text, () -> {
      closeDrawer();
      action.run();
    });
    item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    margins.topMargin = dp(4);
    column.addView(item, margins);
    return item;
  }

  private void closeDrawer() {
    if (navigationDrawer == null) {
      return;
    }
    root.removeView(navigationDrawer);
    navigationDrawer = null;
    View back = drawerReturnFocus;
    drawerReturnFocus = null;
    // Focus goes back only if the saved view is still on screen; a rebuild may have removed it.
    if (back != null && back.isShown()) {
      back.requestFocus();
    }
  }

  private boolean accountPremium() {
    // Both expiry times are epoch milliseconds and must be strictly in the future; an expiry equal
    // to now counts as expired.
    return !accountEmail.isEmpty()
        && accountGrantExpiry > System.currentTimeMillis()
        && accountLeaseExpiry > System.currentTimeMillis();
  }

  private String syncNamespace() {
    // With no email the prefix is empty and viewerKey returns the key unchanged. Otherwise a key k
    // becomes "viewer.<fingerprint>.<viewer>.k", so each viewer of each account gets separate
    // keys.
    return accountEmail.isEmpty() ? "" : "viewer."
        + Catalog.fingerprint(accountEmail) + "." + viewer + ".";
  }

  private String viewerKey(String key) {
    return syncNamespace() + key;
  }

  private JSONObject accountPayload(Object... fields) {
    JSONObject value = new JSONObject();
    try {
      for (int index = 0; index < fields.length; index += 2) {
        // Fields alternate key then value, e.g. ("state", "unavailable") gives
        // {"state":"unavailable"}. An odd count or a non-String key throws; JSONException is
        // rethrown unchecked.
        value.put((String) fields[index], fields[index + 1]);
      }
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
    return value;
  }

  private void accountData(String operation, JSONObject body,
                           Consumer<JSONObject> done) {
    // The token is captured once, so the request and the staleness check at delivery both use the
    // value from call time.
    String token = accountToken;
    // When not signed in or not configured, this returns silently and done is never called.
    if (token.isEmpty() || !TvAccount.configured()) {
      return;
    }
    // A single-thread executor runs account requests one at a time, in submission order.
    accountWorker.execute(() -> {
      JSONObject value;
      try {
        value = TvAccount.data(operation, token, body);
      } catch (Exception error) {
        // Any failure becomes {"state":"unavailable"}, so done always gets a non-null object.
        value = accountPayload("state", "unavailable");
      }
      JSONObject result = value;
      ui.post(() -> {
        // Results are delivered only if the activity is still alive and the signed-in token is
        // unchanged. A reply for an account that has since signed out or switched is dropped.
        if (!isDestroyed() && token.equals(accountToken)) {
          done.accept(result);
        }
      });
    });
  }

  private boolean requireViewingProfile(Runnable action) {
    // True means the caller may go ahead now; false means the action was deferred or dropped. Not
    // signed in, or a profile already chosen, always proceeds.
    if (accountToken.isEmpty() || viewingProfileReady) {
      return true;
    }
    // Before the startup account check finishes, the action is not stored, so the user must repeat
    // it.
    if (!startupAccountChecked) {
      refreshAccount();
      toast("Tarkistetaan SolleTia-tiliä…");
      return false;
    }
    if (!accountPremium()) {
      return true;
    }
    // Only the latest deferred action is kept; an earlier pending one is replaced.
    pendingProfileAction = action;
    loadViewers(false, false);
    return false;
  }

  private void finishViewingChoice(String selectedViewer,
                                   String selectedName) {
    viewingProfileReady = true;
    // The pending action is cleared before it runs, so it cannot run twice.
    Runnable action = pendingProfileAction;
    pendingProfileAction = null;
    finishViewingChoice(selectedViewer, selectedName, action);
  }

  private void finishViewingChoice(String selectedViewer,
      String selectedName, Runnable action) {
    viewingProfileReady = true;
    // The viewer is re-selected only when the id or the name actually differs.
    if (!selectedViewer.equals(viewer) || !selectedName.equals(viewerName)) {
      selectViewer(selectedViewer, selectedName);
    }
    // If the account screen is not in the foreground, the action is discarded rather than kept.
    if (action != null && isAccountForeground) {
      action.run();
    }
  }

  private void showViewers() {
    loadViewers(false, true);
  }

    private void loadViewers(boolean editing, boolean forceChoice) {
        if (!accountPremium()) {
            if (forceChoice) message("Katseluprofiilit", "Katseluprofiilit vaativat tilille aktivoidun Premiumin.");
            return;
        }
        // Only one profile request at a time, no second prompt while one is open, and none unless
        // the account screen is in the foreground.
        if (profilesLoading || viewerPrompt != null || !isAccountForeground) return;
        profilesLoading = true;
        accountData("profiles", new JSONObject(), result -> {
            profilesLoading = false;
            // The reply came after the account screen was left, so the queued profile action is
            // dropped instead of run later.
            if (!isAccountForeground) {
                pendingProfileAction = null;
                return;
            }
            JSONArray array = result.optJSONArray("profiles");
            if (array == null) {
                pendingProfileAction = null;
                toast("Yhteys SolleTia:n tilipalveluun ei onnistunut.");
                return;
            }
            List<JSONObject> profiles = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject p = array.optJSONObject(i);
                // Entries whose id is not exactly 36 lowercase hex digits or hyphens are skipped.
                if (p != null && p.optString("id").matches("[a-f0-9-]{36}")) profiles.add(p);
            }
            // Without a forced choice, fewer than two profiles skips the picker: none selects
            // "default" with an empty name, one selects that profile.
            if (!forceChoice && profiles.size() < 2) {
                JSONObject only = profiles.isEmpty() ? null : profiles.get(0);
                finishViewingChoice(only == null ? "default" : only.optString("id"),
                        only == null ? "" : only.optString("name"));
                return;
            }
            showViewerCards(profiles, editing, forceChoice);
        });
    }

    private void showViewerCards(List<JSONObject> profiles, boolean editing, boolean forceChoice) {
        LinearLayout actions = column();
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout cards = new LinearLayout(this);
        cards.setPadding(dp(8), dp(12), dp(8), dp(12));
        scroller.addView(cards);
        actions.addView(scroller);

        String title = editing ? "Muokkaa profiileja" : forceChoice ? "Katseluprofiilit" : "Kuka katsoo?";
        AlertDialog prompt = dialog().setTitle(tr(title)).setView(actions)
                .setNegativeButton(tr("Sulje"), null).create();
        FrameLayout[] focusTarget = new FrameLayout[1];
        int card = compactScreen() ? 128 : 150;
        for (JSONObject p : profiles) {
            String id = p.optString("id"), name = p.optString("name");
            FrameLayout tile = portraitCard(name, profileAvatars.get(getResources(), p.optString("avatar")),
                    new ViewerCardPress(this, editing, prompt, id, name));
            addPortrait(cards, tile, card, card);
            if (id.equals(viewer)) focusTarget[0] = tile;
            if (p.optString("avatar").equals("custom")) {
                loadViewerAvatar(prompt, (ImageView) tile.getChildAt(0), id);
            }
        }
        if (!editing && forceChoice) {
            addPortrait(cards, portraitCard(tr("Luo katseluprofiili"), null, () -> {
                prompt.dismiss();
                createViewer();
            }), card, card);
            if (!profiles.isEmpty())
                addButton(actions, button("Muokkaa profiileja",
                        () -> { prompt.dismiss(); showViewerCards(profiles, true, true); }));
        }

        // While this is set, loadViewers refuses to open another prompt.
        viewerPrompt = prompt;
        // Only clears viewerPrompt if it still points here, so dismissing an old prompt after a
        // newer one opened does not forget the newer one.
        prompt.setOnDismissListener(d -> { if (viewerPrompt == prompt) viewerPrompt = null; pendingProfileAction = null; });
        prompt.show();
        // Focus the current viewer's card for remote navigation, else the first card.
        if (focusTarget[0] != null) focusTarget[0].requestFocus();
        else if (cards.getChildCount() != 0) cards.getChildAt(0).requestFocus();
    }

    void onViewerCardPressed(boolean editing, AlertDialog prompt, String id, String name) {
        if (editing) {
            prompt.dismiss();
            viewerActions(id, name);
        } else {
            // Taken before dismiss(), because the dismiss listener clears
            // pendingProfileAction.
            Runnable action = pendingProfileAction;
            pendingProfileAction = null;
            prompt.dismiss();
            finishViewingChoice(id, name, action);
        }
    }

    private void viewerActions(String id, String name) {
        dialog().setTitle(name).setItems(ts("Vaihda profiilikuva", "Nimeä uudelleen", "Poista katseluprofiili"),
                (dialog, which) -> {
                    if (which == 0) chooseViewerAvatar(id);
                    if (which == 1) renameViewer(id, name);
                    if (which == 2) confirmDeleteViewer(id, name);
                }).setNegativeButton(tr("Peruuta"), null).show();
    }

    private void renameViewer(String id, String oldName) {
        LinearLayout group = form();
        EditText name = field(group, "Nimi", oldName, InputType.TYPE_CLASS_TEXT);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        AlertDialog prompt = dialog().setTitle(tr("Nimeä uudelleen")).setView(group)
                .setPositiveButton(tr("Tallenna"), null).setNegativeButton(tr("Peruuta"), null).create();
        showForm(prompt, group, name);
        // Replacing the button's click handler keeps the dialog open on an empty name; the default
        // handler would dismiss it.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String chosen = name.getText().toString().trim();
            if (chosen.isEmpty()) { name.setError(tr("Anna profiilille nimi.")); return; }
            hideKeyboard(group);
            prompt.dismiss();
            accountData("rename_profile", accountPayload("profile", id, "name", chosen), result -> {
                if (!"ok".equals(result.optString("state"))) { toast("Profiilia ei voitu nimetä uudelleen."); return; }
                // Only the active viewer's cached name is stored locally, under a per-account key.
                if (id.equals(viewer)) {
                    viewerName = chosen;
                    String key = "last-viewer." + Catalog.fingerprint(accountEmail);
                    settings.edit().putString(key + ".name", chosen).apply();
                }
                loadViewers(true, true);
            });
        });
    }

    private void confirmDeleteViewer(String id, String name) {
        dialog().setTitle(tr("Poista katseluprofiili"))
                .setMessage(name + "\n\n" + tr("Profiilin suosikit ja katseluhistoria poistetaan pysyvästi."))
                .setNegativeButton(tr("Peruuta"), null).setPositiveButton(tr("Poista"), (dialog, which) ->
                accountData("delete_profile", accountPayload("profile", id), result -> {
                    if (!"ok".equals(result.optString("state"))) { toast("Profiilia ei voitu poistaa."); return; }
                    // Every local key of the deleted profile starts with this prefix; its queued
                    // sync entries start with "id/".
                    String prefix = "viewer." + Catalog.fingerprint(accountEmail) + "." + id + ".";
                    SharedPreferences.Editor store = settings.edit();
                    for (String key : settings.getAll().keySet()) if (key.startsWith(prefix)) store.remove(key);
                    store.apply();
                    pendingSync.keySet().removeIf(key -> key.startsWith(id + "/"));
                    persistPendingSync();
                    // Deleting the active profile falls back to "default" and marks the viewing
                    // choice as not yet made.
                    if (id.equals(viewer)) { selectViewer("default", ""); viewingProfileReady = false; }
                    showViewers();
                })).show();
    }

    private FrameLayout portraitCard(String label, Bitmap image, Runnable open) {
        FrameLayout card = new FrameLayout(this);
        card.setFocusable(true);
        card.setContentDescription(label);
        card.setBackground(shape(palette.panel, 14));
        card.setClipToOutline(true);
        card.setOnClickListener(v -> open.run());
        card.setOnFocusChangeListener((v, focused) -> {
            GradientDrawable d = shape(palette.panel, 14);
            if (focused) d.setStroke(dp(3), palette.accent);
            card.setBackground(d);
        });
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImageBitmap(image);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A labelled card keeps 35dp at the bottom so the caption does not cover the image.
        params.setMargins(dp(9), dp(9), dp(9), dp(label.isEmpty() ? 9 : 35));
        card.addView(logo, params);
        if (!label.isEmpty()) {
            TextView caption = label(label, 14, palette.fg);
            caption.setGravity(android.view.Gravity.CENTER);
            caption.setSingleLine(true);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setPadding(dp(4), dp(4), dp(4), dp(4));
            caption.setBackgroundColor(palette.overlay(220));
            card.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        }
        // A card without an image shows "+", as used by the create and own-picture cards.
        if (image == null) {
            TextView plus = label("+", 34, palette.accent);
            plus.setGravity(android.view.Gravity.CENTER);
            card.addView(plus, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        }
        return card;
    }

    private void addPortrait(LinearLayout row, View card, int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(width), dp(height));
        params.setMarginEnd(dp(8));
        row.addView(card, params);
    }

    private void loadViewerAvatar(AlertDialog prompt, ImageView logo, String id) {
        // The token is captured so an avatar that arrives after the account changed or the dialog
        // closed is not shown; failures leave the card as it was.
        String token = accountToken;
        artwork.execute(() -> {
            try {
                Bitmap custom = TvAccount.avatar(token, id);
                if (custom != null) ui.post(() -> {
                    if (prompt.isShowing() && token.equals(accountToken)) logo.setImageBitmap(custom);
                });
            } catch (Exception ignored) {}
        });
    }

    private void pickAvatar(Consumer<String> choose, Runnable custom) {
        LinearLayout content = column();
        content.setPadding(dp(12), dp(8), dp(6), dp(8));
        AlertDialog picker = dialog().setTitle(tr("Valitse profiilikuva"))
                .setView(scrollable(content)).setNegativeButton(tr("Sulje"), null).create();
        // When a custom action is given, one extra card follows the built-in avatars at index
        // IDS.length. Rows hold five cards, so 11 cards give rows of 5, 5 and 1.
        int total = ProfileAvatars.IDS.length + (custom == null ? 0 : 1); LinearLayout line = null;
        for (int i = 0; i < total; i++) {
            // five avatars per row
            if (i % 5 == 0) { line = new LinearLayout(this); line.setPadding(0, 0, 0, dp(7)); content.addView(line); }
            boolean mine = i == ProfileAvatars.IDS.length;
            String id = mine ? "" : ProfileAvatars.IDS[i];
            FrameLayout card = portraitCard(mine ? tr("Oma kuva") : "", mine ? null : profileAvatars.get(getResources(), id),
                    new AvatarCardPress(picker, mine, custom, choose, id));
            if (!mine) card.setContentDescription(tr(ProfileAvatars.NAMES[i]));
            int size = compactScreen() ? 53 : 74;
            addPortrait(line, card, size, size);
        }
        picker.show();
        ((LinearLayout) content.getChildAt(0)).getChildAt(0).requestFocus();
    }

    static void onAvatarCardPressed(AlertDialog picker, boolean mine, Runnable custom, Consumer<String> choose, String id) {
        picker.dismiss();
        if (mine) custom.run(); else choose.accept(id);
    }

    private void createViewer() {
        LinearLayout group = form();
        EditText name = field(group, "Nimi", "", InputType.TYPE_CLASS_TEXT);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        AlertDialog prompt = dialog().setTitle(tr("Luo katseluprofiili")).setView(group)
                .setPositiveButton(tr("Jatka"), (dialog, which) -> {
                    String chosen = name.getText().toString().trim();
                    // An empty name reopens the form, because the positive button has already
                    // closed it.
                    if (chosen.isEmpty()) { createViewer(); return; }
                    // Choosing an own picture creates the profile with the first built-in avatar,
                    // then shows the upload QR code.
                    pickAvatar(avatar -> saveNewViewer(chosen, avatar, false),
                            () -> saveNewViewer(chosen, ProfileAvatars.IDS[0], true));
                }).setNegativeButton(tr("Peruuta"), null).create();
        showForm(prompt, group, name);
    }

    private void saveNewViewer(String name, String avatar, boolean customImage) {
        accountData("create_profile", accountPayload("name", name, "avatar", avatar), result -> {
            String id = result.optString("id");
            // Both a failed state and a missing id count as failure.
            if (!"ok".equals(result.optString("state")) || id.isEmpty()) {
                toast("Profiilia ei voitu luoda. Tilillä voi olla enintään kahdeksan lisäprofiilia.");
                return;
            }
            finishViewingChoice(id, name);
            if (customImage) showAvatarQr(id);
        });
    }

    private void selectViewer(String id, String name) {
        // Playback is closed before the viewer changes, and the choice is remembered per account,
        // keyed by the email fingerprint.
        closePlayback(); closeVideos(false);
        viewer = id; viewerName = name;
        String key = "last-viewer." + Catalog.fingerprint(accountEmail);
        settings.edit().putString(key, viewer).putString(key + ".name", viewerName).apply();
        refreshViewerFavorites(); homePage = 2; buildHome();
        pullSync(id, () -> {});
    }

    private void chooseViewerAvatar(String id) {
        pickAvatar(avatar -> accountData("avatar_builtin", accountPayload("profile", id, "avatar", avatar), result -> {
            if ("ok".equals(result.optString("state"))) showViewers();
            else toast("Yhteys SolleTia:n tilipalveluun ei onnistunut.");
        }), () -> showAvatarQr(id));
    }

    private void showAvatarQr(String profileId) {
        accountData("avatar_start", accountPayload("profile", profileId), result -> {
        try {
            String token = result.getString("token");
            LinearLayout group = column();
            group.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            group.addView(label(tr("Skannaa QR-koodi ja valitse kuva puhelimesta."), 16, palette.fg));
            ImageView image = new ImageView(this);
            image.setImageBitmap(TvAccount.qr(TvAccount.avatarLink(token)));
            // The QR code is 216dp, or half the screen height if that is smaller.
            int size = Math.min(dp(216), getResources().getDisplayMetrics().heightPixels / 2);
            group.addView(image, new LinearLayout.LayoutParams(size, size));
            dialog().setTitle(tr("Vaihda profiilikuva")).setView(group)
                    .setPositiveButton(tr("Valmis"), (dialog, which) -> showViewers())
                    .setNegativeButton(tr("Sulje"), null).show();
        } catch (Exception e) { toast("Yhteys SolleTia:n tilipalveluun ei onnistunut."); }
        });
    }

    private void refreshViewerFavorites() {
        favorites.clear(); favoriteOrder.clear();
        if (source == null) return;
        // Favorites are stored per viewer and per source. The saved order keeps only keys that are
        // still starred, each once.
        favorites.addAll(settings.getStringSet(viewerKey("stars." + source.key()), new HashSet<>()));
        JSONArray saved = resumeList(viewerKey("star.order." + source.key()));
        for (int i = 0; i < saved.length(); i++) {
            String key = saved.optString(i);
            if (favorites.contains(key) && !favoriteOrder.contains(key)) favoriteOrder.add(key);
        }
    }

    private void syncAccountSetting(String key, Object value) {
        // Without a signed-in account nothing is queued.
        if (!accountEmail.isEmpty()) queueSync("shared", key, value);
    }

    private Set<String> stringSet(JSONArray array) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            // Non-string entries are dropped.
            if (value instanceof String) set.add((String) value);
        }
        return set;
    }

    private void mergeAccountSettings(JSONObject cloud) {
        SharedPreferences.Editor store = settings.edit();
        for (int i = 0; i < TRACK_SYNC_KEYS.length; i++) {
            String syncKey = TRACK_SYNC_KEYS[i], prefKey = TRACK_PREF_KEYS[i];
            // A pending local change wins. A cloud string overwrites the local preference; if the
            // cloud lacks the key but the device has one, the local value is uploaded.
            if (pendingSync.containsKey("shared/" + syncKey)) continue;
            if (cloud.opt(syncKey) instanceof String) {
                store.putString(prefKey, cloud.optString(syncKey));
            } else if (!cloud.has(syncKey) && settings.contains(prefKey)) {
                syncAccountSetting(syncKey, settings.getString(prefKey, ""));
            }
        }
        Set<String> activeHidden = null;
        for (Catalog.Source item : profiles.values()) {
            if (!cloudPlaylist(item)) continue;
            String hiddenKey = "hidden." + item.key();
            // Same rule for hidden groups, per synced playlist.
            if (pendingSync.containsKey("shared/" + hiddenKey)) continue;
            JSONArray cloudHidden = cloud.optJSONArray(hiddenKey);
            if (cloudHidden != null) {
                Set<String> hidden = stringSet(cloudHidden);
                store.putStringSet(hiddenKey, hidden);
                if (source != null && item.key().equals(source.key())) activeHidden = hidden;
            } else if (!cloud.has(hiddenKey) && settings.contains(hiddenKey)) {
                syncAccountSetting(hiddenKey, new JSONArray(settings.getStringSet(hiddenKey, Collections.emptySet())));
            }
        }
        store.apply();
        // Hidden groups of the open source are re-applied only when the cloud changed them.
        if (activeHidden != null && !activeHidden.equals(hiddenGroups)) {
            hiddenGroups.clear(); hiddenGroups.addAll(activeHidden); applyHiddenGroups();
        }
    }

    private void cloudFavoriteDefaults(String viewerId, JSONObject cloud) {
        for (Catalog.Source item : profiles.values()) {
            String starsKey = "stars." + item.key(), orderKey = "star.order." + item.key();
            // Local favorites and their order are uploaded only when the cloud lacks them and no
            // change for them is already queued.
            if (!cloud.has(starsKey) && !pendingSync.containsKey(viewerId + "/" + starsKey)
                    && settings.contains(viewerKey(starsKey)))
                syncViewer(viewerKey(starsKey), new JSONArray(settings.getStringSet(viewerKey(starsKey), Collections.emptySet())));
            if (!cloud.has(orderKey) && !pendingSync.containsKey(viewerId + "/" + orderKey)
                    && settings.contains(viewerKey(orderKey)))
                syncViewer(viewerKey(orderKey), settings.getString(viewerKey(orderKey), "[]"));
        }
    }

    private boolean cloudPlaylist(Catalog.Source item) {
        // Only xtream and m3u sources whose key is 24 to 36 lowercase hex digits or hyphens are
        // synced.
        return item.key().matches("[a-f0-9-]{24,36}") && ("xtream".equals(item.kind) || "m3u".equals(item.kind));
    }

    private String playlistOptIn() {
        return "playlist-sync." + Catalog.fingerprint(accountEmail);
    }

    private void importAccountPlaylists() {
        dialog().setTitle(tr("Synkronoi soittolistat"))
                .setMessage(tr("Tallenna tämän laitteen M3U-linkit ja Xtream-lähteet SolleTia-tilille?"))
                .setPositiveButton(tr("Tallenna"), (dialog, which) -> {
                    settings.edit().putBoolean(playlistOptIn(), true).apply();
                    // After opting in, every playlist not already in the account is queued, the
                    // queue is sent, then shared data and the viewer's data are pulled in that
                    // order.
                    for (Catalog.Source item : profiles.values()) if (!cloudPlaylists.contains(item.key())) syncPlaylist(item, false);
                    flushSync();
                    pullSync("shared", () -> pullSync(viewer, () -> {}));
                }).setNegativeButton(tr("Peruuta"), null).show();
    }

    private void syncPlaylist(Catalog.Source item, boolean remove) {
        if (accountEmail.isEmpty() || !cloudPlaylist(item)) return;
        // Playlists already in the account keep syncing; others need the per-account opt-in.
        if (!cloudPlaylists.contains(item.key())
                && !settings.getBoolean(playlistOptIn(), false)) return;
        try {
            // Removal is sent as JSON null; a source that fails to encode is skipped.
            Object value = remove ? JSONObject.NULL : item.encode();
            queueSync("shared", "playlist." + item.key(), value);
        } catch (Exception ignored) {}
    }

    private void syncViewer(String key, Object value) {
        String namespace = syncNamespace();
        // Only keys under the current viewer's namespace are synced, and the part after the
        // namespace becomes the cloud key.
        if (namespace.isEmpty() || !key.startsWith(namespace)) return;
        queueSync(viewer, key.substring(namespace.length()), value);
    }

    /**
     * "viewer" here is the target profile id or "shared". A newer value for the same key replaces
     * the queued one, and the queue is saved before sending so it survives a restart.
     */
    private void queueSync(String viewer, String key, Object value) {
        pendingSync.put(viewer + "/" + key,
                accountPayload("profile", viewer, "key", key, "value", value));
        persistPendingSync();
        flushSync();
    }

    private void persistPendingSync() {
        // Without an account there is no storage key, so the queue stays only in memory.
        if (accountEmail.isEmpty()) return;
        String key = "pending-sync." + Catalog.fingerprint(accountEmail);
        SharedPreferences.Editor store = settings.edit();
        // An empty queue removes the stored entry instead of saving "{}".
        if (pendingSync.isEmpty()) store.remove(key);
        else store.putString(key, new JSONObject(pendingSync).toString());
        store.apply();
    }

    private void restorePendingSync() {

        // Cleared first so a corrupt stored queue leaves it empty.
        pendingSync.clear();

        try {

            // The queue is stored per account fingerprint.
            JSONObject stored = new JSONObject(settings.getString("pending-sync." + Catalog.fingerprint(accountEmail), "{}"));

            for (Iterator<String> i = stored.keys(); i.hasNext();) {

                String key = i.next();

                JSONObject entry = stored.optJSONObject(key);

                if (entry != null) pendingSync.put(key, entry);

            }

        } catch (JSONException ignored) {

            // A corrupt queue is dropped.

        }

    }

    // Sends queued entries one at a time; an entry leaves the queue only once the server accepted or rejected it.
    private void flushSync() {

        // Only one send at a time, and only while an account email is known.
        if (syncingEntry || pendingSync.isEmpty() || accountEmail.isEmpty()) return;

        Map.Entry<String, JSONObject> entry = pendingSync.entrySet().iterator().next();

        String key = entry.getKey();

        JSONObject value = entry.getValue();

        syncingEntry = true;

        accountData("put", value, response -> {

            // Cleared before the state check so that after any other reply the queue is not stuck;
            // such entries stay queued and are sent on a later flush.
            syncingEntry = false;

            String state = response.optString("state");

            if ("ok".equals(state) || "invalid".equals(state)) {

                // Identity check: if the key was queued again with a newer object while this one
                // was in flight, the newer entry stays queued for the next send.
                if (pendingSync.get(key) == value) {

                    pendingSync.remove(key);

                    persistPendingSync();

                }

                // Continues with the next entry only after a reply, so at most one request is in
                // flight.
                flushSync();

            }

        });

    }

    private void pullSync(String namespace, Runnable done) {

        accountData("get", accountPayload("profile", namespace), response -> {

            JSONObject entries = response.optJSONObject("entries");

            // Without an entries object the callback is not run.
            if (entries == null) return;

            if ("shared".equals(namespace)) {

                mergeCloudPlaylists(entries);

                mergeAccountSettings(entries);

            } else if (viewer.equals(namespace)) {

                SharedPreferences.Editor editor = settings.edit();

                for (Iterator<String> i = entries.keys(); i.hasNext();) {

                    String key = i.next();

                    // A key with an unsent local write is skipped so the cloud value cannot
                    // overwrite the newer local one.
                    if (pendingSync.containsKey(namespace + '/' + key)) continue;

                    Object value = entries.opt(key);

                    String storageKey = viewerKey(key);

                    if (value == JSONObject.NULL) {

                        editor.remove(storageKey);

                    } else if (value instanceof Number) {

                        editor.putInt(storageKey, ((Number) value).intValue());

                    } else if (value instanceof String) {

                        editor.putString(storageKey, (String) value);

                    } else if (value instanceof JSONArray) {

                        JSONArray array = (JSONArray) value;

                        // Ordered lists are kept as JSON text to preserve their order; other
                        // arrays become unordered string sets.
                        if (key.startsWith("star.order.") || key.startsWith("video.recent.")) editor.putString(storageKey, array.toString());

                        else editor.putStringSet(storageKey, stringSet(array));

                    }

                }

                cloudFavoriteDefaults(namespace, entries);

                editor.apply();

                refreshViewerFavorites();

                // The visible list is refreshed only when no playback view is open.
                if (videoBrowse == null && rows != null && playback == null) filter(false);

                else if (videoBrowse != null && playback == null) {

                    videoBrowse.stars.clear();

                    videoBrowse.stars.addAll(settings.getStringSet(videoBrowse.favoritesKey, new HashSet<>()));

                    videoBrowse.refresh(videoBrowse.highlighted);

                }

            }

            done.run();

        });

    }

    private void mergeCloudPlaylists(JSONObject entries) {

        boolean removedActive = false;

        for (Iterator<String> i = entries.keys(); i.hasNext();) {

            String key = i.next();

            if (!key.startsWith("playlist.") || pendingSync.containsKey("shared" + '/' + key)) continue;

            String id = key.substring("playlist.".length());

            if (entries.isNull(key)) {

                boolean wasSynced = cloudPlaylists.remove(id);

                Catalog.Source replaced = localBeforeCloud.remove(id);

                // A cloud deletion removes the playlist if it came from the cloud or the user
                // opted into playlist sync; otherwise the saved local copy is put back.
                if (wasSynced || settings.getBoolean(playlistOptIn(), false)) {

                    profiles.remove(id);

                    settings.edit().remove("cloud-source").apply();

                    removedActive |= source != null && source.key().equals(id);

                } else if (replaced != null) {

                    profiles.put(id, replaced);

                }

                continue;

            }

            try {

                Catalog.Source decoded = Catalog.Source.decode(entries.getJSONObject(key).toString());

                // An entry whose decoded key differs from its entry name is ignored.
                if (!id.equals(decoded.key()) || !cloudPlaylist(decoded)) continue;

                // The local playlist is saved only the first time this id becomes cloud-backed, so
                // later cloud updates never overwrite the saved local copy.
                if (cloudPlaylists.add(id) && profiles.containsKey(id)) localBeforeCloud.put(id, profiles.get(id));

                profiles.put(id, decoded);

            } catch (Exception ignored) {

            }

        }

        if (removedActive) resetCloudSource();

        // Runs after the merge so a replacement source can be chosen from the updated profiles.
        if (source == null && !loading) restoreSource();

    }

    private void resetCloudSource() {

        sourceRequest++;

        pendingSource = null;

        loading = false;

        catalogStatus = "";

        clearActiveSource();

        buildHome();

    }

    private void clearActiveSource() {

        closePlayback();

        closeVideos(false);

        source = null;

        selected = null;

        previousLive = null;

        lastLive = null;

        catalog = new Catalog.Playlist();

        guide = new Catalog.Guide();

        guideRequest++;

        group = null;

        search = "";

        favoritesOnly = false;

        favorites.clear();

        favoriteOrder.clear();

        hiddenGroups.clear();

        allGroups.clear();

        channelsByGroup.clear();

        cloneNames.clear();

        selectedByGroup.clear();

        liveSequence = Collections.emptyList();

        videoCache.evictAll();

        groupCache.clear();

    }

    private void accountMenu() {

        if (accountToken.isEmpty()) {

            settingsPage("Oma tili", new String[]{"Kirjaudu sisään", "Luo tili"},

                    new Runnable[]{

                            () -> openAccountPairing(false),

                            () -> openAccountPairing(true)});

            return;

        }

        LinearLayout layout = column();

        layout.setPadding(dp(20), dp(8), dp(20), dp(8));

        String email = accountEmail.isEmpty() ? tr("Tarkistetaan SolleTia-tiliä…") : accountEmail;

        String premiumText = accountDeviceMismatch && !premium() ? tr("Premium on yhdistetty toiseen laitteeseen.")

                : premium() ? premiumStatus() : tr("Ei aktiivinen");

        accountField(layout, "Sähköposti", email);

        accountField(layout, "Premium", premiumText);

        accountField(layout, "Laitetunnus", PremiumLicense.formatDevice(licenseDevice));

        AlertDialog dialog = dialog().setTitle(tr("Oma tili")).setView(scrollable(layout))

                .setPositiveButton(tr("Kirjaudu ulos"), (d, w) -> signOutOfAccount())

                .setNegativeButton(tr("Sulje"), null).create();

        if (!accountEmail.isEmpty()) {

            addButton(layout, button("Synkronoi soittolistat", () -> {

                dialog.dismiss();

                importAccountPlaylists();

            }));

        }

        dialog.show();

    }

    private void accountField(LinearLayout layout, String title, String value) {

        TextView label = label(title, 13, palette.muted);

        label.setPadding(0, dp(12), 0, dp(3));

        layout.addView(label);

        layout.addView(label(value, 18, palette.fg));

    }

    private void openAccountPairing(boolean create) {

        if (!TvAccount.configured()) {

            message("SolleTia-tili", "SolleTia:n tilipalvelua ei ole vielä määritetty.");

            return;

        }

        LinearLayout layout = column();

        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        layout.setPadding(dp(16), dp(8), dp(16), dp(8));

        TextView instruction = label(tr("Luodaan QR-koodi…"), 15, palette.fg);

        instruction.setGravity(Gravity.CENTER);

        layout.addView(instruction);

        TextView activationCode = label("", 16, palette.fg);

        activationCode.setGravity(Gravity.CENTER);

        layout.addView(activationCode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView codeImage = new ImageView(this);

        // The code is 216 dp or half the screen height, whichever is smaller.
        int imageSize = Math.min(dp(216), getResources().getDisplayMetrics().heightPixels / 2);

        layout.addView(codeImage, new LinearLayout.LayoutParams(imageSize, imageSize));

        codeImage.setVisibility(View.GONE);

        AlertDialog dialog = dialog().setTitle(tr(create ? "Luo tili" : "Kirjaudu sisään"))

                .setView(scrollable(layout)).setNegativeButton(tr("Sulje"), null)

                .setNeutralButton(tr("Avaa selaimessa"), null).show();

        // Hidden until a link exists. A listener set directly on the button replaces the dialog's
        // default handler, so the dialog stays open after the browser opens.
        Button openBrowser = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        openBrowser.setVisibility(View.GONE);

        String token = TvAccount.newToken();

        accountWorker.execute(() -> {

            try {

                JSONObject start = TvAccount.request("start", token, null, licenseDevice);

                String pair = start.getString("pair");

                String approval = start.getString("approval");

                // The pair must look like a 36-character UUID and the approval like 64 hex digits;
                // anything else is reported as a connection failure.
                if (!pair.matches("[0-9a-f-]{36}") || !approval.matches("[0-9a-f]{64}")) throw new IOException();

                Uri link = TvAccount.pairingLink(pair, approval, create);

                Bitmap bitmap = TvAccount.qr(link);

                ui.post(() -> {

                    // The activity may be gone or the dialog closed before the worker finishes.
                    if (isDestroyed() || !dialog.isShowing()) return;

                    instruction.setText(tr("Skannaa QR-koodi puhelimella ja hyväksy kirjautuminen."));

                    activationCode.setText(tr("TV:n tunniste") + " · " + pair.substring(0, 6).toUpperCase(Locale.ROOT));

                    codeImage.setImageBitmap(bitmap);

                    codeImage.setVisibility(View.VISIBLE);

                    // The browser shortcut is offered only on devices without the leanback
                    // feature.
                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {

                        openBrowser.setVisibility(View.VISIBLE);

                        openBrowser.setOnClickListener(view -> {

                            try {

                                startActivity(new Intent(Intent.ACTION_VIEW, link));

                            } catch (ActivityNotFoundException error) {

                                toast("Selainta ei löytynyt.");

                            }

                        });

                    }

                    // The QR code is polled for 600 000 ms, that is 10 minutes.
                    pollAccountPairing(dialog, instruction, token, pair, SystemClock.elapsedRealtime() + 600_000L);

                });

            } catch (Exception error) {

                ui.post(() -> {

                    if (isDestroyed() || !dialog.isShowing()) return;

                    instruction.setText(tr(error instanceof TvAccount.RateLimited

                            ? "Liian monta yritystä. Kokeile hetken päästä."

                            : "Yhteys SolleTia:n tilipalveluun ei onnistunut."));

                });

            }

        });

    }

    private void pollAccountPairing(AlertDialog dialog, TextView instruction, String token, String pair, long expiresAt) {

        if (isDestroyed() || !dialog.isShowing()) return;

        if (SystemClock.elapsedRealtime() >= expiresAt) {

            instruction.setText(tr("QR-koodi vanheni. Sulje ikkuna ja avaa uusi koodi."));

            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);

            return;

        }

        accountWorker.execute(() -> {

            JSONObject status = null;

            try {

                status = TvAccount.request("status", token, pair, null);

            } catch (Exception ignored) {

            }

            JSONObject result = status;

            ui.post(() -> {

                if (isDestroyed() || !dialog.isShowing()) return;

                String state = result == null ? "" : result.optString("state");

                if ("linked".equals(state)) {

                    dialog.dismiss();

                    // The pairing token becomes the account token only once the server reports it
                    // linked.
                    accountToken = token;

                    settings.edit().putString("account-token", token).apply();

                    // The status was just applied, so the next periodic refresh waits two minutes.
                    nextAccountRefresh = SystemClock.elapsedRealtime() + 120_000L;

                    applyAccountStatus(result);

                    if (playback == null) buildHome();

                    toast("SolleTia-tili yhdistetty.");

                } else if ("expired".equals(state)) {

                    // A deadline of 0 makes the next call show the expiry message at once.
                    pollAccountPairing(dialog, instruction, token, pair, 0L);

                } else {

                    // Polls every 15 s in the background, every 12 s after a failed request,
                    // otherwise every 5 s.
                    long delay = !isAccountForeground ? 15_000L : result == null ? 12_000L : 5_000L;

                    ui.postDelayed(() -> pollAccountPairing(dialog, instruction, token, pair, expiresAt), delay);

                }

            });

        });

    }

    private void refreshAccount() {

        if (!isAccountForeground || !TvAccount.configured() || accountToken.isEmpty()

                || SystemClock.elapsedRealtime() < nextAccountRefresh) return;

        // Set before the request, so a failed request also waits two minutes.
        nextAccountRefresh = SystemClock.elapsedRealtime() + 120_000L;

        String token = accountToken;

        accountWorker.execute(() -> {

            try {

                JSONObject status = TvAccount.request("status", token, null, null);

                ui.post(() -> {

                    // The reply is dropped if the user signed out or a different token was linked
                    // meanwhile.
                    if (isDestroyed() || !token.equals(accountToken)) return;

                    if ("linked".equals(status.optString("state"))) applyAccountStatus(status);

                    else if ("expired".equals(status.optString("state"))) {

                        forgetAccount();

                        toast("Kirjaudu SolleTia-tilille uudelleen.");

                    }

                });

            } catch (Exception ignored) {

            }

        });

    }

    private void applyAccountStatus(JSONObject status) {

        startupAccountChecked = true;

        accountEmail = status.optString("email");

        accountDeviceMismatch = status.optBoolean("device_mismatch");

        accountLifetime = status.optBoolean("lifetime");

        // Lifetime premium never expires. Otherwise the lease reaches at most 10 minutes past this
        // status, e.g. a grant ending in three days still gives a lease of now + 600 000 ms.
        accountGrantExpiry = accountLifetime ? Long.MAX_VALUE : status.optLong("premium_until_ms");

        accountLeaseExpiry = Math.min(accountGrantExpiry,

                System.currentTimeMillis() + 600_000L);

        reconcileAccountPremium();

        // A different account gets its own sync queue and last viewer; a viewer other than the
        // default needs premium.
        boolean accountChanged = !accountEmail.equals(cloudEmail);

        if (accountChanged) {

            cloudEmail = accountEmail;

            viewingProfileReady = false;

            restorePendingSync();

            String selectedKey = "last-viewer." + Catalog.fingerprint(accountEmail);

            viewer = accountPremium() ? settings.getString(selectedKey, "default") : "default";

            viewerName = accountPremium() ? settings.getString(selectedKey + ".name", "") : "";

            refreshViewerFavorites();

        } else if (!viewer.equals("default") && !accountPremium()) {

            selectViewer("default", "");

        }

        flushSync();

        pullSync("shared", () -> {});

        pullSync(viewer, () -> {});

        openStartupScreen();

    }

    private void signOutOfAccount() {

        // Captured before forgetAccount clears it. Local state is cleared first, and a failed
        // server sign-out is ignored.
        String token = accountToken;

        forgetAccount();

        if (TvAccount.configured() && !token.isEmpty()) {

            accountWorker.execute(() -> {

                try {

                    TvAccount.request("signout", token, null, null);

                } catch (Exception ignored) {

                }

            });

        }

    }

    private void forgetAccount() {

        startupAccountChecked = true;

        // Checked before the cloud playlist set is cleared below.
        boolean cloudActive = (source != null && cloudPlaylists.contains(source.key()))

                || (loading && !cloudPlaylists.isEmpty());

        if (sunshinePreview != null) sunshinePreview.dismiss();

        // A playback lease exists only while playback is starting.
        if (startingPlayback) releasePlaybackLease();

        closePlayback();

        closeVideos(false);

        cloudEmail = "";

        accountEmail = "";

        accountToken = "";

        profilesLoading = false;

        viewingProfileReady = false;

        pendingProfileAction = null;

        if (viewerPrompt != null) viewerPrompt.dismiss();

        for (String id : cloudPlaylists) profiles.remove(id);

        // Cloud playlists are removed first so that the saved local versions they replaced come
        // back.
        profiles.putAll(localBeforeCloud);

        localBeforeCloud.clear();

        cloudPlaylists.clear();

        pendingSync.clear();

        syncingEntry = false;

        viewer = "default";

        viewerName = "";

        refreshViewerFavorites();

        // Runs after the local profiles are restored.
        if (cloudActive) resetCloudSource();

        accountLifetime = false;

        accountDeviceMismatch = false;

        accountLeaseExpiry = 0L;

        accountGrantExpiry = 0L;

        settings.edit().remove("account-token").apply();

        // Runs after the lease is zeroed, so premium is recomputed without the account.
        reconcileAccountPremium();

        if (playback == null) buildHome();

    }

    private void reconcileAccountPremium() {

        boolean active = premium();

        long now = System.currentTimeMillis();

        long code = PremiumLicense.expiresAt(settings.getString("premium-code", ""), licenseDevice);

        long trial = settings.getLong("premium-trial-expiry", 0L);

        // Expiry is the latest of the account lease, the entered code and the trial.
        long next = Math.max(accountLeaseExpiry, Math.max(code, trial));

        // With nothing in the future, an expiry that was active becomes now; otherwise the
        // previous value is kept.
        premiumExpiryAt = next > now ? next : active ? now : premiumExpiryAt;

        // The unlock runs only on a change from not premium to premium.
        if (!active && premium()) onPremiumUnlocked();

        else {

            handlePremiumExpiry();

            schedulePremiumExpiry();

        }

    }

    private void slideFromLeft(View view) {

        // Any running animation is cancelled before the start position is reset.
        view.animate().cancel();

        view.setTranslationX(-dp(38));

        view.setAlpha(0.25f);

        view.animate().translationX(0f).alpha(1f).setDuration(200).start();

    }

    private ListView makeList() {

        ListView view = new ListView(this);

        view.setId(View.generateViewId());

        view.setFocusable(true);

        view.setDivider(null);

        view.setCacheColorHint(Color.TRANSPARENT);

        view.setSelector(new ColorDrawable(Color.TRANSPARENT));

        return view;

    }

    private void rebuildGroups() {

        // Keys are compared by identity, so entries for channels of the previous catalog are
        // dropped.
        cloneNames.clear();

        channelsByGroup.clear();

        for (Catalog.Channel channel : catalog.channels) {

            channelsByGroup.computeIfAbsent(channel.group, name -> new ArrayList<>()).add(channel);

        }

        indexedCatalog = catalog;

        // The TreeSet removes duplicates and sorts the group names in natural string order.
        allGroups = new ArrayList<>(new TreeSet<>(channelsByGroup.keySet()));

        updateSidebar();

    }

    private void updateSidebar() {

        sidebarGroups.clear();

        for (String name : allGroups) {

            // Hidden groups are filtered out only while premium is active.
            if (premium() && hiddenGroups.contains(name)) continue;

            sidebarGroups.add(name);

        }

        updateGroupPane();

        updateFavoritesNav();

        groupRows.notifyDataSetChanged();

    }

    // Row 0 is favourites, row 1 is all channels, groups follow.
    private int groupPosition(String value, boolean favorites) {

        // An unknown group gives indexOf -1, so it maps to row 1 (all channels); the group at
        // index 0 is row 2.
        return favorites ? 0 : value == null ? 1 : Math.max(1, sidebarGroups.indexOf(value) + 2);

    }

    private String selectionGroup() {

        return favoritesOnly ? "favorite" : group == null ? "all" : "group:" + group;

    }

    private void openBrowser() {
        // A second call while the dialog is open does nothing, as does a call without Premium.
        if (browserDialog != null || isFinishing() || !requirePremium()) {
            return;
        }
        View focused = getCurrentFocus();
        // Capture the player only if the preview is actually playing, so dismissing the dialog
        // never starts a preview that was already paused.
        ExoPlayer player = previewing && media != null && media.getPlayWhenReady() ? media : null;
        if (player != null) player.pause();
        startupPending = false;
        BrowserDialog dialog = new BrowserDialog(this, settings, this::tr,
                palette.bg, palette.panel, palette.accent);
        browserDialog = dialog;
        dialog.setOnDismissListener(d -> {
            browserDialog = null;
            lastInteraction = SystemClock.elapsedRealtime();
            if (isFinishing() || isDestroyed()) return;
            // Resume only if the same player is still attached and previewing. If the preview was
            // closed or replaced while the dialog was open, the captured player stays paused.
            if (player != null && isAccountForeground && previewing && this.media == player) {
                player.play();
            }
            // Restore the previously focused view first. Fall back by page only when that view is
            // gone, hidden or refuses focus.
            if (focused == null || !focused.isShown() || !focused.requestFocus()) {
                if (homePage == 0) focusMainMenu();
                else if (homePage == 1) groupList.requestFocus();
                else if (visible.isEmpty()) searchButton.requestFocus();
                else list.requestFocus();
            }
        });
        dialog.show();
    }

    private void updateHomePremiumLocks() {
        markPremiumButton(pcStreaming, "PC-striimaus");
        markPremiumButton(browserNav, "Selain");
        updateFavoritesNav();
    }

    /** Marks the favourites entry with "›" while the favourites view is active. */
    private void updateFavoritesNav() {
        if (favoritesNav != null) {
            favoritesNav.setText((favoritesOnly ? "›  " : "") + tr("Suosikit"));
        }
    }

    /** Shows a lock marker and dimmed text on Premium-only buttons. */
    private void markPremiumButton(Button button, String key) {
        if (button == null) return;
        button.setText(premium() ? tr(key) : "🔒  " + tr(key));
        button.setContentDescription(tr(key)
                + (premium() ? "" : " · " + tr("Premium-lukittu")));
        // Locked buttons dim the text 28% toward the panel colour. Focused buttons always use ink.
        int locked = Palette.mix(palette.fg, palette.panel, .28f);
        button.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{palette.ink, premium() ? palette.fg : locked}));
    }

    private void updateGroupPane() {
        groupPane.setVisibility(homePage == 1 ? View.VISIBLE : View.GONE);
        homeContent.setVisibility(homePage == 2 ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) groupPane.getLayoutParams();
        // Force full width once. Later calls leave the layout params untouched.
        if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.setMarginStart(0);
            groupPane.setLayoutParams(lp);
        }
        updatePreviewProgramme();
        groupPreviewSlot.setVisibility(previewing ? View.VISIBLE : View.GONE);
        // Position once now and again after layout, when the slot has its final bounds.
        if (previewing) root.post(this::positionPreview);
        View mainFocus = homePage == 1 ? groupList : searchButton;
        sources.setNextFocusDownId(mainFocus.getId());
        groupBack.setNextFocusUpId(sources.getId());
        recentChannels.setNextFocusUpId(sources.getId());
        positionPreview();
    }

    private int liveHeroColor() { return palette.bg; }

    private View buildLiveHero() {
        int screenHeight = getResources().getConfiguration().screenHeightDp;
        int screenWidth = getResources().getConfiguration().screenWidthDp;
        // Height is 25% of screen height clamped to 88–166 dp, and width is the smaller of 16:9 of
        // that height and max(165, 58% of screen width). For example, 540×960 dp gives height 135
        // and width min(240, 557) = 240.
        int height = Math.min(166, Math.max(88, Math.round(screenHeight * .25f)));
        int width = Math.min(Math.round(height * 16f / 9f), Math.max(165, Math.round(screenWidth * .58f)));
        liveHero = new FrameLayout(this);
        liveHero.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(height)));

        // Video preview area at the top right; the preview follows its layout.
        previewSlot = new FrameLayout(this);
        liveHero.addView(previewSlot, new FrameLayout.LayoutParams(
                dp(width), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.END));
        previewSlot.addOnLayoutChangeListener((v, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) -> positionPreview());

        LinearLayout text = new LinearLayout(this);
        liveHero.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout textColumn = column();
        textColumn.setPadding(dp(13), dp(6), dp(4), dp(4));
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        text.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, .57f));
        text.addView(new View(this), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, .43f));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        previewLogo = new ChannelLogos.Badge(this, dp(4), palette.fg, scale(12));
        previewLogo.setBackground(shape(Palette.mix(liveHeroColor(), palette.accent, .17f), 7));
        LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(dp(54), dp(31));
        icon.setMarginEnd(dp(10));
        header.addView(previewLogo, icon);
        previewChannel = heroLabel(14, palette.muted, 1);
        header.addView(previewChannel, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textColumn.addView(header);
        previewNow = heroLabel(12, palette.muted, 1);
        previewNow.setPadding(0, dp(5), 0, 0);
        textColumn.addView(previewNow);
        previewTitle = heroLabel(20, palette.fg, 1);
        previewTitle.setTypeface(CONTROL_FONT);
        textColumn.addView(previewTitle);
        previewProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        previewProgress.setMax(1000);
        previewProgress.setProgressTintList(ColorStateList.valueOf(palette.accent));
        previewProgress.setProgressBackgroundTintList(ColorStateList.valueOf(
                Palette.mix(liveHeroColor(), palette.fg, .24f)));
        LinearLayout.LayoutParams seek = new LinearLayout.LayoutParams(dp(130), dp(3));
        seek.topMargin = dp(6);
        textColumn.addView(previewProgress, seek);
        previewNext = heroLabel(13, palette.fg, 1);
        previewNext.setPadding(0, dp(5), 0, 0);
        textColumn.addView(previewNext);
        // Clearing both caches makes the next updatePreviewProgramme rebind the logo and repaint
        // the background on the newly built views.
        previewChannelBound = null;
        heroShowsVideo = null;
        return liveHero;
    }

    private TextView heroLabel(int sp, int color, int lines) {
        TextView view = label("", sp, color);
        view.setIncludeFontPadding(false);
        view.setMaxLines(lines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private void updatePreviewProgramme() {
        if (liveHero == null || homePage != 2) return;
        boolean liveInfo = previewing && playing != null;
        if (resumeLiveButton != null) {
            // Move focus to the list before hiding the button, otherwise focus would sit on a gone
            // view.
            if (!liveInfo && resumeLiveButton.hasFocus() && list != null)
                list.requestFocus();
            resumeLiveButton.setVisibility(liveInfo ? View.VISIBLE : View.GONE);
        }
        Catalog.Channel channel = liveInfo ? playing : selected;
        if (previewChannelBound != channel) {
            previewChannelBound = channel;
            channelLogos.bind(previewLogo, channel);
        }
        liveHero.setVisibility(channel == null ? View.GONE : View.VISIBLE);
        if (channel == null) return;
        previewChannel.setText(tr(channel.name));
        boolean actualPreview = previewing && playing != null;
        // heroShowsVideo is null until the first paint, which forces one background update. After
        // that the background is replaced only when video state flips.
        if (heroShowsVideo == null || heroShowsVideo != actualPreview) {
            heroShowsVideo = actualPreview;
            int hero = liveHeroColor();
            if (actualPreview) {
                liveHero.setBackgroundColor(hero);
            } else {
                liveHero.setBackground(new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{hero, hero, Palette.mix(hero, palette.accent, .24f)}));
            }
        }
        long now = System.currentTimeMillis();
        // Guide data is read only with Premium. Slot 0 is taken as the current programme and slot
        // 1 as the next.
        Catalog.Programme[] guide = premium() ? channelProgrammes(channel, now) : null;
        Catalog.Programme current = guide == null ? null : guide[0];
        Catalog.Programme next = guide == null ? null : guide[1];
        previewNow.setText(current == null ? "" : tr("Nyt") + " · "
                + time(current.start + guideShiftMillis));
        previewNow.setVisibility(current == null ? View.GONE : View.VISIBLE);
        previewTitle.setText(tr(current == null ? channel.name : current.title));
        // Without a current programme the channel name is already the title, so the header label
        // is hidden. INVISIBLE keeps the header row's height.
        previewChannel.setVisibility(current == null ? View.INVISIBLE : View.VISIBLE);
        previewProgress.setVisibility(current == null ? View.GONE : View.VISIBLE);
        if (current != null) {
            // At least 1 ms, so a zero-length or reversed programme cannot divide by zero.
            long duration = Math.max(1, current.stop - current.start);
            // Displayed times add guideShiftMillis, so elapsed time subtracts it from now to stay
            // in the same frame.
            long elapsed = now - guideShiftMillis - current.start;
            // Progress is per mille, clamped to 0–1000. For example, 15 minutes into a 60-minute
            // programme gives 900000 * 1000 / 3600000 = 250.
            previewProgress.setProgress((int) Math.max(0, Math.min(1000, elapsed * 1000 / duration)));
        }
        previewNext.setVisibility(premium() ? View.VISIBLE : View.GONE);
        previewNext.setText(next == null
                ? tr(current == null ? "Ei ohjelmatietoja" : "Seuraavaksi") + (current == null ? "" : " · —")
                : tr("Seuraavaksi") + " · " + time(next.start + guideShiftMillis) + "  "
                  + tr(next.title));
    }

    private void focusMainMenu() {
        if (homePage == 1) groupList.requestFocus();
        else if (list != null && list.getCount() > 0) list.requestFocus();
        else if (searchButton != null) searchButton.requestFocus();
    }

    private void navigateHome(int page) {
        // Page 0 opens the drawer and leaves homePage and the saved positions unchanged.
        if (page == 0) { openDrawer(); return; }
        boolean changedPage = page != homePage;
        if (changedPage) {
            // Save the scroll state only when leaving a page whose rows are laid out.
            // getChildAt(0) would be null with no children.
            if (homePage == 2 && list.getChildCount() > 0) {
                savedChannelScroll = list.getFirstVisiblePosition();
                View row = (list.getSelectedView() != null) ? list.getSelectedView()
                        : list.getChildAt(0);
                savedChannelTop = row.getTop();
                savedChannelSelection = list.getSelectedItemPosition();
            }
            if (homePage == 1 && groupList.getChildCount() > 0) {
                savedGroupScroll = groupList.getFirstVisiblePosition();
                View row = (groupList.getSelectedView() != null) ? groupList.getSelectedView()
                        : groupList.getChildAt(0);
                savedGroupTop = row.getTop();
                savedGroupSelection = groupList.getSelectedItemPosition();
            }
        }
        // homePage must be set before updateGroupPane, which reads it for visibility and focus
        // links.
        homePage = page;
        queueShortGuide();
        updateGroupPane();
        if (page == 1) {
            groupList.requestFocus();
            if (changedPage) {
                restoreListPosition(groupList, savedGroupScroll, savedGroupTop,
                        savedGroupSelection, homeGroupPosition());
            }
        }
        else if (!visible.isEmpty()) {
            list.requestFocus();
            if (changedPage) {
                int fallback = selected == null ? 0 : Math.max(0, visible.indexOf(selected));
                restoreListPosition(list, savedChannelScroll, savedChannelTop,
                        savedChannelSelection, fallback);
            }
        }
        else searchButton.requestFocus();
    }

    /**
     * Order of preference: saved selection, then saved first visible row, then fallback.
     * Out-of-range indexes, including -1, are skipped.
     */
    private void restoreListPosition(ListView view, int position, int top,
                                     int selected, int fallback) {
        if (selected >= 0 && selected < view.getCount()) {
            view.setSelectionFromTop(selected, top);
        } else if (position >= 0 && position < view.getCount()) {
            view.setSelectionFromTop(position, top);
        } else {
            view.setSelection(fallback);
        }
    }

    private int homeGroupPosition() {
        // Group rows are offset by one from sidebarGroups. A null or unknown group maps to row 0,
        // and index 2 maps to row 3.
        return group == null ? 0 : Math.max(0, sidebarGroups.indexOf(group) + 1);
    }

    private void focusHomeGroups() {
        closeVideos(false); navigateHome(1);
    }

    private String recentChannelKey() { return viewerKey("live.recent." + source.key()); }

    private List<String> recentChannelIds() {
        List<String> ids = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(settings.getString(recentChannelKey(), "[]"));
            // At most 20 ids are read. On malformed JSON the ids read before the failure are kept,
            // possibly none.
            for (int i = 0; i < array.length() && i < 20; i++) ids.add(array.getString(i));
        } catch (JSONException ignored) {}
        return ids;
    }

    private void rememberLive(Catalog.Channel channel) {
        if (source == null) return;
        List<String> ids = recentChannelIds();
        // When the channel is already most recent, skip the settings write and the sync. channel
        // must be non-null.
        if (!ids.isEmpty() && channel.id.equals(ids.get(0))) return;
        // Removing before inserting keeps each id once and moves it to the front.
        ids.remove(channel.id); ids.add(0, channel.id);
        JSONArray saved = new JSONArray(ids.subList(0, Math.min(20, ids.size())));
        String json = saved.toString();
        settings.edit().putString(recentChannelKey(), json).apply();
        syncViewer(recentChannelKey(), json);
    }

    private void showRecentChannels() {
        List<Catalog.Channel> recent = new ArrayList<>();
        if (source != null) {
            List<String> ids = recentChannelIds();
            Map<String, Catalog.Channel> byId = new HashMap<>();
            Set<String> needed = new HashSet<>(ids);
            for (Catalog.Channel ch : catalog.channels) {
                // Hidden groups are filtered only with Premium, matching findChannels. With
                // duplicate ids the first catalog match wins.
                if (needed.contains(ch.id) && (!premium() || !hiddenGroups.contains(ch.group)))
                    byId.putIfAbsent(ch.id, ch);
            }
            // Keeps recency order and drops ids that are no longer in the catalog.
            for (String id : ids) if (byId.containsKey(id)) recent.add(byId.get(id));
        }
        if (recent.isEmpty()) {
            message("Viimeksi katsotut", "Ei viimeksi katsottuja kanavia.");
            return;
        }
        String[] names = recent.stream()
                .map(channel -> (locked(channel) ? "🔒  " : "") + channel.name).toArray(String[]::new);
        dialog().setTitle(tr("Viimeksi katsotut")).setItems(names, (dialog, which) -> {
            Catalog.Channel channel = recent.get(which);
            selectLiveGroup(channel.group, false);
            // Set after selectLiveGroup, which clears selected. The row index is looked up in the
            // newly filtered list.
            selected = channel;
            int row = visible.indexOf(channel);
            if (row >= 0) list.setSelection(row);
            openLivePreview(channel);
        }).setNegativeButton(tr("Sulje"), null).show();
    }

    private void openLiveFavorites() {
        closeVideos(false); focusMainMenu(); selectLiveGroup(null, true);
    }

    private void selectLiveGroup(String category, boolean favorites) {
        // Remember the selection of the group being left, keyed before group changes.
        if (selected != null) selectedByGroup.put(selectionGroup(), selected.id);
        // Reset the saved scroll only when the view really changes, so returning to the same view
        // restores its position.
        if (favoritesOnly != favorites || !Objects.equals(group, category)) {
            savedChannelScroll = -1;
            savedChannelSelection = -1;
        }
        favoritesOnly = favorites;
        group = category; search = ""; selected = null;
        filter(false);
        groupRows.notifyDataSetChanged();
        updateFavoritesNav();
        navigateHome(2);
    }

    private void updateSummary() {
        String title = tr(group != null ? group : (favoritesOnly ? "Suosikit" : "Kaikki kanavat"))
                + " · " + visible.size();
        searchButton.setText(tr(search.isEmpty() ? "Haku" : "Haku käytössä"));
        // A catalog status replaces the group title and count entirely.
        if (!catalogStatus.isEmpty()) title = tr(catalogStatus);
        // The short-guide note is shown unless the guide status reports a full EPG update.
        if (shortGuideAvailable && !guideStatus.startsWith(tr("EPG päivitetty"))) {
            title += " · " + tr("EPG: nyt ja seuraavaksi");
        } else if (!guideStatus.isEmpty()) {
            title += " · " + tr(guideStatus);
        }
        summary.setText(title);
        favoriteOrderButton.setVisibility(favoritesOnly ? View.VISIBLE : View.GONE);
    }

    private List<Catalog.Channel> findChannels(String wantedGroup, boolean favoriteOnly,
                                               String query) {
        List<Catalog.Channel> result = new ArrayList<>();
        // LinkedHashMap keeps catalog order for favourites missing from favoriteOrder. putIfAbsent
        // keeps one channel per id.
        Map<String, Catalog.Channel> favorite = favoriteOnly ? new LinkedHashMap<>() : null;
        boolean premiumActive = premium();
        // channelsByGroup is used only when it was built for the current catalog object. Otherwise
        // the whole catalog is scanned and filtered by group.
        List<Catalog.Channel> searchSpace = wantedGroup == null || indexedCatalog != catalog
                ? catalog.channels
                : channelsByGroup.getOrDefault(wantedGroup, Collections.emptyList());
        for (Catalog.Channel channel : searchSpace) {
            if (premiumActive && hiddenGroups.contains(channel.group)) continue;
            if (wantedGroup != null && !wantedGroup.equals(channel.group)) continue;
            // The name is lower-cased with Locale.ROOT, so query must already be lower-case to
            // match.
            if (!query.isEmpty() && !channel.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            if (!favoriteOnly) result.add(channel);
            else if (favorites.contains(channel.id)) favorite.putIfAbsent(channel.id, channel);
        }
        if (favorite != null) {
            // Favourites in favoriteOrder come first, then the remaining ones in catalog order.
            for (String id : favoriteOrder) {
                Catalog.Channel channel = favorite.remove(id);
                if (channel != null) result.add(channel);
            }
            result.addAll(favorite.values());
        }
        if (hideCloneChannels) result = cleanChannelResults(result, premiumActive);
        // Favourites keep their own order and are never sorted. channelSort 0 keeps catalog order,
        // 2 sorts by name descending and other values ascending, collated for the UI language.
        if (!favoriteOnly && channelSort != 0) {
            Collator collator = Collator.getInstance(Locale.forLanguageTag(language));
            Comparator<Catalog.Channel> byName = (a, b) -> collator.compare(a.name, b.name);
            result.sort(channelSort == 2 ? byName.reversed() : byName);
        }
        return result;
    }

	/**
	 * cloneNames is keyed by object identity, so equal channels from a reloaded catalog get their
	 * own cached names.
	 */
	private List<Catalog.Channel> cleanChannelResults(List<Catalog.Channel> channels, boolean premiumActive) {
		// Clones are grouped by group, lock state and base name; favourites rank higher.
		Set<String> hidden = source == null ? Collections.emptySet()
				: settings.getStringSet(lockSetKey(), Collections.<String>emptySet());
		return ChannelCleanup.deduplicate(channels, channel -> {
			// The rank lambda reads cloneNames without filling it, so it depends on this key
			// lambda having already run for the same channel.
			ChannelCleanup.Name name = cloneNames.computeIfAbsent(channel,
					value -> ChannelCleanup.identify(value.name));
			return channel.group + '\n' + hidden.contains(channel.id) + '\n' + name.base;
		}, channel -> cloneNames.get(channel).rank + (favorites.contains(channel.id) ? 100 : 0));
	}

	private void filter(boolean focusList) {
		visible.clear();
		visible.addAll(findChannels(group, favoritesOnly, search));

		// A selection that is still visible wins. Otherwise, when not searching, the id remembered
		// for this group is used, and failing that the first row.
		int restoredIndex = visible.indexOf(selected);
		if (restoredIndex < 0 && !visible.isEmpty()) {
			restoredIndex = 0;
			if (search.isEmpty()) {
				String savedId = selectedByGroup.get(selectionGroup());
				for (int i = 0; savedId != null && i < visible.size(); i++) {
					if (savedId.equals(visible.get(i).id)) {
						restoredIndex = i;
						break;
					}
				}
			}
			selected = visible.get(restoredIndex);
		}
		// On an empty result restoredIndex stays -1, so the list is neither focused nor scrolled.
		if (visible.isEmpty()) selected = null;
		rows.notifyDataSetChanged();

		if (restoredIndex >= 0) {
			if (focusList) list.requestFocus();
			list.setSelection(restoredIndex);
		}
		updateSummary();
		updatePreviewProgramme();
	}

	private String programmeLine(Catalog.Channel channel, long now, boolean preferNext) {
		if (!premium()) return "";
		Catalog.Programme[] pair = channelProgrammes(channel, now);
		Catalog.Programme current = pair[0];
		Catalog.Programme next = pair[1];
		String line = current == null ? ""
				: tr("Nyt") + " · " + time(current.start + guideShiftMillis) + "  " + tr(current.title);
		// Without a current programme the next one is shown even when preferNext is false.
		if ((preferNext || line.isEmpty()) && next != null) {
			if (!line.isEmpty()) line += "\n";
			line += tr("Seuraavaksi") + " · " + time(next.start + guideShiftMillis) + "  " + tr(next.title);
		}
		return line.isEmpty() ? tr("Ei ohjelmatietoja") : line;
	}

	/**
	 * The guide is stored in schedule time, so the wall clock is shifted back by guideShiftMillis
	 * before searching and every displayed time is shifted forward again.
	 */
	private Catalog.Programme[] channelProgrammes(Catalog.Channel channel, long now) {
		now -= guideShiftMillis;
		List<Catalog.Programme> schedule = programmeEntries(channel, now);
		// Binary search for the first programme that starts after now.
		int next = 0;
		int high = schedule.size();
		// Finds the first programme starting strictly after now. With starts 10:00, 11:00 and
		// 12:00 and now 11:30, next ends at 2, so 11:00 is the current candidate and 12:00 is
		// next.
		while (next < high) {
			int middle = (next + high) >>> 1;
			if (schedule.get(middle).start <= now) next = middle + 1;
			else high = middle;
		}
		Catalog.Programme current = next > 0 ? schedule.get(next - 1) : null;
		// A gap between programmes leaves no current programme, even though an earlier one exists.
		if (current != null && current.stop <= now) current = null;
		return new Catalog.Programme[] { current, next < schedule.size() ? schedule.get(next) : null };
	}

	private String programmeCell(Catalog.Programme programme) {
		if (programme == null) return "—";
		return time(programme.start + guideShiftMillis) + "–"
				+ time(programme.stop + guideShiftMillis) + "  " + programme.title;
	}

	private String time(long millis) {
		return clock.format(new Date(millis));
	}

	private void showSchedule(Catalog.Channel channel) {
		if (channel == null || !requirePremium()) return;
		long now = System.currentTimeMillis();
		List<String> lines = new ArrayList<>();
		for (Catalog.Programme programme : programmeEntries(channel, now - guideShiftMillis)) {
			// Ended programmes are skipped and at most 35 lines are kept. The loop uses continue,
			// so it still walks the whole schedule.
			if (programme.stop + guideShiftMillis <= now || lines.size() >= 35) continue;
			lines.add(new SimpleDateFormat("EEE d.M.", Locale.forLanguageTag(language))
					.format(new Date(programme.start + guideShiftMillis)) + "  "
					+ time(programme.start + guideShiftMillis) + "–"
					+ time(programme.stop + guideShiftMillis) + "  " + tr(programme.title));
		}
		AlertDialog.Builder builder = dialog().setTitle(channel.name)
				.setNegativeButton(tr("Sulje"), null);
		if (lines.isEmpty()) builder.setMessage(tr("Tälle kanavalle ei löytynyt ohjelmatietoja."));
		else builder.setItems(lines.toArray(new String[0]), null);
		AlertDialog dialog = builder.show();
		premiumContent.add(dialog);
		if (playback != null && dialog.getWindow() != null) {
			WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
			dialog.getWindow().setBackgroundDrawable(shape(palette.overlay(220), 14));
			// During playback the dialog is not dimmed, so the video stays visible behind its
			// translucent background.
			attrs.dimAmount = 0;
			dialog.getWindow().setAttributes(attrs);
		}

	}

	private void toggleFavorite() {
		if (selected == null || source == null) return;
		// favorites and favoriteOrder change together, so every starred id keeps a place in the
		// saved order.
		if (favorites.remove(selected.id)) favoriteOrder.remove(selected.id);
		else { favorites.add(selected.id); favoriteOrder.add(selected.id); }
		saveFavoriteOrder();
		filter(false);
	}

	private void saveFavoriteOrder() {
		// Requires a non-null source, because both keys are scoped to the source.
		String starsKey = viewerKey("stars." + source.key());
		String orderKey = viewerKey("star.order." + source.key());
		String order = new JSONArray(favoriteOrder).toString();
		settings.edit().putStringSet(starsKey, new HashSet<>(favorites))
				.putString(orderKey, order).apply();
		syncViewer(starsKey, new JSONArray(favorites));
		syncViewer(orderKey, order);
	}

	private void reorderFavorites() {
		if (selected == null || !favoritesOnly) return;
		List<Catalog.Channel> favorites = findChannels(null, true, "");
		int index = favorites.indexOf(selected);
		if (index < 0) return;
		// Pins the channel shown in the dialog title, since the field may change before an option
		// is picked.
		Catalog.Channel selected = this.selected;
		dialog().setTitle(selected.name).setItems(ts("Siirrä ylös", "Siirrä alas"), (dialogInterface, option) -> {
			// The catalog may have been replaced while the dialog was open.
			if (source == null || !catalog.channels.contains(selected)) return;
			// index and favorites were captured when the dialog opened; moving past either end
			// does nothing.
			int target = index + (option == 0 ? -1 : 1);
			if (target < 0 || target >= favorites.size()) return;
			Collections.swap(favorites, index, target);
			List<String> ordered = new ArrayList<>();
			for (Catalog.Channel channel : favorites) ordered.add(channel.id);
			// Favourite ids missing from the current catalog are appended after the reordered
			// ones, so switching catalogs does not drop them.
			Set<String> seen = new HashSet<>(ordered);
			for (String id : favoriteOrder) if (seen.add(id)) ordered.add(id);
			favoriteOrder.clear();
			favoriteOrder.addAll(ordered);
			saveFavoriteOrder();
			filter(true);
		}).setNegativeButton(tr("Sulje"), null).show();
	}

	private View bindGuideRow(Catalog.Channel channel, View row, boolean live) {
		LinearLayout layout = (LinearLayout) row;
		if (layout == null) {
			layout = new LinearLayout(MainActivity.this);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.addView(new ChannelName(live), new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.55f));
			// The cell count is fixed when the row is created: one cell for live rows or without
			// premium, otherwise separate now and next cells. Recycled rows keep that layout.
			int programmeCells = live || !premium() ? 1 : 2;
			for (int cell = 0; cell < programmeCells; cell++) {
				TextView programme = channelRow();
				programme.setDuplicateParentStateEnabled(true);
				if (live) programme.setBackground(liveRowBackground());
				programme.setTextSize(scale(13));
				programme.setMinHeight(dp(live ? 42 : 32));
				programme.setSingleLine(!live);
				if (live) programme.setMaxLines(2);
				programme.setEllipsize(TextUtils.TruncateAt.END);
				layout.addView(programme, new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
		}
		ChannelName name = (ChannelName) layout.getChildAt(0);
		name.title.setText((locked(channel) ? "🔒  " : "") + (favorites.contains(channel.id) ? "★  " : "")
				+ tr(channel.name));
		channelLogos.bind(name.logo, channel);
		updateGuideCells(layout, channel);
		return layout;
	}

	private void updateGuideCells(LinearLayout layout, Catalog.Channel channel) {
		if (layout.getChildCount() < 2) return;
		TextView programmes = (TextView) layout.getChildAt(1);
		programmes.setVisibility(premium() ? View.VISIBLE : View.GONE);
		long now = System.currentTimeMillis();
		// Three children means the two-cell layout; with two children the single cell holds the
		// combined programme line.
		if (layout.getChildCount() == 3) {
			layout.getChildAt(2).setVisibility(premium() ? View.VISIBLE : View.GONE);
			if (!premium()) return;
			Catalog.Programme[] pair = channelProgrammes(channel, now);
			programmes.setText(programmeCell(pair[0]));
			((TextView) layout.getChildAt(2)).setText(programmeCell(pair[1]));
		} else {
			programmes.setText(programmeLine(channel, now, false));
		}
	}

	private void refreshGuideRows(ListView guide, List<Catalog.Channel> channels) {
		// Visible children are mapped to list positions from the first visible position. Positions
		// past the end of channels are skipped.
		int first = guide.getFirstVisiblePosition();
		if (first < 0) return;
		for (int i = 0; i < guide.getChildCount(); i++) {
			int position = first + i;
			if (position >= channels.size()) break;
			View row = guide.getChildAt(i);
			if (row instanceof LinearLayout) updateGuideCells((LinearLayout) row, channels.get(position));
		}
	}

	private StateListDrawable liveRowBackground() {
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first matching state set, so the empty catch-all set has to
		// be added last. Selection only highlights while the window has focus.
		background.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_window_focused },
				shape(palette.accent, 6));
		background.addState(new int[] { android.R.attr.state_pressed }, shape(palette.accent, 6));
		background.addState(new int[0], shape(0x00000000, 6));
		return background;
	}

	private TextView channelRow() {
		TextView row = label("", 16, palette.fg);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(12), 0, dp(8), 0);
		row.setSingleLine(true);
		row.setEllipsize(TextUtils.TruncateAt.END);
		row.setMinHeight(dp(42));
		int[][] states = { { android.R.attr.state_selected, android.R.attr.state_window_focused },
				{ android.R.attr.state_pressed }, new int[0] };
		// Selected and pressed rows draw the palette's ink on the accent colour.
		row.setTextColor(new ColorStateList(states, new int[] { palette.ink, palette.ink, palette.fg }));
		StateListDrawable background = new StateListDrawable();
		background.addState(states[0], shape(palette.accent, 8));
		background.addState(states[1], shape(palette.accent, 8));
		background.addState(states[2], shape(glassTheme() ? 0x505E7C9A : palette.bg, 8));
		row.setBackground(background);
		return row;
	}

	/**
	 * Builds a dialog themed after the current palette, in the chosen language and font scale.
	 */
	private AlertDialog.Builder dialog() {
		// Works on a copy so the activity's own configuration keeps its locale and font scale. If
		// scale(100) returns 125, fonts grow by 1.25×.
		Configuration configuration = new Configuration(getResources().getConfiguration());
		configuration.setLocale(Locale.forLanguageTag(language));
		configuration.fontScale *= scale(100) / 100f;
		// Two exact background colours map to their own dialog styles. Any other palette gets the
		// dark style when white contrasts more with the background than black.
		int style = glassTheme() ? R.style.SolleTiaGlassDialog
				: palette.bg == 0xFF25180F ? R.style.SolleTiaPixelDialog
				: palette.bg == 0xFF16132C ? R.style.SolleTiaRetroDialog
				: Palette.contrast(palette.bg, 0xFFFFFFFF) > Palette.contrast(palette.bg, 0xFF000000)
				? R.style.SolleTiaDarkDialog : android.R.style.Theme_Material_Light_Dialog_Alert;
		ContextThemeWrapper themed = new ContextThemeWrapper(this, style);
		themed.applyOverrideConfiguration(configuration);
		return new AlertDialog.Builder(themed);
	}

	private void message(String title, String body) {
		dialog().setTitle(tr(title)).setMessage(tr(body)).setPositiveButton("OK", null).show();
	}

	private void toast(String message) {
		Toast.makeText(this, tr(message), Toast.LENGTH_LONG).show();
	}

	private void pcStreamingMenu() {
		if (!requirePremium()) return;
		if (sunshinePairing) { toast("Sunshine-paritus on käynnissä."); return; }
		String lastHost = settings.getString("sunshine-host", "");
		LinearLayout menu = column();
		menu.setPadding(dp(16), dp(8), dp(16), dp(8));
		TextView searching = new TextView(this);
		searching.setTextColor(palette.fg); searching.setText(tr("Etsitään tietokoneita…"));
		menu.addView(searching);
		if (!lastHost.isEmpty()) menu.addView(button(tr("Tallennettu tietokone") + " · " +
				lastHost, () -> openSunshineApps(lastHost)));
		LinearLayout found = column();
		menu.addView(found);
		// Created before the quality and IP buttons because their actions dismiss it.
		AlertDialog dialog = dialog().setTitle(tr("PC-striimaus")).setView(scrollable(menu))
				.setNegativeButton(tr("Sulje"), null).create();
		SunshineQuality quality = sunshineQuality();
		menu.addView(button(tr("Kuvanlaatu") + " · " + tr(quality.label), () -> {
			dialog.dismiss(); sunshineQualityMenu();
		}));
		menu.addView(button("Syötä IP-osoite", () -> {
			dialog.dismiss(); pcStreamingPair(lastHost);
		}));
		NsdManager manager = (NsdManager) getSystemService(NSD_SERVICE);
		Set<String> hosts = new HashSet<>();
		// Seeded with the saved host so discovery does not list it a second time.
		if (!lastHost.isEmpty()) hosts.add(lastHost);
		SunshineDiscovery discovery = new SunshineDiscovery(manager, ui, (name, host) -> {
			if (!hosts.add(host)) return;
			found.addView(button(name + " · " + host, () -> {
				dialog.dismiss();
				// Without a saved host a discovered computer is paired first; otherwise its
				// application list is opened directly.
				if (lastHost.isEmpty()) pcStreamingPair(host); else openSunshineApps(host);
			}));
		}, () -> searching.setText(tr(found.getChildCount() == 0 && lastHost.isEmpty()
				? "Tietokoneita ei löytynyt." : "Valitse tietokone")));
		premiumContent.add(dialog);
		// Discovery is stopped however the dialog closes. The listener is set before discovery
		// starts.
		dialog.setOnDismissListener(ignored -> discovery.stop());
		dialog.show();
		discovery.start();
	}

	private SunshineQuality sunshineQuality() {
		return SunshineQuality.saved(settings.getString("sunshine-quality",
				SunshineQuality.SHARP.name()));
	}

	private void sunshineQualityMenu() {
		if (!requirePremium()) return;
		SunshineQuality[] values = SunshineQuality.values();
		String[] labels = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			labels[i] = tr(values[i].label) + " · " + values[i].details();
		}
		dialog().setTitle(tr("Kuvanlaatu")).setSingleChoiceItems(labels,
				sunshineQuality().ordinal(), (dialog, which) -> {
					settings.edit().putString("sunshine-quality", values[which].name()).apply();
					dialog.dismiss();
					// Choosing a quality and going back both reopen the PC streaming menu.
					pcStreamingMenu();
				}).setNegativeButton(tr("Takaisin"), (dialog, ignored) -> pcStreamingMenu()).show();
	}

	private void openSunshineApps(String host) {
		if (!requirePremium()) return;
		AlertDialog loading = dialog().setTitle(tr("PC-striimaus"))
				.setMessage(tr("Haetaan Sunshinen sovelluksia…"))
				.setNegativeButton(tr("Sulje"), null).show();
		workers.execute(() -> {
			List<SunshinePairing.App> apps = null;
			try {
				apps = SunshinePairing.applications(host,
						settings.getString("sunshine-client-id", ""), settings);
				// The host is remembered only after its application list loads.
				settings.edit().putString("sunshine-host", host).apply();
			} catch (Exception failure) {
				Log.d("SolleTia", "Sunshine application list failed", failure);
			}
			List<SunshinePairing.App> loaded = apps;
			ui.post(() -> {
				// Does nothing if the user closed the loading dialog or the activity is gone.
				// Premium is checked again after the background request.
				if (!loading.isShowing() || isDestroyed()) return;
				loading.dismiss();
				if (!premium()) return;
				if (loaded == null) {
					dialog().setTitle(tr("PC-striimaus"))
							.setMessage(tr("Sunshinen sovelluslistaa ei saatu."))
							.setPositiveButton(tr("Parita"), (dialog, which) ->
									pcStreamingPair(host))
							.setNegativeButton(tr("Sulje"), null).show();
					return;
				}
				if (loaded.isEmpty()) {
					message("PC-striimaus", "Sunshine ei ilmoittanut sovelluksia.");
					return;
				}
				String[] names = new String[loaded.size()];
				for (int i = 0; i < names.length; i++) names[i] = loaded.get(i).title;
				dialog().setTitle(tr("Sunshinen käynnistystesti"))
						.setItems(names, (dialog, which) ->
								showSunshinePreview(host, loaded.get(which)))
						.setNegativeButton(tr("Sulje"), null).show();
			});
		});
	}

	private void showSunshinePreview(String host, SunshinePairing.App application) {
		// Retried with the same arguments once a viewing profile is active.
		if (!requireViewingProfile(() -> showSunshinePreview(host, application))) return;
		// Only one Sunshine preview at a time; any current playback is closed before a playback
		// lease is requested.
		if (!requirePremium() || sunshinePreview != null) return;
		closePlayback();
		withPlaybackLease(() -> {
			if (requirePremium()) openSunshinePlayback(host, application);
		}, () -> {});
	}

    private void openSunshinePlayback(String host, SunshinePairing.App app) {
        SunshineQuality quality = sunshineQuality();
        AtomicBoolean closed = new AtomicBoolean();
        android.widget.FrameLayout surfaceLayout = new android.widget.FrameLayout(this);
        surfaceLayout.setBackgroundColor(0xFF000000);
        android.view.TextureView surface = new android.view.TextureView(this);
        surfaceLayout.addView(surface, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surface.addOnLayoutChangeListener((view, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            // Skips zero-size layouts, which would otherwise divide by zero in the scale below.
            if (width <= 0 || height <= 0) return;
            // Fit a 16:9 picture inside the view without stretching it.
            float fittedWidth = Math.min(width, height * 16f / 9f);
            float fittedHeight = Math.min(height, 9f * width / 16f);
            Matrix matrix = new Matrix();
            // Scales about the view centre. For example, a 1920×1200 view gives fittedWidth
            // min(1920, 2133) = 1920 and fittedHeight min(1200, 1080) = 1080, so y is scaled by
            // 0.9 with black bars above and below.
            matrix.setScale(fittedWidth / width, fittedHeight / height,
                    width / 2f, height / 2f);
            surface.setTransform(matrix);
        });
        TextView statusText = new TextView(this);
        statusText.setPadding(dp(18), dp(14), dp(18), dp(14));
        statusText.setTextColor(0xFFFFFFFF);
        statusText.setBackgroundColor(0xCC000000);
        statusText.setText(tr("Odotetaan ensimmäistä kuvaa…"));
        surfaceLayout.addView(statusText, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        TextView infoText = new TextView(this);
        infoText.setTextColor(0xFFFFFFFF);
        infoText.setBackgroundColor(0xCC000000);
        infoText.setPadding(dp(14), dp(8), dp(14), dp(8));
        infoText.setVisibility(View.GONE);
        surfaceLayout.addView(infoText, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        Dialog preview = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        preview.setContentView(surfaceLayout);
        preview.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Only the preview that is still current may clear this field and release the playback
        // lease, so dismissing an older preview never releases the lease held by a newer one.
        sunshinePreview = preview;
        preview.setOnDismissListener(dialog -> {
            // Stops the stream, which polls this flag through closed::get, even when the dialog is
            // not the current preview.
            closed.set(true);
            if (sunshinePreview == preview) {
                sunshinePreview = null;
                releasePlaybackLease();
            }
        });
        surface.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture texture,
                                                  int width, int height) {
                Surface target = new Surface(texture);
                workers.execute(() -> {
                    try {
                        // A one-element array, because lambda captures must be effectively final.
                        // Once a frame is shown, no fallback is tried.
                        boolean[] frameShown = new boolean[] { false };
                        Runnable onFrame = () -> {
                            frameShown[0] = true;
                            ui.post(() -> {
                                if (preview.isShowing()) statusText.setVisibility(View.GONE);
                            });
                        };
                        Consumer<String> onAudio = info -> ui.post(() -> {
                            if (!preview.isShowing()) return;
                            infoText.setText(tr("Äänitesti") + " · " + info);
                            infoText.setVisibility(View.VISIBLE);
                        });
                        String clientId = settings.getString("sunshine-client-id", "");
                        try {
                            SunshinePairing.preview(host, clientId, settings,
                                    app, quality, target, closed::get, onFrame, onAudio);
                        } catch (SunshinePairing.StreamFailure first) {
                            // If the first quality never yields a picture, try a lighter
                            // stream once.
                            if (quality == SunshineQuality.LIGHT || frameShown[0]
                                    || closed.get()) throw first;
                            // SMOOTH steps down to SHARP, and every other quality steps down to
                            // LIGHT.
                            SunshineQuality fallback = quality == SunshineQuality.SMOOTH
                                    ? SunshineQuality.SHARP : SunshineQuality.LIGHT;
                            ui.post(() -> {
                                if (preview.isShowing()) {
                                    statusText.setText(tr("Kokeillaan kevyempää kuvanlaatua…")
                                            + " · " + tr(fallback.label));
                                    infoText.setVisibility(View.GONE);
                                }
                            });
                            SunshinePairing.preview(host, clientId, settings,
                                    app, fallback, target, closed::get, onFrame, onAudio);
                        }
                    } catch (Exception failure) {
                        Log.d("SolleTia", "Sunshine video preview failed", failure);
                        // Falls back to the class name when the exception has no message, so the
                        // status line is never blank.
                        String message = failure.getMessage() == null
                                ? failure.getClass().getSimpleName() : failure.getMessage();
                        ui.post(() -> {
                            if (preview.isShowing()) {
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(tr("Kuvan vastaanotto epäonnistui.") + "\n" + message);
                            }
                        });
                    } finally {
                        // Runs on every path, including both failures and the fallback, so the
                        // Surface wrapping the texture is released exactly once.
                        target.release();
                    }
                });
            }

            @Override public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture texture,
                                                              int width, int height) {}

            // Marks the stream closed so the worker stops using a surface whose texture is gone.
            // Returning true lets TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture texture) {
                closed.set(true);
                return true;
            }

            @Override public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture texture) {}
        });
        preview.show();
    }

    private void pcStreamingPair(String previousHost) {
        if (!requirePremium()) return;
        if (sunshinePairing) {
            toast("Sunshine-paritus on käynnissä.");
            return;
        }
        LinearLayout content = form();
        EditText host = field(content, "Tietokoneen IP-osoite", previousHost,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        AlertDialog dialog = dialog().setTitle(tr("PC-striimaus")).setView(content)
                .setPositiveButton(tr("Parita"), null).setNegativeButton(tr("Sulje"), null).create();
        showForm(dialog, content, host);
        premiumContent.add(dialog);
        // Replacing the button's click listener keeps the dialog open when the address is
        // rejected. The positive button is only available from the dialog after it has been shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!requirePremium()) return;
            String address = host.getText().toString().trim();
            String clientId = settings.getString("sunshine-client-id", "");
            if (clientId.isEmpty()) {
                // A 16-character hex id taken from a random UUID without dashes. It is created
                // once, stored, and reused by later pairings and previews.
                clientId = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                settings.edit().putString("sunshine-client-id", clientId).apply();
            }
            // Called only to validate the address. The result is discarded, and any exception
            // means the input cannot form a pairing URL.
            try { SunshineHost.endpoint(address, clientId, true, "/pair", ""); }
            catch (Exception invalid) { host.setError(tr("Tarkista tietokoneen IP-osoite.")); return; }
            hideKeyboard(host);
            dialog.dismiss();
            String pin = SunshinePairing.newPin();
            AlertDialog waiting = dialog().setTitle("PIN · " + pin)
                    .setMessage(tr("Syötä PIN Sunshinen hallintasivulla PC:llä."))
                    .setCancelable(false).show();
            // Set only after validation succeeds. It blocks a second pairing until the UI callback
            // clears it.
            sunshinePairing = true;
            String selectedHost = address, selectedClient = clientId;
            workers.execute(() -> {
                byte[] certificate;
                String failure = "";
                try { certificate = SunshinePairing.pair(selectedHost, selectedClient, pin, settings); }
                catch (SunshinePairing.Failure error) {
                    Throwable cause = error.getCause();
                    while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
                    String message = cause.getMessage();
                    // Messages are cut at 220 characters so the error dialog stays readable.
                    if (message != null && message.length() > 220) message = message.substring(0, 220);
                    // Example: phase 2 failing with a SocketTimeoutException gives "S2 ·
                    // SocketTimeoutException", followed by the message on a new line if there is
                    // one.
                    failure = "S" + error.phase + " · " + cause.getClass().getSimpleName()
                            + (message == null || message.isEmpty() ? "" : "\n" + message);
                    Log.d("SolleTia", "Sunshine pairing failed at " + failure, error);
                    certificate = null;
                }
                if (certificate != null) {
                    // Host and certificate are stored only on success. NO_WRAP keeps the Base64
                    // text on a single line.
                    settings.edit().putString("sunshine-host", selectedHost)
                            .putString("sunshine-certificate",
                                    android.util.Base64.encodeToString(certificate, android.util.Base64.NO_WRAP))
                            .apply();
                }
                byte[] paired = certificate;
                String errorDetail = failure;
                ui.post(() -> {
                    // Cleared before the finishing check, so a later pairing is not blocked after
                    // the activity goes away.
                    sunshinePairing = false;
                    if (isFinishing() || isDestroyed()) return;
                    waiting.dismiss();
                    // No result is shown if premium was lost during pairing.
                    if (!premium()) return;
                    if (paired == null) {
                        message("PC-striimaus", tr("Sunshine-paritus epäonnistui.") + "\n" + errorDetail);
                    } else {
                        message("PC-striimaus", "Sunshine-paritus onnistui. Toisto on vielä kehitteillä.");
                    }
                });
            });
        });
    }

    private void settingsMenu() {
        String[] names = ts("Yleiset", "Ulkoasu", "Päävalikko", "Kanavat ja ohjelmaopas", "Premium",
                "Tarkista päivitykset", "Tietoa sovelluksesta");
        AlertDialog rootSheet = dialog().setTitle(tr("Asetukset"))
                .setItems(names, null)
                .setNegativeButton(tr("Sulje"), null).show();
        settingsRootSheet = rootSheet;
        // Restores the last chosen row, which is stored on click below.
        rootSheet.getListView().setSelection(settingsSelection);
        rootSheet.getListView().setOnItemClickListener((dialog, view, pos, id) -> {
            settingsSelection = pos;
            switch (pos) {
                case 0 -> generalSettings();
                case 1 -> visualSettings();
                case 2 -> settingsPage("Päävalikko", new String[]{"Näkyvät osiot"}, this::homeSectionSettings);
                case 3 -> channelSettings();
                // Mask 2 locks only the second item, "Xtream-tilaus".
                case 4 -> settingsPage("Premium", new String[]{
                        premium() ? premiumStatus() : "Avaa SolleTia Premium",
                        "Xtream-tilaus"}, 2, this::premiumOffer, this::subscription);
                case 5 -> checkUpdates();
                case 6 -> settingsPage("Tietoa sovelluksesta", new String[]{"Tietoa sovelluksesta", "Päivitysloki"},
                        this::about, this::showUpdateHistory);
            }
        });
    }

    private void settingsPage(String title, String[] items, Runnable... actions) {
        settingsPage(title, items, 0, actions);
    }

    private AlertDialog.Builder premiumOptions(
            AlertDialog.Builder dialog, String[] items, int lockedMask, android.content.DialogInterface.OnClickListener listener) {
        // Bit n of lockedMask marks item n as locked. For example, 13 (binary 1101) locks items 0,
        // 2 and 3.
        return premiumOptions(dialog, items, index -> (lockedMask & (1 << index)) != 0, listener);
    }

    private AlertDialog.Builder premiumOptions(AlertDialog.Builder dialog, String[] items,
            IntPredicate isLocked, android.content.DialogInterface.OnClickListener listener) {
        return dialog.setAdapter(new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_list_item_1, items) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // The lock is shown only to users without premium. Locked rows get a colour
                // blended from fg and panel.
                boolean locked = isLocked.test(position) && !premium();
                row.setText(locked ? "🔒  " + items[position] : items[position]);
                int foreground = MainActivity.this.palette.fg;
                row.setTextColor(locked ? Palette.mix(foreground, MainActivity.this.palette.panel, 0.28f) : foreground);
                return row;
            }
        }, listener);
    }

    private void refreshPremiumLists() {
        // Iterates a copy, because the weak set can drop garbage-collected dialogs during the
        // loop.
        List<AlertDialog> active = new ArrayList<>(premiumLists);
        for (AlertDialog dialog : active) {
            if (dialog.isShowing()) dialog.getListView().invalidateViews();
        }
    }

    private void settingsPage(String title, String[] items, int premiumMask, Runnable... actions) {
        AlertDialog.Builder dialog = dialog().setTitle(tr(title));
        if (premiumMask == 0) dialog.setItems(ts(items), null);
        else premiumOptions(dialog, ts(items), premiumMask, null);
        AlertDialog page = dialog.setNegativeButton(tr("Takaisin"), null).show();
        // Registered so refreshPremiumLists can redraw the lock icons after the premium state
        // changes.
        if (premiumMask != 0) premiumLists.add(page);
        // Only these two pages remember their scroll position and are rebuilt by
        // refreshAppearanceSettings.
        boolean appearance = "Yleiset".equals(title) || "Ulkoasu".equals(title);
        if (appearance) {
            appearanceSettingsSheet = page;
            appearanceSettingsTitle = title;
            page.getListView().setSelection(appearanceSettingsPositions.getOrDefault(title, 0));
        }
        page.getListView().setOnItemClickListener((parent, view, position, id) -> {
            if (appearance) appearanceSettingsPositions.put(title, position);
            // Bit n of premiumMask locks item n, so masks cover at most 31 items. The items and
            // actions arrays must have the same order and length.
            if (((1 << position) & premiumMask) != 0) {
                if (!requirePremium()) return;
            }
            actions[position].run();
        });
    }

    /**
     * Open sheets are captured before anything is dismissed. Sheets are closed from the top down
     * and reopened root first, so the stacking order and the remembered list positions come back
     * after appearanceChanged. changed runs last so its own dialog ends up on top.
     */
    private void refreshAppearanceSettings(AlertDialog page, Runnable changed) {
        AlertDialog rootSheet = settingsRootSheet;
        AlertDialog appearanceSheet = appearanceSettingsSheet;
        boolean rootOpen = rootSheet != null && rootSheet.isShowing();
        boolean appearanceOpen = appearanceSheet != null && appearanceSheet.isShowing();
        String title = appearanceSettingsTitle;
        page.dismiss();
        if (appearanceOpen) appearanceSheet.dismiss();
        if (rootOpen) rootSheet.dismiss();
        appearanceChanged();
        if (rootOpen) settingsMenu();
        if (appearanceOpen) {
            if ("Yleiset".equals(title)) generalSettings();
            else visualSettings();
        }
        changed.run();
    }

    private void generalSettings() {
        settingsPage("Yleiset", new String[]{
                "Kieli", "Oletusääniraita", "Oletustekstitys", "Lapsilukko",
                "Käynnistysintro", "Sää ja kello", "SolleTia-tili"},
                this::languageMenu, () -> trackLanguageMenu(false), () -> trackLanguageMenu(true),
                this::parentalSettings, this::introSettings, this::weatherSettings,
                this::accountMenu);
    }

    private void trackLanguageMenu(boolean subtitles) {
        // Index 0 is audio and 1 is subtitles. It matches TRACK_SYNC_KEYS so the local and synced
        // keys stay paired.
        String key = TRACK_PREF_KEYS[subtitles ? 1 : 0];
        String selected = settings.getString(key, "");
        List<String> codes = new ArrayList<>();
        // An empty code means the broadcast default. "off" is offered only for subtitles. A stored
        // code missing from this list makes indexOf return -1, so no row is checked.
        codes.add("");
        if (subtitles) codes.add("off");
        Collections.addAll(codes, TRACK_LANGUAGES);
        String[] labels = new String[codes.size()];
        // Language names are shown in the app's own language.
        Locale locale = Locale.forLanguageTag(language);
        for (int i = 0; i < labels.length; i++) {
            String code = codes.get(i);
            labels[i] = code.isEmpty() ? tr("Lähetyksen oletus") : code.equals("off")
                    ? tr("Pois käytöstä") : Locale.forLanguageTag(code).getDisplayLanguage(locale);
        }
        dialog().setTitle(tr(subtitles ? "Oletustekstitys" : "Oletusääniraita"))
                .setSingleChoiceItems(labels, codes.indexOf(selected), (picker, which) -> {
                    settings.edit().putString(key, codes.get(which)).apply();
                    syncAccountSetting(TRACK_SYNC_KEYS[subtitles ? 1 : 0], codes.get(which));
                    picker.dismiss();
                })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    private void visualSettings() {
        // Mask 13 locks "Valitse teema", "Taustaväri" and "Tekstin väri" behind premium.
        settingsPage("Ulkoasu", new String[]{
                "Valitse teema", "Fonttikoko", "Taustaväri", "Tekstin väri",
                "Neonhehku", "Näytönsäästäjä"}, 13,
                this::themeMenu, this::fontMenu, () -> colorMenu(true), () -> colorMenu(false),
                this::neonGlowSettings, this::idleSaverSettings);
    }

    private void idleSaverSettings() {
        settingsPage("Näytönsäästäjä", new String[]{"Tyyli", "Käynnistysviive"},
                this::idleSaverStyle, this::idleSaverDelay);
    }

    private void idleSaverStyle() {
        dialog().setTitle(tr("Tyyli"))
                .setSingleChoiceItems(ts(SAVER_STYLES),
                        settings.getInt("idle-saver-style", 0), (picker, which) -> {
                    settings.edit().putInt("idle-saver-style", which).apply();
                    // Restarts the idle timer so the saver does not appear right after a setting
                    // is changed.
                    lastInteraction = SystemClock.elapsedRealtime();
                    picker.dismiss();
                })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    private void idleSaverDelay() {
        int[] values = {0, 1, 5, 10, 20};
        String[] labels = {tr("Pois käytöstä"), "1 min", "5 min", "10 min", "20 min"};
        // binarySearch needs values to stay sorted ascending. A stored value not in the list gives
        // a negative index, so no row is checked.
        int selected = Arrays.binarySearch(values, settings.getInt("idle-saver-minutes", 5));
        dialog().setTitle(tr("Näytönsäästäjä"))
                .setSingleChoiceItems(labels, selected, (picker, which) -> {
                    settings.edit().putInt("idle-saver-minutes", values[which]).apply();
                    lastInteraction = SystemClock.elapsedRealtime();
                    picker.dismiss();
                })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    // Refreshes the clock and weather of a shown screensaver, or shows it once the idle
    // delay has passed on the home screen.
    private void updateIdleSaver() {
        if (idleSaver != null) {
            // With weather hidden, the place is empty and no temperature is shown.
            String selectedPlace = settings.getBoolean("weather-visible", true)
                    ? settings.getString("weather-place", "").trim() : "";
            // The temperature is added only when it was fetched for this same place less than an
            // hour ago (3,600,000 ms).
            if (selectedPlace.equals(weatherPlace) && !selectedPlace.isEmpty()
                    && degrees != null && SystemClock.elapsedRealtime() - weatherFetched < 3_600_000) {
                selectedPlace += " · " + degrees + " °C";
            }
            idleSaver.setStatus(time(System.currentTimeMillis()), selectedPlace);
            return;
        }
        int minutes = settings.getInt("idle-saver-minutes", 5);
        // While the saver cannot appear, the timer keeps restarting, so the delay counts only from
        // when the home screen is idle and focused.
        if (minutes == 0 || playback != null || intro != null || videoBrowse != null
                || !hasWindowFocus()
                || !home.isShown()) {
            lastInteraction = SystemClock.elapsedRealtime();
            return;
        }
        // For example, 5 minutes needs 300,000 ms of inactivity. The long literal keeps the
        // product from overflowing.
        if (SystemClock.elapsedRealtime() - lastInteraction < minutes * 60_000L) return;
        // Remembers the focused home view so focus can return there when the saver is dismissed.
        saverReturnFocus = home.findFocus();
        idleSaver = new IdleSaver(this, settings.getInt("idle-saver-style", 0));
        idleSaver.setOnClickListener(view -> dismissIdleSaver());
        root.addView(idleSaver, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        idleSaver.requestFocus();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // idleSaver is now set, so this call only fills in the clock and weather and then returns.
        updateIdleSaver();
    }

    /**
     * Does nothing when no saver is shown, so it is safe to call repeatedly.
     */
    private void dismissIdleSaver() {
        if (idleSaver == null) return;
        root.removeView(idleSaver);
        idleSaver = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lastInteraction = SystemClock.elapsedRealtime();
        // Focus returns to the remembered view only if it is still on screen; otherwise the main
        // menu takes it.
        if (saverReturnFocus != null && saverReturnFocus.isShown()) {
            saverReturnFocus.requestFocus();
        } else {
            focusMainMenu();
        }
        saverReturnFocus = null;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A touch cancels the pending startup screen only after the intro has gone.
            if (intro == null) startupPending = false;
            lastInteraction = SystemClock.elapsedRealtime();
            playbackBackArmed = false;
            if (idleSaver != null) {
                dismissIdleSaver();
                // The touch that closes the saver is consumed so it does not also press whatever
                // lies underneath.
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void neonGlowSettings() {
        dialog().setTitle(tr("Neonhehku"))
                .setSingleChoiceItems(ts("Päällä", "Pois käytöstä"),
                        settings.getBoolean("home-neon-glow", true) ? 0 : 1,
                        this::onNeonGlowChosen)
                .setNegativeButton(tr("Takaisin"), null)
                .show();
    }

    private void onNeonGlowChosen(DialogInterface choiceDialog, int value) {
        // Choice 0 is "on", matching the default of true.
        settings.edit().putBoolean("home-neon-glow", value == 0).apply();
        refreshAppearanceSettings((AlertDialog) choiceDialog, this::neonGlowSettings);
    }

    private void channelSettings() {
        final AlertDialog dialog = premiumOptions(dialog().setTitle(
                        tr("Kanavat ja ohjelmaopas")),
                ts("Soittolistat", "EPG-asetukset", "Näkyvät kanavaryhmät",
                        "Piilotetut kanavaryhmät", "Listojen siivous", "Testikanava"), 14, null)
                .setNegativeButton(tr("Takaisin"), null).show();
        // Held weakly, so closed dialogs can still be collected.
        premiumLists.add(dialog);
        dialog.getListView().setOnItemClickListener((parent, row, position, id) -> {
            switch (position) {
                case 0: profileMenu(); break;
                case 1: guideMenu(); break;
                case 2: groupVisibility(false); break;
                case 3: groupVisibility(true); break;
                case 4: channelCleanupMenu(); break;
                case 5:
                    // Only the test channel closes this menu; the other choices open on top of it.
                    dialog.dismiss();
                    openTestChannel();
                    break;
            }
        });
    }

    private void channelCleanupMenu() {
        final String state = tr(hideCloneChannels ? "Päällä" : "Pois käytöstä");
        dialog().setTitle(tr("Listojen siivous"))
                .setItems(new String[] {tr("Piilota kloonikanavat") + " · " + state,
                        tr("Kanavien järjestys")}, (dialog, which) -> {
                    if (which == 0) channelCloneMenu();
                    else channelOrderMenu();
                })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    private void channelCloneMenu() {
        dialog().setTitle(tr("Piilota kloonikanavat"))
                .setSingleChoiceItems(ts("Pois käytöstä", "Päällä"), hideCloneChannels ? 1 : 0, (dialog, value) -> {
                    dialog.dismiss();
                    final boolean next = value == 1;
                    // Choosing the current value does nothing and skips the confirmation.
                    if (next == hideCloneChannels) return;
                    confirmChannelCleanup(next, () -> {
                        hideCloneChannels = next;
                        settings.edit().putBoolean("hide-clone-channels", next).apply();
                    });
                })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    private void channelOrderMenu() {
        dialog().setTitle(tr("Kanavien järjestys"))
                .setSingleChoiceItems(ts("Soittolistan järjestys", "Nimi A–Ö", "Nimi Ö–A"), channelSort,
                        (dialog, value) -> {
                            dialog.dismiss();
                            if (value == channelSort) return;
                            // Passes the current clone setting, so clone names are still computed
                            // when hiding is on.
                            confirmChannelCleanup(hideCloneChannels, () -> {
                                channelSort = value;
                                settings.edit().putInt("channel-list-order", value).apply();
                            });
                        })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    private void confirmChannelCleanup(boolean onlyUpdate, Runnable change) {
        dialog().setTitle(tr("Päivitetäänkö kanavalista?"))
                .setMessage(tr("SolleTia järjestää nykyisen kanavalistan uudelleen. "
                        + "Voit vaihtaa asetusta myöhemmin."))
                .setPositiveButton(tr("Päivitä kanavat"), (dialog, which) ->
                        updateCleanedChannels(onlyUpdate, change))
                .setNegativeButton(tr("Peruuta"), (dialog, which) -> channelCleanupMenu())
                .show();
    }

    private void updateCleanedChannels(boolean onlyUpdate, Runnable change) {
        final Catalog.Playlist snapshot = catalog;
        // Names are needed only when hiding clones; if the map already holds as many entries as
        // the playlist has channels, the change applies at once.
        if (!onlyUpdate || snapshot.channels.size() == cloneNames.size()) {
            change.run();
            applyChannelCleanup();
            channelCleanupMenu();
            return;
        }
        // Clone names are missing for some channels: identify them off the UI thread.
        final AlertDialog progress = dialog().setMessage(tr("Päivitetään kanavalistaa…"))
                .setNegativeButton(tr("Peruuta"), (dialog, which) -> {
                    dialog.dismiss();
                    channelCleanupMenu();
                }).show();
        progress.setOnCancelListener(dialog -> channelCleanupMenu());
        // The worker reads the snapshot, not the field, so a playlist swapped in meanwhile is
        // detected when the result arrives.
        final Future<?> task = channelCleanupWorker.submit(() -> {
            final Map<Catalog.Channel, ChannelCleanup.Name> names = new IdentityHashMap<>();
            try {
                for (final Catalog.Channel channel : snapshot.channels) {
                    // Set by task.cancel(true) when the progress dialog closes; the task returns
                    // without posting anything.
                    if (Thread.currentThread().isInterrupted()) return;
                    names.put(channel, ChannelCleanup.identify(channel.name));
                }
            } catch (RuntimeException failure) {
                Log.w("SolleTia", "Channel cleanup failed", failure);
                // A null map marks the failure for finishChannelCleanup.
                ui.post(() -> finishChannelCleanup(progress, snapshot, null, change));
                return;
            }
            ui.post(() -> finishChannelCleanup(progress, snapshot, names, change));
        });
        // Any way the dialog closes interrupts the worker, including the dismiss in
        // finishChannelCleanup, where the task has already ended.
        progress.setOnDismissListener(ignored -> task.cancel(true));
    }

    private void finishChannelCleanup(AlertDialog progress, Catalog.Playlist snapshot,
            Map<Catalog.Channel, ChannelCleanup.Name> names, Runnable change) {
        // A progress dialog that is no longer showing means the user cancelled, so a late result
        // is dropped.
        if (isDestroyed() || isFinishing() || !progress.isShowing()) return;
        progress.dismiss();
        // The playlist may have been replaced while the names were computed.
        if (snapshot != catalog || names == null) {
            toast("Kanavalistan päivitys keskeytyi. Kokeile uudelleen.");
        } else {
            // Names are merged, not replaced, and the setting change runs only after the names
            // exist.
            cloneNames.putAll(names);
            change.run();
            applyChannelCleanup();
        }
        channelCleanupMenu();
    }

    private void applyChannelCleanup() {
        filter(false);
        // The live sequence is rebuilt only while a live channel plays, not a video.
        if (playing != null && playingVideo == null) {
            liveSequence = findChannels(liveGroup, liveStarred, "");
        }
        if (liveOverlay != null) liveOverlay.refresh(false);
        toast("Kanavalista päivitetty.");
    }

    private void openStartupScreen() {
        // The startup screen opens once at most: startupPending is cleared before the premium
        // check, even when nothing opens.
        if (!startupPending || intro != null || !isAccountForeground || isFinishing()) return;
        if (!startupAccountChecked) return;
        startupPending = false;
        if (!accountPremium() || viewingProfileReady) return;
        loadViewers(false, false);
    }

    private void homeSectionSettings() {
        // Copied because the set returned by SharedPreferences must not be modified.
        final Set<String> hidden = new HashSet<>(settings.getStringSet("hidden-home-sections",
                Collections.emptySet()));
        // The first section is always shown, so it is not offered here.
        final String[] labels = Arrays.copyOfRange(HOME_SECTION_LABELS, 1,
                HOME_SECTION_LABELS.length);
        final boolean[] visible = new boolean[labels.length];
        for (int index = 0; index < visible.length; index++) {
            visible[index] = !hidden.contains(HOME_SECTION_KEYS[index + 1]);
        }
        dialog().setTitle(tr("Näkyvät osiot"))
                .setMultiChoiceItems(ts(labels), visible, (dialog, index, checked) -> {
                    if (checked) hidden.remove(HOME_SECTION_KEYS[index + 1]);
                    else hidden.add(HOME_SECTION_KEYS[index + 1]);
                })
                .setPositiveButton(tr("Tallenna"), (dialog, which) -> {
                    // The hidden set is saved only on the positive button; cancelling discards the
                    // toggles.
                    settings.edit().putStringSet("hidden-home-sections", hidden).apply();
                    appearanceChanged();
                })
                .setNegativeButton(tr("Peruuta"), null).show();
    }

    private void showUpdateHistory() {
        final String[] versions = new String[UpdateHistory.VERSIONS.length];
        for (int index = 0; index < versions.length; index++) {
            versions[index] = "SolleTia " + UpdateHistory.VERSIONS[index];
        }
        dialog().setTitle(tr("Päivitysloki"))
                .setItems(versions, (dialog, index) -> dialog().setTitle(versions[index])
                        .setMessage(UpdateHistory.ENTRIES[index]["fi".equals(language)
                                ? 0 : 1])
                        .setNeutralButton(tr("Takaisin"), (back, button) ->
                                showUpdateHistory())
                        .setPositiveButton(tr("Sulje"), null)
                        .show())
                .setNegativeButton(tr("Sulje"), null)
                .show();
    }

    private void checkUpdates() { checkUpdates(false); }

    private void checkUpdates(boolean background) {
        // One flag guards both the check and the download. Background checks stay silent when
        // blocked.
        if (updateBusy) {
            if (!background) toast("Päivitys on kesken.");
            return;
        }
        updateBusy = true;
        if (!background) toast("Tarkistetaan päivityksiä…");
        workers.execute(() -> {
            try {
                final GitHubUpdates.Release release = GitHubUpdates.latest(UPDATE_REPOSITORY,
                        installedPackage().versionName);
                ui.post(() -> {
                    // Cleared before the destroyed check so the flag never stays set after the
                    // activity goes away.
                    updateBusy = false;
                    if (isDestroyed()) return;
                    if (release == null) {
                        if (!background) message("Päivitykset", "Uusin versio on jo asennettu.");
                    } else {
                        dialog().setTitle(tr("Päivitys saatavilla") + " · " + release.version)
                                .setPositiveButton(tr("Lataa ja asenna"),
                                        (dialog, which) -> downloadUpdate(release))
                                .setNegativeButton(tr(background ? "Myöhemmin" : "Peruuta"), null)
                                .show();
                    }
                });
            } catch (Exception failure) {
                ui.post(() -> {
                    updateBusy = false;
                    if (!background && !isDestroyed()) {
                        message("Päivitykset", updateError(failure, "Päivityksiä ei voitu tarkistaa."));
                    }
                });
            }
        });
    }

    private void downloadUpdate(GitHubUpdates.Release release) {
        // A second download request is ignored while any update work runs.
        if (updateBusy) return;
        updateBusy = true;
        toast("Ladataan päivitystä…");
        workers.execute(() -> {
            File target = UpdateFileProvider.file(this);
            try {
                GitHubUpdates.download(release, target);
                validateUpdate(target, release.version);
                ui.post(() -> {
                    updateBusy = false;
                    if (!isDestroyed()) startUpdateInstall();
                });
            } catch (Exception failure) {
                // A partial or rejected file is removed so it cannot be installed later.
                if (target.exists()) target.delete();
                ui.post(() -> {
                    updateBusy = false;
                    if (!isDestroyed()) {
                        message("Päivitykset", updateError(failure, "Päivitystä ei voitu ladata."));
                    }
                });
            }
        });
    }

    private String updateError(Exception exception, String fallback) {
        final String text = exception.getMessage();
        // Only messages known to AppText reach the user, for example the signature mismatch; any
        // other text is replaced by the fallback.
        return AppText.contains(text) ? text : fallback;
    }

    private PackageInfo installedPackage() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    }

    private void validateUpdate(File file, String version) throws Exception {
        final PackageManager pm = getPackageManager();
        final PackageInfo installed = installedPackage();
        final PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        // The downloaded APK must be a newer build of this app signed with the same keys.
        if (archive == null || !getPackageName().equals(archive.packageName)
                || !version.equals(archive.versionName)
                || versionCode(archive) <= versionCode(installed)
                || archive.signatures == null || installed.signatures == null
                || !new HashSet<>(Arrays.asList(archive.signatures))
                .equals(new HashSet<>(Arrays.asList(installed.signatures)))) {
            throw new IOException("APK:n versio tai allekirjoitus ei täsmää.");
        }
    }

    private static long versionCode(PackageInfo info) {
        // From API 28 the long code includes the major part; older releases have only the int
        // field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private void startUpdateInstall() {
        try {
            // From API 26, installing needs the per-app unknown-sources permission. Without it the
            // user is sent to settings and the install is not started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                dialog().setTitle(tr("Asennuslupa"))
                        .setMessage(tr("Salli sovellusten asennus SolleTia:stä ja palaa takaisin."))
                        .setPositiveButton(tr("Avaa asetukset"), (dialog, which) -> {
                            try {
                                startActivityForResult(new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + getPackageName())), ALLOW_UPDATE);
                            } catch (ActivityNotFoundException failure) {
                                toast("Avaa laitteen asennuslupa asetuksista.");
                            }
                        })
                        .setNegativeButton(tr("Peruuta"), null)
                        .show();
                return;
            }
            final Uri uri = UpdateFileProvider.uri(this);
            final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also carried as ClipData so the read grant reaches the installer with the
            // intent.
            intent.setClipData(ClipData.newRawUri("SolleTia", uri));
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException failure) {
            message("Päivitykset", "Androidin asennusikkunaa ei voitu avata.");
        }
    }

    private void groupVisibility(boolean hidden) {
        if (!requirePremium()) return;
        final List<String> visibleGroups = new ArrayList<>();
        // Hidden mode lists only hidden groups; visible mode lists every group.
        for (final String name : allGroups) if (!hidden || hiddenGroups.contains(name)) {
            visibleGroups.add(name);
        }
        final String title = hidden ? "Piilotetut kanavaryhmät" : "Näkyvät kanavaryhmät";
        if (visibleGroups.isEmpty()) {
            message(title, hidden ? "Piilotettuja kanavaryhmiä ei ole." : "Kanavaryhmiä ei ole.");
            return;
        }
        // The source key is captured now and compared on save, so settings are never written under
        // another source. It is empty when there is no source.
        final String namespace = source == null ? "" : source.key();
        final AlertDialog.Builder builder = dialog().setTitle(tr(title));
        final LinearLayout content = column();
        content.setPadding(dp(16), dp(4), dp(16), 0);
        final LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(actions);
        final ListView list = new ListView(builder.getContext());
        list.setId(View.generateViewId());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(builder.getContext(),
                android.R.layout.simple_list_item_multiple_choice, visibleGroups));
        // Height is clamped to 105–300 dp. With a density of 1 and a 600 px root: 600 − 215 = 385,
        // capped to 300. A 250 px root gives 35, raised to 105.
        final int listHeight = Math.min(dp(300), Math.max(dp(105), root.getHeight() - dp(215)));
        content.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, listHeight));
        final Button selectAll = button("Valitse kaikki",
                () -> setGroupChecks(list, visibleGroups.size(), true));
        final Button clearAll = button("Tyhjennä valinnat",
                () -> setGroupChecks(list, visibleGroups.size(), false));
        actions.addView(selectAll, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(clearAll, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        selectAll.setNextFocusRightId(clearAll.getId());
        clearAll.setNextFocusLeftId(selectAll.getId());
        selectAll.setNextFocusDownId(list.getId());
        clearAll.setNextFocusDownId(list.getId());
        list.setNextFocusUpId(selectAll.getId());
        // Only visible mode pre-checks rows: those not hidden. Hidden mode starts with nothing
        // checked.
        for (int i = 0; !hidden && i < visibleGroups.size(); i++) {
            if (!hiddenGroups.contains(visibleGroups.get(i))) list.setItemChecked(i, true);
        }
        builder.setView(content)
                .setPositiveButton(tr(hidden ? "Palauta valitut" : "Tallenna"), (dialog, which) -> {
                    // Ignore the result if the source changed while the dialog was open.
                    if (source == null || !namespace.equals(source.key())
                            || !requirePremium()) return;
                    // Checked rows become visible. Unchecked rows become hidden in visible mode
                    // and stay hidden in hidden mode.
                    for (int i = 0; i < visibleGroups.size(); i++) {
                        if (list.isItemChecked(i)) hiddenGroups.remove(visibleGroups.get(i));
                        else if (!hidden) hiddenGroups.add(visibleGroups.get(i));
                    }
                    // A copy is stored so later edits of hiddenGroups do not change the set handed
                    // to the editor.
                    settings.edit().putStringSet("hidden." + namespace,
                            new HashSet<>(hiddenGroups)).apply();
                    syncAccountSetting("hidden." + namespace, new JSONArray(hiddenGroups));
                    applyHiddenGroups();
                })
                .setNegativeButton(tr("Peruuta"), null)
                .create().show();
        selectAll.requestFocus();
    }

    private void applyHiddenGroups() {
        // Selections that point into a now-hidden group are dropped before the lists refresh.
        if (hiddenGroups.contains(group)) group = null;
        if (previousLive != null && hiddenGroups.contains(previousLive.group)) previousLive = null;
        if (lastLive != null && hiddenGroups.contains(lastLive.group)) lastLive = null;
        updateSidebar();
        filter(false);
        if (liveOverlay != null) liveOverlay.groupsChanged();
        // The live group and sequence are adjusted only while live playback is open.
        if (playback != null && playingVideo == null) {
            if (hiddenGroups.contains(liveGroup)) liveGroup = null;
            liveSequence = findChannels(liveGroup, liveStarred, "");
        }
    }

    private void setGroupChecks(ListView list, int count, boolean checked) {
        // Choices are cleared, then all rows are re-checked when selecting. The adapter refresh
        // redraws the check marks.
        list.clearChoices();
        if (checked) for (int i = 0; i < count; i++) list.setItemChecked(i, true);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    private void fontMenu() {
        dialog().setTitle(tr("Fonttikoko"))
                .setSingleChoiceItems(ts("Pieni", "Normaali", "Suuri"), fontSize, this::applyFontSize)
                .setNegativeButton(tr("Takaisin"), null).create().show();
    }

    private void applyFontSize(DialogInterface dialog, int level) { fontSize = level; settings.edit().putInt("font-size", fontSize).apply(); refreshAppearanceSettings((AlertDialog)dialog, this::fontMenu); }

    private void languageMenu() {
        String[] codes = {"en", "fi", "ru", "sv", "de"};
        // An unknown stored language gives -1, so no item starts checked.
        int current = Arrays.asList(codes).indexOf(language);
        dialog().setTitle(tr("Kieli")).setSingleChoiceItems(new String[]{"English", "Suomi", "Русский", "Svenska", "Deutsch"},
            current, (dialog, which) -> { language = codes[which]; settings.edit().putString("language", language).apply(); refreshAppearanceSettings((AlertDialog)dialog, this::languageMenu); })
            .setNegativeButton(tr("Takaisin"), null).create().show();
    }

    private void subscription() {
        if (!requirePremium()) return;
        if (source == null || !source.kind.equals("xtream")) { message("Xtream-tilaus", "Lisää ensin Xtream-lähde."); return; }
        String expiration = tr("Palvelu ei ilmoita päättymispäivää");
        long expiry = settings.getLong("expiry." + source.key(), 0);
        if (expiry > 0) {
            DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.forLanguageTag(language));
            long remaining = expiry - System.currentTimeMillis();
            // This rounds up to whole days. 1 ms left gives 1 day, exactly 86 400 000 ms gives 1,
            // and one ms more gives 2. Zero or negative counts as ended.
            int days = remaining <= 0 ? 0 : (int)((remaining - 1) / 86400000L + 1);
            expiration = tr("Päättymispäivä") + " · " + dates.format(new Date(expiry)) + "\n" + (days == 0 ? tr("Tilaus on päättynyt") : tr("Päiviä jäljellä") + " · " + days);
        }
        message("Xtream-tilaus", expiration);
    }

    private void about() {
        String version = "";
        // If the lookup fails, the version stays empty and the text starts with "SolleTia ".
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException ignored) {}
        LinearLayout form = form();
        TextView text = label("SolleTia " + version + "\n\n" + tr("SolleTia on soitin omille soittolistoillesi. SolleTia ei tarjoa, myy eikä jaa kanavia, soittolistoja tai sisältötilauksia."), 16, palette.fg);
        text.setPadding(0, dp(8), 0, dp(14)); form.addView(text);
        dialog().setTitle(tr("Tietoa sovelluksesta")).setView(form).setPositiveButton(tr("Sulje"), null).show();
    }

    /**
     * The query is stored trimmed and in lower case under Locale.ROOT, so filtering does not
     * depend on the device locale.
     */
    private void searchMenu() { LinearLayout form = form(); EditText field = field(form, "Kanavan nimi", search, InputType.TYPE_CLASS_TEXT); showForm(dialog().setTitle(tr("Hae kanavia")).setView(form).setPositiveButton(tr("Hae"), (dialog, which) -> { search = field.getText().toString().trim().toLowerCase(Locale.ROOT); if (homePage == 1) navigateHome(2); filter(true); }).setNeutralButton(tr("Tyhjennä"), (dialog, which) -> { search = ""; filter(true); }).setNegativeButton(tr("Peruuta"), null).create(), form, field); }

    /**
     * A detached view has no window token; without this check the keyboard call would have no
     * window to act on.
     */
    private void hideKeyboard(View source) { InputMethodManager input = getSystemService(InputMethodManager.class); if (input != null && source.getWindowToken() != null) input.hideSoftInputFromWindow(source.getWindowToken(), 0); }

    private void showForm(AlertDialog dialog, LinearLayout form, EditText field) {
        // The keyboard stays closed when the form opens and only appears when the user picks the
        // field.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Runnable hide = () -> hideKeyboard(form);
        dialog.setOnCancelListener(ignored -> hide.run());
        dialog.setOnDismissListener(ignored -> hide.run());
        dialog.show();
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            // Pressing Done acts like the positive button, so a form can be sent without leaving
            // the keyboard.
            hide.run(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); return true;
        });
        // Moving focus onto any dialog button closes the keyboard so it does not cover the
        // buttons.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button view = dialog.getButton(button);
            if (view != null) view.setOnFocusChangeListener((ignored, focused) -> { if (focused) hide.run(); });
        }
    }

    private void colorMenu(boolean background) {
        String[] names = background ? ts("Teeman oletus", "Musta", "Valkoinen", "Tummansininen", "Tummanvihreä", "Viininpunainen", "Hiilenharmaa") : ts("Teeman oletus", "Valkoinen", "Musta", "Vaaleansininen", "Minttu", "Meripihka", "Laventeli");
        int[] values = background ? BACKGROUND_COLORS : TEXT_COLORS;
        String key = background ? "background-color" : "text-color";
        int current = settings.getInt(key, 0), checked = 0;
        // A stored value missing from the table falls back to the first entry, the theme default.
        for (int index = 0; index < values.length; index++) if (current == values[index]) checked = index;
        dialog().setTitle(tr(background ? "Taustaväri" : "Tekstin väri")).setSingleChoiceItems(names, checked, (dialog, which) -> {
            // Premium is checked again at the moment of the click, because the dialog may have
            // been opened while premium was still active.
            if (!premium()) { dialog.dismiss(); return; }
            int nextBackground = background ? values[which] : settings.getInt("background-color", 0);
            int nextText = background ? settings.getInt("text-color", 0) : values[which];
            Palette next = new Palette(theme, nextBackground, nextText);
            SharedPreferences.Editor changes = settings.edit().putInt(key, values[which]);
            // If Palette changed the requested text colour, the stored text colour is dropped
            // rather than kept, and the user is told.
            if (nextText != 0 && next.fg != nextText) { changes.remove("text-color"); toast("Tekstin väri vaihdettiin luettavaksi."); }
            changes.apply(); refreshAppearanceSettings((AlertDialog)dialog, () -> colorMenu(background));
        }).setNegativeButton(tr("Takaisin"), null).create().show();
    }

    private void themeMenu() { if (!requirePremium()) return; dialog().setTitle(tr("Teema")).setSingleChoiceItems(ts("Valolasi", "Palikkamaailma", "Tumma", "Vaalea", "8-bittinen"), theme.ordinal(), (dialog, which) -> {
        if (!premium()) { dialog.dismiss(); return; }
        // A new theme clears custom background and text colours so they do not carry over onto a
        // palette they were not chosen for.
        theme = Theme.values()[which]; settings.edit().putString("theme", theme.name()).remove("light").remove("background-color").remove("text-color").apply(); refreshAppearanceSettings((AlertDialog)dialog, this::themeMenu);
    }).setNegativeButton(tr("Takaisin"), null).create().show(); }

    private void appearanceChanged() {
        if (playback != null) {
            // While playback is open only the palette is swapped. The home view is rebuilt once
            // playback closes.
            palette = premium() ? new Palette(theme, settings.getInt("background-color", 0), settings.getInt("text-color", 0)) : new Palette(Theme.DARK, 0, 0);
            rebuildAfterPlayback = true;
            return;
        }
        closeVideos(false); buildHome(); sources.requestFocus();
    }

    private void updateHeaderStatus() {
        if (headerStatus == null) return;
        // A new place bumps the generation, so a lookup still running for the old place is ignored
        // when it returns.
        long now = SystemClock.elapsedRealtime(); String place = settings.getString("weather-place", ""); if (!place.equals(weatherPlace)) { weatherGeneration++; weatherPlace = place; degrees = null; weatherNext = 0; }
        boolean configured = settings.getBoolean("weather-visible", true) && !place.isEmpty();
        // weatherNext is set before the fetch starts, so later calls within 20 minutes do not
        // start a second lookup. A failure retries after 5 minutes. Fetches run only while home is
        // on screen.
        if (configured && now >= weatherNext && home.isShown()) { int generation = ++weatherGeneration; weatherNext = now + 20 * 60_000; workers.execute(() -> { Integer result = null; try { result = LocalWeather.temperature(place); } catch (Exception ignored) {} Integer value = result; ui.post(() -> { if (generation != weatherGeneration || isDestroyed()) return; if (value == null) weatherNext = SystemClock.elapsedRealtime() + 5 * 60_000; else { degrees = value; weatherFetched = SystemClock.elapsedRealtime(); } updateHeaderStatus(); }); }); }
        // A temperature older than 60 minutes is left out, and only the place name is shown.
        String status = time(System.currentTimeMillis()); if (configured) status = (degrees == null || now - weatherFetched >= 60 * 60_000 ? place + " · " : place + " · " + degrees + " °C · ") + status;
        // Text is set only when it changes, to avoid a needless relayout on every refresh.
        if (!status.contentEquals(headerStatus.getText())) headerStatus.setText(status);
    }

    private void weatherSettings() { LinearLayout form = form(); EditText place = field(form, "Paikkakunta Suomessa", settings.getString("weather-place", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); place.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)}); CheckBox visible = new CheckBox(form.getContext()); visible.setText(tr("Näytä sää")); visible.setChecked(settings.getBoolean("weather-visible", true)); form.addView(visible); showForm(dialog().setTitle(tr("Sää ja kello")).setMessage(tr("Säätiedot: Ilmatieteen laitos, CC BY 4.0")).setView(form).setPositiveButton(tr("Tallenna"), (dialog, which) -> { settings.edit().putString("weather-place", place.getText().toString().trim()).putBoolean("weather-visible", visible.isChecked()).apply(); updateHeaderStatus(); }).setNegativeButton(tr("Peruuta"), null).create(), form, place); }

    private boolean isTestChannel(Catalog.Channel c) {
        // Channels bundled as app resources count as test channels and can never be locked.
        return c != null && c.url.startsWith("android.resource://");
    }

    private void openTestChannel() {
        closePlayback();
        showPlayback(new Catalog.Channel("demo", "SolleTia-testikanava", "Testi", "demo",
                "android.resource://" + getPackageName() + "/" + R.raw.test_channel));
    }

    // ── LAPSILUKKO ───────────────────────────

    private String lockSetKey() { return source == null ? "" : "parental-channels." + source.key(); }

    /**
     * With no source there is no lock set, so nothing is locked.
     */
    private boolean locked(Catalog.Channel channel) {
        String key = lockSetKey();
        return !key.isEmpty() && !isTestChannel(channel) && settings.getStringSet(key, Collections.emptySet()).contains(channel.id);
    }

    private void channelActions(Catalog.Channel channel) {
        boolean isLocked = locked(channel);
        AlertDialog channelDialog = premiumOptions(dialog().setTitle(tr(channel.name)), ts("Suosikki", "Ohjelmat", isLocked ? "Poista kanavan lukitus" : "Lukitse kanava", "Yhdistä ohjelmaoppaaseen"), 10, (ignored, which) -> {
            // The channel list may have been reloaded while the dialog was open. A stale channel
            // is then ignored.
            if (source == null || !catalog.channels.contains(channel)) return;
            if (which == 0) { selected = channel; toggleFavorite(); }
            else if (which == 1) showSchedule(channel);
            else if (which == 2) updateLock(channel, !isLocked);
            else if (which == 3) guideMappingSearch(channel);
        }).setNegativeButton(tr("Sulje"), null).show();
        premiumLists.add(channelDialog);
    }

    private void guideMappingSearch(Catalog.Channel channel) {
        if (!requirePremium() || source == null) return;
        if (guide.programmes.isEmpty()) { message("Yhdistä ohjelmaoppaaseen", "Lataa ensin XMLTV-ohjelmaopas."); return; }
        // The source key is captured now. Each later callback checks that the active source has
        // not changed before it saves anything.
        String expectedSource = source.key(); LinearLayout form = form();
        EditText search = field(form, "Ohjelmaoppaan kanavan nimi", channel.name, InputType.TYPE_CLASS_TEXT);
        String mapKey = guideMappingKey(expectedSource, channel);
        AlertDialog.Builder dialog = dialog().setTitle(tr("Yhdistä ohjelmaoppaaseen")).setView(form)
            .setPositiveButton(tr("Hae"), (ignored, which) -> guideMappingResults(expectedSource, channel, search.getText().toString().trim())).setNegativeButton(tr("Peruuta"), null);
        if (settings.contains(mapKey)) dialog.setNeutralButton(tr("Automaattinen"), (ignored, which) -> {
            if (source != null && expectedSource.equals(source.key()) && requirePremium()) {
                settings.edit().remove(mapKey).apply();
                refreshGuideMappingRows();
            }
        });
        showForm(dialog.create(), form, search);
    }

    private void guideMappingResults(String expectedSource, Catalog.Channel channel, String query) {
        if (source == null || !expectedSource.equals(source.key()) || !requirePremium()) return;
        Map<String, String> reverseNames = new HashMap<>();
        // This turns names into a guide-key to display-name map. When several names share one key,
        // putIfAbsent keeps the first one the iteration yields.
        for (Map.Entry<String, String> entry : guide.names.entrySet()) reverseNames.putIfAbsent(entry.getValue(), entry.getKey());
        List<String> matches = new ArrayList<>();
        String needle = ChannelCleanup.identify(query).base;
        for (String candidate : guide.programmes.keySet()) {
            String displayName = reverseNames.getOrDefault(candidate, candidate);
            // An empty query matches every guide channel.
            if (needle.isEmpty() || displayName.toLowerCase(Locale.ROOT).contains(needle)
                    || candidate.toLowerCase(Locale.ROOT).contains(needle)) matches.add(candidate);
        }
        if (matches.isEmpty()) {
            dialog().setTitle(tr("Yhdistä ohjelmaoppaaseen"))
                .setMessage(tr("Ohjelmaoppaasta ei löytynyt kanavia tällä haulla."))
                .setPositiveButton(tr("Hae uudelleen"), (ignored, which) -> guideMappingSearch(channel))
                .setNegativeButton(tr("Sulje"), null).show();
            return;
        }
        matches.sort(Comparator.comparing(value -> reverseNames.getOrDefault(value, value)));
        // At most 100 matches are listed. Because names is a prefix of the sorted matches, which
        // indexes matches directly.
        int shown = Math.min(100, matches.size());
        String[] names = new String[shown];
        for (int index = 0; index < shown; index++) {
            String value = matches.get(index);
            names[index] = reverseNames.containsKey(value) ? reverseNames.get(value) + " · " + value : value;
        }
        dialog().setTitle(channel.name).setItems(names, (ignored, which) -> {
            if (source == null || !expectedSource.equals(source.key()) || !requirePremium()) return;
            settings.edit().putString(guideMappingKey(expectedSource, channel), matches.get(which)).apply();
            refreshGuideMappingRows(); toast("Ohjelmaoppaan kanava tallennettu.");
        }).setNeutralButton(tr("Hae uudelleen"), (ignored, which) -> guideMappingSearch(channel))
            .setNegativeButton(tr("Sulje"), null).show();
    }

    private String guideMappingKey(String sourceKey, Catalog.Channel channel) {
        return "guide.match." + sourceKey + "." + channel.id;
    }

    /**
     * A saved manual mapping wins. If its guide key is no longer in the guide, automatic matching
     * is used instead.
     */
    private List<Catalog.Programme> mappedGuide(Catalog.Guide values, String sourceKey, Catalog.Channel channel) {
        if (sourceKey != null) {
            String mapped = settings.getString(guideMappingKey(sourceKey, channel), "");
            if (!mapped.isEmpty()) {
                List<Catalog.Programme> schedule = values.programmes.get(mapped);
                if (schedule != null) return schedule;
            }
        }
        return values.forChannel(channel);
    }

    private void refreshGuideMappingRows() {
        refreshGuideRows(list, visible);
        if (liveOverlay != null) refreshGuideRows(liveOverlay.channels, liveOverlay.matches);
        updatePreviewProgramme(); queueShortGuide();
    }

    private void updateLock(Catalog.Channel channel, boolean shouldLock) {
        String key = lockSetKey();
        if (key.isEmpty() || isTestChannel(channel)) return;
        Runnable change = () -> {
            // The source may have changed while the PIN dialog was open. The change then applies
            // to no set rather than the wrong one.
            if (!key.equals(lockSetKey())) return;
            // The set is copied because the one returned by getStringSet must not be modified in
            // place.
            Set<String> ids = new HashSet<>(settings.getStringSet(key, Collections.emptySet()));
            if (shouldLock) ids.add(channel.id); else ids.remove(channel.id);
            settings.edit().putStringSet(key, ids).apply();
            rows.notifyDataSetChanged();
            if (liveOverlay != null) liveOverlay.adapter.notifyDataSetChanged();
            toast(shouldLock ? "Kanava lukittu." : "Kanavan lukitus poistettiin.");
        };
        // Locking or unlocking the first channel requires a PIN to be set first.
        if (settings.getString("parental-pin", "").isEmpty()) setParentalPin(change);
        else askParentalPin(change);
    }

    private void authorizeChannel(Runnable action) {
        String listKey = lockSetKey(); View current = playback;
        // The action runs only if the source and the playback view are still the ones present when
        // the PIN was requested.
        askParentalPin(() -> { if (listKey.equals(lockSetKey()) && playback == current && !isDestroyed()) action.run(); });
    }

    private void parentalSettings() {
        Runnable manage = () -> setParentalPin(() -> toast("PIN-koodi tallennettu."));
        if (settings.getString("parental-pin", "").isEmpty()) manage.run();
        else askParentalPin(manage);
    }

    private EditText pinField(LinearLayout form, String hint) {
        EditText field = field(form, hint, "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        return field;
    }

    private void setParentalPin(Runnable done) {
        LinearLayout form = form();
        EditText first = pinField(form, "Uusi PIN-koodi");
        EditText second = pinField(form, "Vahvista PIN-koodi");
        AlertDialog dialog = dialog().setTitle(tr("Lapsilukko")).setView(form).setPositiveButton(tr("Tallenna"), null).setNegativeButton(tr("Peruuta"), null).create();
        // The confirmation field gets the Done handling, so Done on the second field tries to
        // save.
        showForm(dialog, form, second);
        // The listener is replaced after show(). A failed check then keeps the dialog open,
        // whereas the default button handler would close it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pin = first.getText().toString();
            if (!ChannelPin.valid(pin)) { first.setError(tr("Käytä 4–8 numeroa.")); return; }
            if (!pin.contentEquals(second.getText())) { second.setError(tr("PIN-koodit eivät täsmää.")); return; }
            // If storing fails, the dialog stays open and done is not run.
            try { settings.edit().putString("parental-pin", ChannelPin.create(pin)).apply(); dialog.dismiss(); done.run(); }
            catch (GeneralSecurityException ignored) { toast("PIN-koodia ei voitu tallentaa."); }
        });
    }

    private static final class ProgrammeMatch {
        final Catalog.Channel channel;
        final Catalog.Programme programme;

        ProgrammeMatch(Catalog.Channel channel, Catalog.Programme programme) {
            this.channel = channel;
            this.programme = programme;
        }
    }

    /**
     * The lockout deadline is stored in settings, so it also holds if the activity is recreated
     * during the 30-second wait.
     */
    private void askParentalPin(Runnable onUnlocked) {
        long waitUntil = settings.getLong("parental-wait", 0L);
        if (waitUntil > System.currentTimeMillis()) {
            toast("Liian monta yritystä. Kokeile 30 sekunnin kuluttua.");
            return;
        }
        LinearLayout form = form();
        EditText pin = pinField(form, "PIN-koodi");
        AlertDialog dialog = dialog().setTitle(tr("Lapsilukko"))
                .setView(form)
                .setPositiveButton(tr("Avaa"), null)
                .setNegativeButton(tr("Peruuta"), null)
                .create();
        showForm(dialog, form, pin);
        // Replacing the button's click listener means a wrong PIN keeps the dialog open; it closes
        // only through the dismiss() calls below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(unused -> {
            String saved = settings.getString("parental-pin", "");
            if (!ChannelPin.matches(pin.getText().toString(), saved)) {
                int attempts = settings.getInt("parental-attempts", 0) + 1;
                // The fifth wrong PIN starts the wait and clears the counter, so a new round of
                // five attempts begins once the wait ends.
                if (attempts >= 5) {
                    settings.edit().remove("parental-attempts")
                            .putLong("parental-wait",
                                    System.currentTimeMillis() + 30_000L)
                            .apply();
                    dialog.dismiss();
                    toast("Liian monta yritystä. Kokeile 30 sekunnin kuluttua.");
                } else {
                    settings.edit().putInt("parental-attempts", attempts).apply();
                    pin.setText("");
                    pin.setError(tr("Väärä PIN-koodi."));
                }
                return;
            }
            // A correct PIN clears both the counter and any leftover deadline before the unlocked
            // action runs.
            settings.edit().remove("parental-attempts")
                    .remove("parental-wait")
                    .apply();
            dialog.dismiss();
            onUnlocked.run();
        });
    }

    private void programmeSearch() {
        if (!requirePremium()) return;
        LinearLayout form = form();
        EditText title = field(form, "Ohjelman nimi", "", InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = dialog().setTitle(tr("Hae ohjelman nimellä"))
                .setView(form)
                .setPositiveButton(tr("Hae"), null)
                .setNegativeButton(tr("Peruuta"), null)
                .create();
        showForm(dialog, form, title);
        premiumContent.add(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(unused -> {
            // Premium is checked again on click because the dialog can stay open after premium
            // access changes.
            if (!requirePremium()) return;
            // The query is lower-cased with the root locale, like each title, so matching does not
            // depend on the device language.
            String query = title.getText().toString().trim().toLowerCase(Locale.ROOT);
            if (query.isEmpty()) return;
            dialog.dismiss();
            findProgrammes(query);
        });
    }

    private void findProgrammes(String query) {
        // The UI-thread snapshot makes the worker immune to catalogue/settings changes.
        Catalog.Guide guide = this.guide;
        Catalog.Playlist catalog = this.catalog;
        Catalog.Source source = this.source;
        String guideSourceKey = source == null ? null : source.key();
        Set<String> hiddenGroups = new HashSet<>(this.hiddenGroups);
        long shift = guideShiftMillis;
        // Guide times are on the guide's own clock. With a one-hour shift (3_600_000), "now" is
        // compared one hour earlier, and the shift is added back when times are shown.
        long shiftedNow = System.currentTimeMillis() - shift;
        workers.execute(() -> {
            Comparator<ProgrammeMatch> distance =
                    Comparator.comparingLong(m -> Math.abs(m.programme.start - shiftedNow));
            // Keep only the nearest matches while scanning the whole catalogue.
            PriorityQueue<ProgrammeMatch> nearest = new PriorityQueue<>(
                    60, distance.reversed());
            for (Catalog.Channel channel : catalog.channels) {
                if (hiddenGroups.contains(channel.group)) continue;
                for (Catalog.Programme programme :
                        mappedGuide(guide, guideSourceKey, channel)) {
                    // Skip programmes that ended more than a week ago.
                    if (programme.stop < shiftedNow - 604_800_000L
                            || !programme.title.toLowerCase(Locale.ROOT).contains(query)) {
                        continue;
                    }
                    if (nearest.size() >= 60) {
                        long candidate = Math.abs(programme.start - shiftedNow);
                        long farthest = Math.abs(nearest.peek().programme.start - shiftedNow);
                        // A candidate no nearer than the farthest kept match is dropped, so on
                        // equal distance the earlier match wins.
                        if (candidate >= farthest) continue;
                        nearest.poll();
                    }
                    nearest.add(new ProgrammeMatch(channel, programme));
                }
            }
            List<ProgrammeMatch> matches = new ArrayList<>(nearest);
            // The queue holds no useful order when iterated, so the list is sorted nearest first.
            matches.sort(distance);
            ui.post(() -> {
                // Results are dropped if the activity is gone, the catalogue was replaced during
                // the scan, or premium access ended.
                if (isDestroyed() || catalog != this.catalog || !premium()) return;
                if (matches.isEmpty()) {
                    message("Hae ohjelman nimellä", "Ohjelmia ei löytynyt.");
                    return;
                }
                String[] labels = new String[matches.size()];
                DateFormat dateTime =
                        new SimpleDateFormat("EEE d.M. HH:mm",
                                Locale.forLanguageTag(this.language));
                for (int i = 0; i < labels.length; i++) {
                    ProgrammeMatch match = matches.get(i);
                    labels[i] = dateTime.format(new Date(match.programme.start + shift))
                            + " · " + match.channel.name + "\n"
                            + match.programme.title;
                }
                dialog().setTitle(tr("Hae ohjelman nimellä"))
                        .setItems(labels, (selected, which) -> {
                            ProgrammeMatch match = matches.get(which);
                            // The catalogue and premium are checked again at the moment of choice
                            // because the list can stay open.
                            if (catalog != this.catalog || !requirePremium()) return;
                            long nowAfterSelect =
                                    System.currentTimeMillis() - shift;
                            boolean current = match.programme.start <= nowAfterSelect
                                    && match.programme.stop > nowAfterSelect;
                            if (!current) {
                                // Programmes not airing now only show their details.
                                message(match.programme.title, match.channel.name + "\n"
                                        + dateTime.format(new Date(match.programme.start + shift))
                                        + "–" + time(match.programme.stop + shift));
                                return;
                            }
                            // Choosing a live programme does nothing while a video is playing.
                            if (playback == null) showPlayback(match.channel);
                            else if (playingVideo == null) tuneLive(match.channel);
                        })
                        .setNegativeButton(tr("Sulje"), null)
                        .show();
            });
        });
    }

    private void sourceMenu() {
        List<String> options = new ArrayList<>();
        options.add(tr("Xtream-tunnukset"));
        options.add(tr("M3U-linkki"));
        options.add(tr("Tuo M3U-tiedosto"));
        options.add(tr("Tuo kotiverkosta"));
        if (source != null) options.add(tr("Päivitä kanavat"));
        // The indexes below follow the order options are added; index 4 exists only when a source
        // is set.
        AlertDialog dialog = premiumOptions(dialog().setTitle(tr("Kanavalähde")),
                options.toArray(new String[0]), 1, (d, which) -> {
            if (which == 0) sourceForm(true, null);
            else if (which == 1) sourceForm(false, null);
            else if (which == 2) pickFile();
            else if (which == 3) networkPlaylistForm();
            else if (which == 4 && source != null) loadSource(source);
        }).setNegativeButton(tr("Sulje"), null).show();
        premiumLists.add(dialog);
    }

    private LinearLayout form() {
        LinearLayout form = new LinearLayout(dialog().getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(22), dp(5), dp(22), dp(3));
        return form;
    }

    private EditText field(LinearLayout form, String hint, String value, int inputType) {
        EditText field = new EditText(form.getContext());
        field.setId(View.generateViewId());
        field.setHint(tr(hint));
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setText(value);
        // Only fields whose context is this activity get the scaled size; fields built on a dialog
        // context use a fixed 16.
        field.setTextSize(form.getContext() == this ? scale(16) : 16f);
        field.setTypeface(BODY_FONT);
        field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Hide the keyboard once focus has left every text field.
        field.setOnFocusChangeListener((view, gained) -> {
            if (!gained) {
                // The check is posted so it runs after focus has moved on, when findFocus() shows
                // the new owner.
                view.post(() -> {
                    if (!(view.getRootView().findFocus() instanceof EditText)) {
                        hideKeyboard(view);
                    }
                });
            }
        });
        form.addView(field, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    private void sourceForm(boolean xtream, Catalog.Source existing) {
        // Only Xtream sources need premium; M3U links stay available without it.
        if (xtream && !requirePremium()) return;
        LinearLayout form = form();
        EditText displayName = field(form, "Soittolistan nimi",
                existing == null ? "" : profileName(existing), InputType.TYPE_CLASS_TEXT);
        EditText address = field(form, xtream ? "Palvelinosoite (https://…)"
                : "M3U-linkki (https://…)", existing == null ? "" : existing.address,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = xtream ? field(form, "Käyttäjätunnus",
                existing == null ? "" : existing.user,
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : null;
        EditText password = xtream ? field(form, "Salasana",
                existing == null ? "" : existing.password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : null;
        CheckBox ts = new CheckBox(form.getContext());
        ts.setText(tr("Suosi MPEG-TS-toistoa (oletus HLS)"));
        ts.setChecked(existing != null && existing.extension.equals("ts"));
        if (xtream) form.addView(ts);

        AlertDialog dialog = dialog().setTitle(tr(xtream ? "Xtream-tunnukset"
                        : "M3U-soittolista"))
                .setView(scrollable(form))
                .setPositiveButton(tr("Lataa kanavat"), null)
                .setNegativeButton(tr("Peruuta"), null).create();
        showForm(dialog, form, xtream ? password : address);
        if (xtream) premiumContent.add(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(unused -> {
            if (xtream && !requirePremium()) return;
            try {
                String profile = displayName.getText().toString().trim();
                if (profile.isEmpty()) {
                    displayName.setError(tr("Anna soittolistalle nimi."));
                    return;
                }
                String checkedAddress = address.getText().toString().trim();
                // Both validators throw IOException on a bad address, and its message is shown as
                // a toast.
                checkedAddress = xtream ? Catalog.serverAddress(checkedAddress)
                        : Catalog.checkedUrl(checkedAddress);
                String username = xtream ? user.getText().toString().trim() : "";
                // The password is used exactly as typed, spaces included; the other fields are
                // trimmed.
                String pass = xtream ? password.getText().toString() : "";
                if (xtream && (username.isEmpty() || pass.isEmpty())) {
                    toast("Täytä käyttäjätunnus ja salasana.");
                    return;
                }
                hideKeyboard(form);
                dialog.dismiss();
                loadSource(new Catalog.Source(xtream ? "xtream" : "m3u",
                        checkedAddress, username, pass,
                        ts.isChecked() ? "ts" : "m3u8", profile,
                        existing == null ? newProfileId() : existing.key()));
            } catch (IOException rejected) {
                toast(rejected.getMessage());
            }
        });
    }

    private void networkPlaylistForm() {
        LinearLayout form = form();
        EditText address = field(form, "Verkkojaon osoite (PC/Jaettu)",
                settings.getString("smb-address", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = field(form, "Käyttäjätunnus", "", InputType.TYPE_CLASS_TEXT);
        EditText password = field(form, "Salasana", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = dialog().setTitle(tr("Tuo kotiverkosta")).setView(form)
                .setPositiveButton(tr("Avaa"), null)
                .setNegativeButton(tr("Peruuta"), null).create();
        showForm(dialog, form, address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(unused -> {
            try {
                String checked = address.getText().toString().trim();
                // The constructor can reject the address with an IOException, shown on the address
                // field.
                NetworkPlaylists playlists = new NetworkPlaylists(checked,
                        user.getText().toString().trim(), password.getText().toString());
                // Only the address is remembered to prefill the form next time.
                settings.edit().putString("smb-address", checked).apply();
                hideKeyboard(form);
                dialog.dismiss();
                browseNetwork(playlists, "");
            } catch (IOException rejected) {
                address.setError(tr(rejected.getMessage()));
            }
        });
    }

    private void browseNetwork(NetworkPlaylists playlists, String path) {
        AlertDialog progress = dialog()
                .setMessage(tr("Avataan verkkokansiota…"))
                .create();
        progress.show();
        workers.execute(() -> {
            try {
                List<NetworkPlaylists.Entry> entries = playlists.list(path);
                ui.post(() -> {
                    // If the user closed the progress dialog, the listing is discarded.
                    if (isDestroyed() || !progress.isShowing()) return;
                    progress.dismiss();
                    String[] labels = new String[entries.size()];
                    for (int i = 0; i < labels.length; i++) {
                        NetworkPlaylists.Entry entry = entries.get(i);
                        labels[i] = (entry.directory ? "▸  " : "") + entry.name;
                    }
                    AlertDialog.Builder chooser = dialog()
                            .setTitle(tr("Tuo kotiverkosta"))
                            .setNegativeButton(tr("Sulje"), null);
                    if (!path.isEmpty()) {
                        // Paths end with '/', so the search starts before the trailing slash.
                        // "a/b/" gives parent "a/"; "a/" gives "" (the share root).
                        int elementEnd = path.lastIndexOf('/', path.length() - 2);
                        String parent = path.substring(0, elementEnd + 1);
                        chooser.setNeutralButton(tr("Takaisin"), (opened, which) ->
                                browseNetwork(playlists, parent));
                    }
                    if (entries.isEmpty()) {
                        chooser.setMessage(tr("Kansiossa ei ole M3U-tiedostoja."));
                    } else {
                        chooser.setItems(labels, (opened, which) -> {
                            NetworkPlaylists.Entry entry = entries.get(which);
                            if (!entry.directory) {
                                // The .m3u or .m3u8 suffix is removed case-insensitively to
                                // suggest a profile name.
                                nameProfile(entry.name.replaceFirst(
                                                "(?i)\\.m3u8?$", ""),
                                        selected -> importNetworkPlaylist(
                                                playlists, path, entry.name, selected));
                                return;
                            }
                            try {
                                browseNetwork(playlists,
                                        playlists.child(path, entry.name));
                            } catch (IOException rejected) {
                                toast(rejected.getMessage());
                            }
                        });
                    }
                    chooser.show();
                });
            } catch (Exception | LinkageError failure) {
                ui.post(() -> {
                    if (isDestroyed() || !progress.isShowing()) return;
                    progress.dismiss();
                    message("Tuo kotiverkosta",
                            "Verkkojakoa ei voitu avata. Tarkista osoite, tunnukset ja kansio-oikeudet.");
                });
            }
        });
    }

    private void importNetworkPlaylist(NetworkPlaylists playlists, String directory,
                                       String entry, String profile) {
        // The stored file name and the profile key are separate random IDs.
        String stored = "playlist-" + newProfileId() + ".m3u";
        File destination = new File(getFilesDir(), stored);
        workers.execute(() -> {
            try {
                playlists.copy(directory, entry, destination);
                ui.post(() -> {
                    if (isDestroyed()) {
                        // The copy finished after the activity was destroyed, so the file is
                        // removed because nothing will load it.
                        destination.delete();
                        return;
                    }
                    loadSource(new Catalog.Source("file", stored, "", "", "",
                            profile, newProfileId()));
                });
            } catch (Exception | LinkageError failure) {
                // A partial copy is deleted before the failure is reported.
                destination.delete();
                ui.post(() -> {
                    if (isDestroyed()) return;
                    message("Tuo kotiverkosta", "Soittolistaa ei voitu tuoda.");
                });
            }
        });
    }

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // PICK_M3U is the request code onActivityResult treats as a picked playlist.
            startActivityForResult(intent, PICK_M3U);
        } catch (ActivityNotFoundException unsupported) {
            try {
                // Devices without a document picker fall back to ACTION_GET_CONTENT with the same
                // request code.
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, PICK_M3U);
            } catch (ActivityNotFoundException alsoUnsupported) {
                message("Tiedostovalitsin puuttuu", "Tällä laitteella voit lisätä soittolistan M3U-linkkinä.");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ALLOW_UPDATE returns from the install-permission screen; the install resumes only if
        // permission is now granted and the update file is still there.
        if (requestCode == ALLOW_UPDATE) {
            // Resume the update install once package installs are allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && getPackageManager().canRequestPackageInstalls()
                    && UpdateFileProvider.file(this).isFile())
                startUpdateInstall();
            return;
        }
        if (requestCode != PICK_M3U || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Each import gets a new random file name, so earlier imports are never overwritten.
        String copiedName = "playlist-" + UUID.randomUUID() + ".m3u";
        try {
            getContentResolver().takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) { /* Persistent access is optional. */ }
        String suggested = "";
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String candidate = cursor.getString(0);
                // Example: "Kanavat.M3U8" becomes "Kanavat"; a missing display name leaves the
                // suggestion empty.
                suggested = candidate == null ? "" : candidate.replaceFirst(
                        "(?i)\\.m3u8?$", "");
            }
        } catch (RuntimeException ignored) { /* The suggested name stays empty. */ }
        // The picked URI travels with the source so the content can be copied into copiedName when
        // it loads.
        nameProfile(suggested, profile -> loadSource(new Catalog.Source("file",
                copiedName, "", "", "", profile, newProfileId()), uri));
    }

    private static String newProfileId() {
        return UUID.randomUUID().toString();
    }

    private void loadSource(Catalog.Source pending) {
        loadSource(pending, null);
    }

    /**
     * A null URI means there is no picked document to copy in.
     */
    private void loadSource(Catalog.Source pending, Uri replaceableImport) {
        loadSource(pending, replaceableImport, null);
    }

    private void loadSource(Catalog.Source pendingSource, Uri uri, Runnable after) {
        if (!canUseSource(pendingSource)) {
            premiumOffer();
            return;
        }
        // Each call takes a new request number that the posted callbacks compare against.
        int request = ++sourceRequest;
        this.pendingSource = pendingSource;
        loading = true;
        catalogStatus = "Ladataan kanavia\u2026";
        updateSummary();
        workers.execute(() -> {
            // A newly picked file is copied into app storage under the source address.
            File file = uri == null ? null : new File(getFilesDir(), pendingSource.address);
            try {
                Catalog.Playlist playlist;
                switch (pendingSource.kind) {
                    case "xtream":
                        playlist = Catalog.xtream(pendingSource);
                        break;
                    case "m3u":
                        playlist = Catalog.m3u(Catalog.open(pendingSource.address), pendingSource.address);
                        break;
                    case "file":
                        if (file != null) {
                            copyPlaylist(uri, file);
                        }
                        playlist = Catalog.m3u(new FileInputStream(new File(getFilesDir(), pendingSource.address)),
                                "");
                        break;
                    default:
                        playlist = new Catalog.Playlist();
                        playlist.channels.add(new Catalog.Channel("demo", "SolleTia-testikanava", "Testi", "demo",
                                "android.resource://" + getPackageName() + "/" + R.raw.test_channel));
                        break;
                }
                // An xtream source is accepted even with no channels. Every other kind must yield
                // at least one.
                if (playlist.channels.isEmpty() && !pendingSource.kind.equals("xtream")) {
                    throw new IOException("Kanaval\u00e4hteest\u00e4 ei l\u00f6ytynyt toistettavia kanavia.");
                }
                String encoded = pendingSource.encode().toString();
                Catalog.Playlist loaded = playlist;
                ui.post(() -> {
                    // Only the newest load may apply its result. A reply from an older request, or
                    // one that arrives after the activity is destroyed, falls through and deletes
                    // the copied file.
                    if (request == sourceRequest && !isDestroyed()) {
                        // Premium is checked again on arrival because it may have lapsed while the
                        // playlist was loading.
                        if (!canUseSource(pendingSource)) {
                            handlePremiumExpiry();
                            return;
                        }
                        this.pendingSource = null;
                        Catalog.Source previous = this.source;
                        // A reload of the same source key keeps the browsing state that is reset
                        // below.
                        boolean sameSource = previous != null && previous.key().equals(pendingSource.key());
                        closePlayback();
                        closeVideos(false);
                        videoCache.evictAll();
                        groupCache.clear();
                        this.source = pendingSource;
                        // put returns the previous profile under this key. For a cloud source, the
                        // sync below is skipped only when the map already held this exact object.
                        Catalog.Source replaced = profiles.put(pendingSource.key(), this.source);
                        boolean cloud = cloudPlaylists.contains(this.source.key());
                        SharedPreferences.Editor editor = settings.edit()
                                .putLong("expiry." + this.source.key(), loaded.expiryAt);
                        if (cloud) {
                            editor.putString("cloud-source", this.source.key());
                        } else {
                            editor.putString("source", encoded).putString("active-profile", this.source.key())
                                    .remove("cloud-source");
                        }
                        saveProfiles(editor);
                        editor.apply();
                        if (!cloud || replaced != this.source) {
                            syncPlaylist(this.source, false);
                        }
                        // Favourites and their order are stored per viewer. Hidden groups are
                        // stored per source only.
                        favorites = new HashSet<>(settings.getStringSet(viewerKey("stars." + this.source.key()),
                                new HashSet<>()));
                        this.catalog = loaded;
                        hiddenGroups.clear();
                        hiddenGroups.addAll(settings.getStringSet("hidden." + this.source.key(), new HashSet<>()));
                        favoriteOrder.clear();
                        try {
                            JSONArray order = new JSONArray(settings.getString(viewerKey("star.order."
                                    + this.source.key()), "[]"));
                            for (int index = 0; index < order.length(); index++) {
                                favoriteOrder.add(order.getString(index));
                            }
                        } catch (JSONException ignored) {
                            // A damaged order keeps the entries read so far.
                        }
                        rebuildGroups();
                        if (!sameSource) {
                            savedChannelScroll = -1;
                            savedGroupScroll = -1;
                            savedChannelSelection = -1;
                            savedGroupSelection = -1;
                            selectedByGroup.clear();
                            favoritesOnly = false;
                            group = null;
                            search = "";
                            previousLive = null;
                            lastLive = null;
                        } else if (!sidebarGroups.contains(group)) {
                            group = null;
                        }
                        if (!sameSource) {
                            groupList.setSelection(homeGroupPosition());
                        }
                        groupRows.notifyDataSetChanged();
                        if (sameSource) {
                            // Earlier channel objects are resolved again against the new catalog.
                            previousLive = matchingChannel(previousLive);
                            lastLive = matchingChannel(lastLive);
                        }
                        selected = null;
                        loading = false;
                        catalogStatus = "";
                        filter(false);
                        refreshGuide();
                        openStartupScreen();
                        if (after != null) {
                            after.run();
                        }
                        return;
                    }
                    // Only a freshly copied file is removed. A reload without a uri never deletes
                    // the stored copy.
                    if (file != null) {
                        file.delete();
                    }
                });
            } catch (Exception e) {
                // A failed load removes the partial copy, so the next reload does not read it.
                if (file != null) {
                    file.delete();
                }
                ui.post(() -> {
                    if (request == sourceRequest && !isDestroyed()) {
                        if (!canUseSource(pendingSource)) {
                            handlePremiumExpiry();
                            return;
                        }
                        this.pendingSource = null;
                        loading = false;
                        catalogStatus = "Kanavien lataus ep\u00e4onnistui";
                        updateSummary();
                        message("Kanaval\u00e4hteen virhe", errorText(e, "Tarkista osoite, tunnukset ja verkkoyhteys."));
                    }
                });
            }
        });
    }

    /** Shows known, user-readable failures as they are and everything else as the fallback text. */
    private static String errorText(Exception e, String fallback) {
        String message = e.getMessage();
        // Only messages with these prefixes are shown as they are. Any other text, or a null
        // message, gives the fallback.
        if (message != null && (message.startsWith("Palvelin palautti virheen HTTP ")
                || message.startsWith("Xtream-kirjautuminen ep\u00e4onnistui")
                || message.startsWith("Kanaval\u00e4hteest\u00e4 ei l\u00f6ytynyt")
                || message.startsWith("Ladattava tiedosto on liian suuri"))) {
            return message;
        }
        return fallback;
    }

    private void copyPlaylist(Uri uri, File file) throws IOException {
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            // openInputStream may return null, and that case is reported as an IOException.
            if (stream == null) {
                throw new IOException("Tiedostoa ei saatu avattua.");
            }
            // The copy is capped at the catalogue's playlist limit (32 MiB).
            try (InputStream limited = Catalog.limited(stream, Catalog.PLAYLIST_LIMIT);
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = limited.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    /**
     * The custom XMLTV URL and the time shift are stored per source, with one shared key when no
     * source is set.
     */
    private String guideKey() {
        return source == null ? "guide.unassigned" : "guide." + source.key();
    }

    private void guideMenu() {
        if (!requirePremium()) {
            return;
        }
        AlertDialog dialog = dialog().setTitle(tr("Ohjelmaopas"))
                .setItems(ts("Oma XMLTV-linkki", "K\u00e4yt\u00e4 kanaval\u00e4hteen EPG:t\u00e4",
                        "P\u00e4ivit\u00e4 ohjelmatiedot", "Hae ohjelman nimell\u00e4", "EPG:n aikakorjaus"), null)
                .setNegativeButton(tr("Takaisin"), null).show();
        dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
            if (!requirePremium()) {
                return;
            }
            if (position == 0) {
                guideForm();
            }
            if (position == 1) {
                // Removing the custom URL makes refreshGuide fall back to the playlist's own guide
                // URL.
                settings.edit().remove(guideKey()).apply();
                refreshGuide();
            }
            if (position == 2) {
                refreshGuide();
            }
            if (position == 3) {
                programmeSearch();
            }
            if (position == 4) {
                // Only this entry closes the menu. The others leave it open.
                dialog.dismiss();
                guideShiftMenu();
            }
        });
    }

    private void guideShiftMenu() {
        if (!requirePremium()) {
            return;
        }
        String key = guideKey() + ".shiftMinutes";
        // Choices from -360 to +360 minutes in half-hour steps.
        String[] choices = new String[25];
        int current = settings.getInt(key, 0);
        for (int index = 0; index < 25; index++) {
            int minutes = (index - 12) * 30;
            choices[index] = minutes == 0 ? "0 min" : String.format(Locale.ROOT, "%+d min", minutes);
        }
        // The checked row comes from the stored minutes. For example, -90 gives -3 + 12 = 9.
        dialog().setTitle(tr("EPG:n aikakorjaus")).setSingleChoiceItems(choices, current / 30 + 12, (dialog, which) -> {
            if (!requirePremium()) {
                return;
            }
            int minutes = (which - 12) * 30;
            settings.edit().putInt(key, minutes).apply();
            // For example, 90 minutes becomes 5,400,000 ms.
            guideShiftMillis = minutes * 60000L;
            rows.notifyDataSetChanged();
            LiveOverlay overlay = this.liveOverlay;
            if (overlay != null) {
                overlay.adapter.notifyDataSetChanged();
            }
            updatePreviewProgramme();
            dialog.dismiss();
        }).setNegativeButton(tr("Sulje"), null).show();
    }

    private void guideForm() {
        if (!requirePremium()) {
            return;
        }
        LinearLayout layout = form();
        EditText text = field(layout, "XMLTV-linkki (https://\u2026)", settings.getString(guideKey(), ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        AlertDialog dialog = dialog().setTitle(tr("Oma ohjelmaopas")).setView(layout)
                .setPositiveButton(tr("Tallenna ja p\u00e4ivit\u00e4"), null).setNegativeButton(tr("Peruuta"), null)
                .create();
        showForm(dialog, layout, text);
        premiumContent.add(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Premium is checked again at save time because it can lapse while the form is open.
            if (!premium()) {
                dialog.dismiss();
                premiumOffer();
                return;
            }
            try {
                // An invalid URL shows its message as a toast and keeps the form open.
                String url = Catalog.checkedUrl(text.getText().toString());
                settings.edit().putString(guideKey(), url).apply();
                hideKeyboard(layout);
                dialog.dismiss();
                refreshGuide();
            } catch (IOException e) {
                toast(e.getMessage());
            }
        });
    }

    private List<Catalog.Programme> programmeEntries(Catalog.Channel channel, long now) {
        Catalog.Guide guide = this.guide;
        Catalog.Source source = this.source;
        List<Catalog.Programme> entries = mappedGuide(guide, source == null ? null : source.key(), channel);
        // The mapped guide wins while it still has upcoming entries. Otherwise a cached short
        // guide with upcoming entries is used. Failing both, the mapped list is returned as it is.
        if (hasUpcoming(entries, now)) {
            return entries;
        }
        CachedShortGuide cached = shortGuides.get(channel.id);
        return cached != null && hasUpcoming(cached.entries, now) ? cached.entries : entries;
    }

    private boolean hasUpcoming(List<Catalog.Programme> entries, long now) {
        // Only the last entry is checked, so entries must end in time order.
        return !entries.isEmpty() && entries.get(entries.size() - 1).stop > now;
    }

    private void queueShortGuide() {
        // Removing any pending check first means at most one is queued. The 180 ms delay merges
        // rapid calls.
        ui.removeCallbacks(shortGuideCheck);
        if (homePage == 2) {
            Catalog.Source source = this.source;
            if (source != null && "xtream".equals(source.kind) && premium()) {
                ui.postDelayed(shortGuideCheck, 180L);
            }
        }
    }

    /** Requests the short guide of the first visible channel that has no upcoming programmes. */
    private void loadVisibleShortGuide() {
        Catalog.Source source = this.source;
        if (!shortGuideBusy && source != null && "xtream".equals(source.kind) && premium() && homePage == 2
                && list.isShown() && !visible.isEmpty()) {
            int first = Math.max(0, list.getFirstVisiblePosition());
            // At least one row is scanned even before any child views exist. For example, first 10
            // with 6 children scans positions 10 to 15.
            int end = Math.min(visible.size(), Math.max(1, list.getChildCount()) + first);
            // The shift moves programmes later. A +60 min shift compares entries against a clock
            // one hour behind.
            long now = System.currentTimeMillis() - guideShiftMillis;
            long elapsed = SystemClock.elapsedRealtime();
            for (int position = first; position < end; position++) {
                Catalog.Channel channel = visible.get(position);
                if (!hasUpcoming(mappedGuide(this.guide, source.key(), channel), now)) {
                    CachedShortGuide cached = shortGuides.get(channel.id);
                    // A cached answer is requested again once its refresh time has passed.
                    if (cached == null || cached.refreshAt <= elapsed) {
                        requestShortGuide(source, channel);
                        // Only one short guide request runs at a time. The next visible channel is
                        // checked after this reply, through queueShortGuide.
                        return;
                    }
                }
            }
        }
    }

    private void requestShortGuide(Catalog.Source source, Catalog.Channel channel) {
        // refreshGuide increments guideRequest, so a reply to a request made before a refresh is
        // dropped.
        int request = this.guideRequest;
        shortGuideBusy = true;
        shortGuideWorker.execute(() -> {
            List<Catalog.Programme> found;
            try {
                found = Catalog.shortGuide(source, channel);
            } catch (Exception e) {
                found = Collections.emptyList();
            }
            final List<Catalog.Programme> entries = found;
            ui.post(() -> {
                // The busy flag is cleared even for stale or destroyed replies, so the check
                // queued afterwards can go on.
                shortGuideBusy = false;
                if (isDestroyed()) {
                    return;
                }
                // Results are kept only if the source is the same object and no guide refresh has
                // happened since the request.
                if (this.source == source && request == this.guideRequest && premium()) {
                    // Empty answers are retried sooner than filled ones.
                    shortGuides.put(channel.id,
                            new CachedShortGuide(entries,
                                    SystemClock.elapsedRealtime() + (entries.isEmpty() ? 120000 : 300000)));
                    if (!entries.isEmpty()) {
                        shortGuideAvailable = true;
                        if (this.list.isShown()) {
                            refreshGuideRows(this.list, visible);
                        }
                        LiveOverlay overlay = this.liveOverlay;
                        if (overlay != null) {
                            refreshGuideRows(overlay.channels, this.liveOverlay.matches);
                        }
                        updateSummary();
                        updatePreviewProgramme();
                    }
                }
                queueShortGuide();
            });
        });
    }

    private void refreshGuide() {
        // The increment invalidates in-flight XMLTV and short guide replies, and the cleared cache
        // forces new short guide requests.
        int request = ++guideRequest;
        shortGuides.evictAll();
        shortGuideAvailable = false;
        queueShortGuide();
        // The shift is read again because it is stored per source.
        guideShiftMillis = settings.getInt(guideKey() + ".shiftMinutes", 0) * 60000L;
        // Without premium, the guide is emptied and nothing is fetched.
        if (!premium()) {
            guide = new Catalog.Guide();
            guideStatus = "";
            updateSummary();
            return;
        }
        String custom = settings.getString(guideKey(), "").trim();
        // A custom URL overrides the playlist's guide URL.
        String url = custom.isEmpty() ? this.catalog.guideUrl : custom;
        String identity = guideKey() + "\n" + url;
        // The guide is cleared only when the source key or URL changes. Refreshing the same URL
        // keeps the old programmes on screen while the new ones load.
        if (!identity.equals(loadedGuideIdentity)) {
            guide = new Catalog.Guide();
        }
        if (url.isEmpty()) {
            guideStatus = "";
            Catalog.Source source = this.source;
            if (source != null && source.kind.equals("demo")) {
                // The demo guide starts 10 minutes ago, switches 20 minutes from now and ends 50
                // minutes from now.
                long now = System.currentTimeMillis();
                List<Catalog.Programme> programmes = new ArrayList<>();
                long split = now + 1200000L;
                programmes.add(new Catalog.Programme(now - 600000L, split, "Kuvan ja \u00e4\u00e4nen testi"));
                programmes.add(new Catalog.Programme(split, now + 3000000L, "SolleTia-esittely"));
                guide.programmes.put("demo", programmes);
                rows.notifyDataSetChanged();
            }
            updateSummary();
            return;
        }
        guideStatus = "EPG latautuu\u2026";
        updateSummary();
        Catalog.Playlist catalog = this.catalog;
        workers.execute(() -> {
            try {
                Catalog.Guide loaded = Catalog.xmltv(url);
                int matched = loaded.matchChannels(catalog.channels);
                ui.post(() -> {
                    if (request == guideRequest && !isDestroyed() && premium()) {
                        // A download that matches no channels does not replace a guide that
                        // already has programmes, and loadedGuideIdentity changes only when the
                        // guide is replaced.
                        if (matched > 0 || this.guide.programmes.isEmpty()) {
                            this.guide = loaded;
                            this.loadedGuideIdentity = identity;
                        }
                        refreshGuideRows(this.list, visible);
                        LiveOverlay overlay = this.liveOverlay;
                        if (overlay != null) {
                            overlay.adapter.notifyDataSetChanged();
                        }
                        // For example, 40 of 120 channels matched gives "· 40/120".
                        guideStatus = loaded.programmes.isEmpty() ? "EPG tyhj\u00e4"
                                : matched == 0 ? "EPG: kanavat eiv\u00e4t t\u00e4sm\u00e4\u00e4"
                                : tr("EPG p\u00e4ivitetty") + " \u00b7 " + matched + "/" + catalog.channels.size();
                        updateSummary();
                        updatePreviewProgramme();
                    }
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (request == guideRequest && !isDestroyed() && premium()) {
                        guideStatus = errorText(e, "EPG:n lataus ep\u00e4onnistui");
                        updateSummary();
                    }
                });
            }
        });
    }

    private void openVideos(VideoCatalog.Section section) {
        // If a viewing profile is needed first, the same section is opened again afterwards.
        if (!requireViewingProfile(() -> openVideos(section))) {
            return;
        }
        VideoBrowse open = this.videoBrowse;
        // Opening the section that is already shown does nothing.
        if (open != null && open.section == section) {
            return;
        }
        Catalog.Source source = this.source;
        if (source != null && (source.kind.equals("xtream") || source.kind.equals("demo"))) {
            if (!canUseSource(source)) {
                premiumOffer();
                return;
            }
            if (previewing) {
                closePlayback();
            }
            VideoBrowse current = this.videoBrowse;
            // This is the view that gets focus back when the browser closes. An open browser
            // passes on its own saved focus.
            View focus = current == null ? home.findFocus() : current.returnFocus;
            closeVideos(false);
            (this.videoBrowse = new VideoBrowse(section, source, focus)).show();
            return;
        }
        message(section.title, "Elokuvat ja sarjat tarvitsevat Xtream-l\u00e4hteen.");
    }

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
        playback.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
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
                preview ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, preview ? 0 : ViewGroup.LayoutParams.MATCH_PARENT));
        final FrameLayout frame = new FrameLayout(this);
        playback.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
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
        frame.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        final SurfaceView surface = new SurfaceView(this);
        video.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        video.setOnClickListener(view -> {
            if (previewing) expandPreview();
            else showControls();
        });
        video.setFocusable(false);
        timedCaption = new SubtitleView(this);
        timedCaption.setUserDefaultStyle();
        timedCaption.setUserDefaultTextSize();
        video.addView(timedCaption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        previewFade = new PreviewFade(this, liveHeroColor());
        previewFade.setVisibility(preview ? View.VISIBLE : View.GONE);
        frame.addView(previewFade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        previewFeedback = label("", 13, palette.fg);
        previewFeedback.setGravity(Gravity.CENTER);
        previewFeedback.setPadding(dp(10), dp(6), dp(10), dp(6));
        previewFeedback.setBackground(shape(palette.overlay(220), 8));
        previewFeedback.setVisibility(View.GONE);
        final FrameLayout.LayoutParams feedbackLayout =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.END);
        feedbackLayout.setMargins(dp(10), dp(8), dp(10), 0);
        frame.addView(previewFeedback, feedbackLayout);

        final LinearLayout bar = column();
        bar.setBackground(shape(palette.overlay(180), 10));
        bar.setPadding(dp(10), dp(6), dp(10), dp(6));
        final FrameLayout.LayoutParams barLayout =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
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
            bar.addView(seekProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(6)));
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

   private Catalog.Channel matchingChannel(Catalog.Channel channel) {
      if (channel != null) {
         for (Catalog.Channel candidate : this.catalog.channels) {
            // Channels are matched by id in the current catalog, skipping hidden groups. The first
            // match wins.
            if (channel.id.equals(candidate.id) && !this.hiddenGroups.contains(candidate.group)) {
               return candidate;
            }
         }
      }

      return null;
   }

   private void playbackOptions() {
      String[] options = this.playingVideo == null
         ? this.ts("\u00c4\u00e4ni", "Tekstitys", "Kuvanlaatu", "Toistotiedot", "Uniajastin", "Viimeksi katsottu kanava", "Pimenn\u00e4 kuva", "Kuvan sovitus", "Kuvas\u00e4\u00e4d\u00f6t")
         : this.ts("\u00c4\u00e4ni", "Tekstitys", "Kuvanlaatu", "Toistotiedot", "Uniajastin", "Kuvan sovitus", "Kuvas\u00e4\u00e4d\u00f6t");
      this.dialog()
         .setTitle(this.tr("Valinnat"))
         .setItems(
            options,
            (dialog, which) -> {
               // The indexes follow the option list. For videos the list is shorter, so slots 5
               // and 6 mean fit and picture, and 7 and 8 are reached only for live channels.
               switch (which) {
                  case 0:
                     this.chooseTrack(false);
                     break;
                  case 1:
                     this.chooseTrack(true);
                     break;
                  case 2:
                     this.qualityMenu();
                     break;
                  case 3:
                     this.playbackInformation();
                     break;
                  case 4:
                     this.timerMenu();
                     break;
                  case 5:
                     // Videos have no live channel history, so this slot opens the fit menu instead.
                     if (this.playingVideo != null) {
                        this.videoFitMenu();
                     } else if (this.previousLive == null) {
                        this.toast("Edellist\u00e4 katsottua kanavaa ei ole.");
                     } else {
                        // If the previous channel is not in the current sequence, the sequence is
                        // rebuilt from its group so it contains the channel being tuned.
                        if (!this.liveSequence.contains(this.previousLive)) {
                           this.liveGroup = this.previousLive.group;
                           this.liveStarred = false;
                           this.liveSequence = this.findChannels(this.liveGroup, false, "");
                        }

                        this.tuneLive(this.previousLive);
                     }
                     break;
                  case 6:
                     if (this.playingVideo == null) {
                        this.blankScreen();
                     } else {
                        this.pictureMenu();
                     }
                     break;
                  case 7:
                     this.videoFitMenu();
                     break;
                  case 8:
                     this.pictureMenu();
                     break;
               }
            }
         )
         .setNegativeButton(this.tr("Sulje"), null)
         .show();
   }

   private void pictureMenu() {
      this.settingsPage(
         "Kuvas\u00e4\u00e4d\u00f6t",
         new String[]{"Kuvatila", "Kirkkaus", "Kontrasti"},
         this::pictureModeMenu,
         () -> this.pictureAdjustment("Kirkkaus", "video-brightness"),
         () -> this.pictureAdjustment("Kontrasti", "video-contrast")
      );
   }

   private void pictureModeMenu() {
      int checked = this.settings.getInt("picture-mode", 0);
      this.dialog()
         .setTitle(this.tr("Kuvatila"))
         .setSingleChoiceItems(
            this.ts(PICTURE_MODES),
            checked,
            (dialog, which) -> {
               this.settings.edit().putInt("picture-mode", which).apply();
               dialog.dismiss();
               // Clearing suppression lets the restart below try the effects again.
               this.pictureEffectsSuppressed = false;
               this.restartPicturePlayer();
            }
         )
         .setNegativeButton(this.tr("Takaisin"), null)
         .show();
   }

   private void pictureAdjustment(String titleText, String key) {
      String[] labels = new String[PICTURE_ADJUSTMENTS.length];

      for (int i = 0; i < labels.length; i++) {
         // Produces labels such as "-10 %", "0 %" and "+5 %".
         labels[i] = (PICTURE_ADJUSTMENTS[i] > 0 ? "+" : "") + PICTURE_ADJUSTMENTS[i] + " %";
      }

      int value = this.settings.getInt(key, 0);
      // A stored value not in the table gives a negative index, and then no item is shown as
      // checked.
      int checked = Arrays.binarySearch(PICTURE_ADJUSTMENTS, value);
      this.dialog()
         .setTitle(this.tr(titleText))
         .setSingleChoiceItems(
            labels,
            checked,
            (dialog, which) -> {
               this.settings.edit().putInt(key, PICTURE_ADJUSTMENTS[which]).apply();
               dialog.dismiss();
               this.pictureEffectsSuppressed = false;
               this.restartPicturePlayer();
            }
         )
         .setNegativeButton(this.tr("Takaisin"), null)
         .show();
   }

   private void configurePictureEffects() {
      // Reset first so the flag stays false when effects are suppressed or none are needed.
      this.pictureEffectsActive = false;
      if (!this.pictureEffectsSuppressed) {
         int mode = this.settings.getInt("picture-mode", 0);
         int brightness = this.settings.getInt("video-brightness", 0);
         int contrast = this.settings.getInt("video-contrast", 0);
         int hue = 0;
         int saturation = 0;
         // Each picture mode adds its own preset on top of the user's adjustments.
         if (mode == 1) {
            // Example: the "Uutiset" preset with a stored brightness of +5 gives 8, which becomes
            // Brightness(0.08).
            brightness += 3;
            contrast += 7;
         } else if (mode == 2) {
            contrast += 5;
            saturation = 9;
         } else if (mode == 3) {
            brightness -= 4;
            contrast += 5;
            saturation = -6;
         } else if (mode == 4) {
            hue = 18;
            saturation = 12;
         }

         List<Effect> effects = new ArrayList<>();
         if (brightness != 0) {
            // Settings are percentages, so -20 becomes -0.2.
            effects.add(new Brightness(brightness / 100.0F));
         }

         if (contrast != 0) {
            effects.add(new Contrast(contrast / 100.0F));
         }

         if (hue != 0 || saturation != 0) {
            // Hue and saturation are passed as they are, not divided by 100.
            effects.add(new HslAdjustment.Builder().adjustHue(hue).adjustSaturation(saturation).build());
         }

         if (!effects.isEmpty()) {
            try {
               this.media.setVideoEffects(effects);
               this.pictureEffectsActive = true;
            } catch (LinkageError | RuntimeException e) {
               this.pictureEffectsSuppressed = true;
               this.toast("Kuvas\u00e4\u00e4d\u00f6t ohitettiin t\u00e4ll\u00e4 laitteella.");
            }
         }
      }
   }

   private void restartPicturePlayer() {
      Catalog.Channel channel = this.playing;
      if (channel != null && this.playback != null) {
         // closePlayback clears the preview state, the armed Back and both videos, so they
         // are saved before it runs.
         boolean preview = this.previewing;
         boolean backArmed = this.playbackBackArmed;
         VideoCatalog.Item video = this.playingVideo;
         VideoCatalog.Item next = this.nextVideo;
         this.closePlayback();
         this.playingVideo = video;
         this.nextVideo = next;
         // closePlayback saves the video position first, so a video continues where it was instead
         // of starting over.
         this.resumeVideo = video != null;
         this.showUnlocked(channel, preview);
         // Restored after showUnlocked so the saved value is the one in effect afterwards.
         this.playbackBackArmed = backArmed;
      }
   }

   private void videoFitMenu() {
      this.dialog()
         .setTitle(this.tr("Kuvan sovitus"))
         .setSingleChoiceItems(
            this.ts("Sovita ruutuun", "Venyt\u00e4", "Rajaa t\u00e4yteen ruutuun", "4:3", "16:9"),
            this.settings.getInt("video-fit", 0),
            (dialog, which) -> {
               this.settings.edit().putInt("video-fit", which).apply();
               if (this.playbackSurface != null) {
                  this.playbackSurface.getParent().requestLayout();
               }

               dialog.dismiss();
            }
         )
         .setNegativeButton(this.tr("Sulje"), null)
         .show();
   }

   private void blankScreen() {
      if (this.playback != null && this.screenBlank == null) {
         // Auto-hide is stopped while the screen is blanked.
         this.ui.removeCallbacks(this.hideControls);
         FrameLayout content = (FrameLayout)this.playback.getChildAt(0);
         this.screenBlank = new View(this);
         this.screenBlank.setBackgroundColor(Color.BLACK);
         // Focusable so key input lands on the blank view and a click brings the picture back.
         this.screenBlank.setFocusable(true);
         this.screenBlank.setOnClickListener(clicked -> this.restoreScreen());
         content.addView(this.screenBlank, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                 ViewGroup.LayoutParams.MATCH_PARENT));
         this.screenBlank.requestFocus();
      }
   }

   private void restoreScreen() {
      if (this.screenBlank != null) {
         ((ViewGroup)this.screenBlank.getParent()).removeView(this.screenBlank);
         this.screenBlank = null;
         this.showControls();
      }
   }

   private void showControls() {
      if (!this.previewing && this.controls != null && this.liveOverlay == null && this.screenBlank == null) {
         boolean wasHidden = this.controls.getVisibility() != View.VISIBLE;
         this.controls.setVisibility(View.VISIBLE);
         // Focus moves to the toggle only when the controls appear or after a failure, so it does
         // not jump while the user navigates.
         if (wasHidden || this.playbackFailed) {
            this.pause.requestFocus();
         }

         this.queueHideControls();
      }
   }

   private void queueHideControls() {
      this.ui.removeCallbacks(this.hideControls);
      this.ui.postDelayed(this.hideControls, 7000L);
   }

   private void closePlayback() {
      // Pending language checks and trial state are cleared even when no playback view exists.
      this.clearLanguageCheck();
      this.originalLanguageMatches = -1;
      if (this.playback != null) {
         this.saveVideoPosition();
         this.cancelReconnect();
         if (this.liveOverlay != null) {
            this.liveOverlay.releaseSearch();
         }

         this.liveOverlay = null;
         this.screenBlank = null;
         this.wakeKey = 0;
         if (this.playbackDialog != null) {
            this.playbackDialog.dismiss();
         }

         this.ui.removeCallbacks(this.hideControls);
         ExoPlayer old = this.media;
         // The field is cleared before release, so code that checks this.media sees no player.
         this.media = null;
         this.mediaReady = false;
         this.playing = null;
         if (old != null) {
            old.release();
         }

         this.releasePlaybackLease();
         this.videoRatio = 0.0F;
         this.root.removeView(this.playback);
         this.playback = null;
         this.previewing = false;
         this.playbackBackArmed = false;
         this.updateGroupPane();
         this.controls = null;
         this.timedCaption = null;
         this.playbackProgramme = null;
         this.previewFeedback = null;
         this.previewFade = null;
         this.seekProgress = null;
         this.playingVideo = null;
         this.nextVideo = null;
         this.nextEpisode = null;
         this.sleepAt = 0L;
         this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         if (this.videoBrowse != null) {
            this.videoBrowse.panel.setVisibility(View.VISIBLE);
            this.videoBrowse.showDetails();
            if (this.videoBrowse.watchedFocus != null && this.videoBrowse.watchedFocus.isShown()) {
               this.videoBrowse.watchedFocus.requestFocus();
            } else {
               this.videoBrowse.focusResults();
            }
         } else if (this.rebuildAfterPlayback) {
            this.rebuildAfterPlayback = false;
            this.buildHome();
         } else {
            this.home.setVisibility(View.VISIBLE);
            if (this.lastHomeFocus != null && this.lastHomeFocus.isShown()) {
               this.lastHomeFocus.requestFocus();
            } else if (!this.visible.isEmpty()) {
               this.list.requestFocus();
            } else {
               this.sources.requestFocus();
            }

            // The remembered focus is used once only.
            this.lastHomeFocus = null;
         }
      }
   }

   private void updatePlaybackToggle(boolean canContinue, String label) {
      // When playback can continue the button shows the play icon, and otherwise the pause icon.
      int icon = canContinue ? R.drawable.player_play : R.drawable.player_pause;
      Drawable drawable = this.getDrawable(icon);
      drawable.setTintList(this.pause.getTextColors());
      this.pause.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
      this.pause.setContentDescription(this.tr(label));
   }

   private void togglePlayback() {
      if (this.playing != null && this.canStartPlayback(this.playing)) {
         if (this.playbackFailed) {
            // A manual retry after failure resets the retry counter, and a finished video starts
            // again from the beginning.
            this.retryCount = 0;
            this.resumeVideo = this.playingVideo != null && !this.videoComplete;
            this.startChannel(this.playing);
         } else if (this.media != null) {
            if (this.media.getPlayWhenReady()) {
               this.media.pause();
               this.updatePlaybackToggle(true, "Jatka");
            } else {
               this.media.play();
               this.updatePlaybackToggle(false, "Tauko");
               this.queueHideControls();
            }
         }
      }
   }

   private static int positionMillis(long value) {
      // Negative values become 0 and anything above Integer.MAX_VALUE milliseconds (about 24.8
      // days) is capped.
      return (int)Math.max(0L, Math.min(value, Integer.MAX_VALUE));
   }

   private String trackPreference(String key) {
      String language = this.settings.getString(key, "");
      // Both an empty value and "off" mean no preference and give null.
      return !language.isEmpty() && !language.equals("off") ? language : null;
   }

   private int requestedLanguages() {
      boolean wantsAudio = this.trackPreference("preferred-audio-language") != null;
      boolean wantsSubtitles = this.trackPreference("preferred-subtitle-language") != null;
      // Uses the same bit layout as matchingLanguages: 1 for audio, 2 for subtitles.
      return (wantsAudio ? 1 : 0) | (wantsSubtitles ? 2 : 0);
   }

   private void clearLanguageCheck() {
      if (this.languageCheck != null) {
         this.ui.removeCallbacks(this.languageCheck);
      }

      this.languageCheck = null;
   }

   private int matchingLanguages() {
      String audioLanguage = this.trackPreference("preferred-audio-language");
      String subtitleLanguage = this.trackPreference("preferred-subtitle-language");
      int matches = 0;

      for (Tracks.Group group : this.media.getCurrentTracks().getGroups()) {
         String requested = null;
         // Groups other than audio and text are ignored.
         if (group.getType() == C.TRACK_TYPE_AUDIO) {
            requested = audioLanguage;
         } else if (group.getType() == C.TRACK_TYPE_TEXT) {
            requested = subtitleLanguage;
         }

         if (requested != null) {
            for (int i = 0; i < group.length; i++) {
               Format format = group.getTrackFormat(i);
               if (group.isTrackSupported(i) && format.language != null && matchesTrackLanguage(requested, format.language)) {
                  matches |= group.getType() == C.TRACK_TYPE_AUDIO ? 1 : 2;
                  // One supported match is enough to set the bit for that type. Further groups of
                  // the same type only OR the same bit again.
                  break;
               }
            }
         }
      }

      return matches;
   }

   private static boolean matchesTrackLanguage(String requested, String reported) {
      Locale locale = Locale.forLanguageTag(requested);
      // Reported tags such as "en_US" use underscores, which forLanguageTag does not parse as a
      // separator.
      String normalizedReported = reported.replace('_', '-');
      String language = Locale.forLanguageTag(normalizedReported).getLanguage();

      try {
         // A two-letter preference can meet a three-letter reported code. For example, "fi"
         // matches "fin" through getISO3Language.
         return requested.equals(language) || locale.getISO3Language().equals(language);
      } catch (MissingResourceException e) {
         // getISO3Language throws when the locale has no three-letter code, so only the exact
         // comparison is left.
         return requested.equals(language);
      }
   }

   // Compares the tracks of the current stream with the preferred languages and, if they fall short,
   // tries the other transport once and keeps whichever one matches better.
   private void checkLanguages() {
      // This is the posted runnable that has just run, so it is cleared before any restart can
      // post a new one.
      this.languageCheck = null;
      if (this.media != null && this.mediaReady && this.canTryAlternateTransport()) {
         int matches = this.matchingLanguages();
         // A value of zero or more means the alternate transport is on trial and this is its
         // result. A value of -1 means no trial is pending.
         if (this.originalLanguageMatches >= 0) {
            // Bit 1 is audio and bit 2 is subtitles. The alternate is kept only if it matches
            // everything the original matched and more: original 1 with alternate 3 keeps it, but
            // original 1 with alternate 2 or 1 goes back.
            if (matches != this.originalLanguageMatches && (matches & this.originalLanguageMatches) == this.originalLanguageMatches) {
               this.originalLanguageMatches = -1;
               this.rememberTransport(true);
            } else {
               this.restoreOriginalTransport();
            }
         } else if (this.languageCheckedChannel != this.playing && !this.useAlternateTransport) {
            this.languageCheckedChannel = this.playing;
            int requested = this.requestedLanguages();
            // With no language preference both values are 0, so the default transport is
            // remembered without a retry.
            if (matches == requested) {
               this.rememberTransport(false);
            } else {
               // This saves the original stream's score so the alternate can be judged against it
               // on the next check.
               this.originalLanguageMatches = matches;
               this.useAlternateTransport = true;
               this.startChannel(this.playing);
            }
         }
      }
   }

   private boolean restoreOriginalTransport() {
      if (this.originalLanguageMatches >= 0 && this.playing != null) {
         this.originalLanguageMatches = -1;
         this.useAlternateTransport = false;
         this.startChannel(this.playing);
         return true;
      } else {
         return false;
      }
   }

   private boolean retryDefaultTransport() {
      if (this.rememberedAlternate && this.playing != null) {
         String key = this.languageTransportKey(this.playing);
         // The memory cache and the stored preference are both dropped, so the default transport
         // is used again.
         this.languageTransports.remove(key);
         this.transportPreferences.edit().remove(key).apply();
         this.rememberedAlternate = false;
         this.useAlternateTransport = false;
         this.startChannel(this.playing);
         return true;
      } else {
         return false;
      }
   }

   private void rememberTransport(boolean alternate) {
      String key = this.languageTransportKey(this.playing);
      this.languageTransports.put(key, alternate);
      // Writes only when the stored value is missing or different, which avoids rewriting
      // preferences on every tune.
      if (!this.transportPreferences.contains(key) || this.transportPreferences.getBoolean(key, false) != alternate) {
         SharedPreferences.Editor edit = this.transportPreferences.edit();
         // At 2048 stored keys the whole file is cleared before adding the new one, rather than
         // evicting single entries.
         if (this.transportPreferences.getAll().size() >= 2048) {
            edit.clear();
         }

         edit.putBoolean(key, alternate).apply();
      }
   }

   private String languageTransportKey(Catalog.Channel channel) {
      String base = this.source.key() + "|" + channel.id + "|" + channel.url + "|" + this.trackPreference("preferred-audio-language") + "|" + this.trackPreference("preferred-subtitle-language");
      // A name-based UUID gives every key the same fixed length whatever the URL. Because the
      // language preferences are part of the key, changing them starts a fresh decision.
      return UUID.nameUUIDFromBytes(base.getBytes(StandardCharsets.UTF_8)).toString();
   }

   // Swaps the stream between HLS (.m3u8) and MPEG-TS (.ts) when the alternate transport is in use.
   private String transportUrl(Catalog.Channel channel) {
      if (!this.useAlternateTransport) {
         return channel.url;
      } else {
         // The caller only enables the alternate transport for URLs ending in ".ts" or ".m3u8". So
         // "live/1.m3u8" drops five characters and becomes "live/1.ts", and "live/1.ts" drops
         // three and becomes "live/1.m3u8".
         return channel.url.endsWith(".m3u8") ? channel.url.substring(0, channel.url.length() - 5) + ".ts" : channel.url.substring(0, channel.url.length() - 3) + ".m3u8";
      }
   }

   /**
    * Transport switching applies only to live channels from an "xtream" source whose URL has one
    * of the two swappable endings.
    */
   private boolean canTryAlternateTransport() {
      return this.playing != null
         && this.playingVideo == null
         && this.source != null
         && this.source.kind.equals("xtream")
         && (this.playing.url.endsWith(".ts") || this.playing.url.endsWith(".m3u8"));
   }

   private void applyVideoQuality() {
      // Earlier video overrides and limits are cleared so each call starts from no
      // constraint.
      TrackSelectionParameters.Builder parameters = this.media
         .getTrackSelectionParameters()
         .buildUpon()
         .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
         .clearVideoSizeConstraints()
         .setMinVideoFrameRate(0)
         .setMaxVideoFrameRate(Integer.MAX_VALUE)
         .setMaxVideoBitrate(this.settings.getInt("max-video-bitrate", 0) != 0 ? this.settings.getInt("max-video-bitrate", 0) : Integer.MAX_VALUE);
      if (this.quality != null && this.quality.width > 0 && this.quality.height > 0) {
         // Equal minimum and maximum pin the exact resolution of the chosen variant.
         parameters.setMinVideoSize(this.quality.width, this.quality.height).setMaxVideoSize(this.quality.width, this.quality.height);
         if (!this.quality.fps.isEmpty()) {
            int fps = Math.round(Float.parseFloat(this.quality.fps));
            // Allows one frame of tolerance, so "29.97" rounds to 30 and accepts 29 to 31.
            parameters.setMinVideoFrameRate(Math.max(0, fps - 1)).setMaxVideoFrameRate(fps + 1);
         }
      }

      this.media.setTrackSelectionParameters(parameters.build());
   }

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
                .setSingleChoiceItems(labels.toArray(new String[0]), selected, (trackDialog, choice) -> {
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
                    trackDialog.dismiss();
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

        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // While groups are loading the list shows no rows, so the previous choices are not
                // offered.
                return selectedGroup == null ? loading ? 0 : groupChoices.size()
                        : displayed.size();
            }

            @Override
            public Object getItem(int i) {
                return selectedGroup == null ? groupChoices.get(i) : displayed.get(i);
            }

            @Override
            public View getView(int i, View recycled, ViewGroup parent) {
                TextView row = recycled == null ? channelRow() : (TextView) recycled;
                Object value = getItem(i);
                if (value instanceof VideoCatalog.Group) {
                    row.setText(tr(((VideoCatalog.Group) value).name));
                } else {
                    VideoCatalog.Item item = (VideoCatalog.Item) value;
                    // Unstarred rows get spaces in place of the star so the names stay aligned.
                    row.setText((stars.contains(item.id) ? "★  " : "     ")
                            + videoTitle(item, false)
                            + (unverified.contains(item.id)
                            ? " · " + tr("Raitoja ei tarkistettu") : ""));
                }
                return row;
            }

            @Override
            public long getItemId(int i) {
                // Ids are positions, so they change whenever the list is refreshed.
                return i;
            }
        };
        final VideoCatalog.Section section;
        final Catalog.Source provider;
        final View returnFocus;
        final String favoritesKey;
        final Set<String> stars;

        VideoBrowse(VideoCatalog.Section section, Catalog.Source provider,
                View returnFocus) {
            this.section = section;
            this.provider = provider;
            this.returnFocus = returnFocus;
            favoritesKey = viewerKey("video.stars." + provider.key());
            // Copied because the set returned by getStringSet must not be changed in place.
            stars = new HashSet<>(settings.getStringSet(favoritesKey, new HashSet<String>()));
        }

        void show() {
            home.setVisibility(View.GONE);
            panel.setPadding(dp(compactScreen() ? 8 : 18), dp(6),
                    dp(compactScreen() ? 8 : 18), dp(8));
            Drawable background = home.getBackground();
            if (background != null && background.getConstantState() != null) {
                // A fresh mutated copy keeps state changes on the panel's drawable from reaching
                // the home view's drawable.
                panel.setBackground(background.getConstantState().newDrawable().mutate());
            } else {
                panel.setBackgroundColor(palette.bg);
            }
            root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            panel.addView(contentHeader(section));

            heading = label(section.title, 15, palette.fg);
            heading.setSingleLine();
            heading.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout content = column();
            content.setPadding(dp(10), dp(5), dp(10), 0);
            panel.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout bar = new LinearLayout(MainActivity.this);
            categories = button("Kategoriat", this::chooseCategory);
            addButton(bar, categories);
            searchAction = button("Haku", this::search);
            addButton(bar, searchAction);
            favoritesAction = button("Suosikit", () -> {
                // Favorites filter only titles, so an open series is left first.
                if (series != null) {
                    leaveSeries();
                }
                favoritesOnly = !favoritesOnly;
                refresh(null);
            });
            addButton(bar, favoritesAction);
            addButton(bar, button("Jatka katselua", () -> continueWatching(section)));
            addButton(bar, button("Lajittele ja suodata", this::showSort));
            addButton(bar, button("Päivitä", this::reload));
            count = label("", 13, palette.muted);
            count.setGravity(Gravity.CENTER_VERTICAL);
            bar.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

            LinearLayout left = column();
            // The list needs an id before the focus links below can point at it.
            results.setId(View.generateViewId());
            results.setSelector(new ColorDrawable(Color.TRANSPARENT));
            results.setDivider(null);
            results.setDividerHeight(dp(3));
            results.setAdapter(adapter);
            results.setNextFocusUpId(categories.getId());
            categories.setNextFocusDownId(results.getId());

            infoPanel = new FrameLayout(MainActivity.this);
            int heroColor = liveHeroColor();
            // Clamped to 142–290 dp from 42% of the screen height. For example, 540 dp gives 227,
            // 800 dp gives 290 and 300 dp gives 142.
            int logoHeight = Math.min(290, Math.max(142,
                    Math.round(getResources().getConfiguration().screenHeightDp * 0.42f)));
            left.addView(infoPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(logoHeight)));
            left.addView(heading);
            left.addView(bar);
            left.addView(results, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            LinearLayout cover = new LinearLayout(MainActivity.this);
            cover.addView(new View(MainActivity.this), new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, .34f));
            FrameLayout right = new FrameLayout(MainActivity.this);
            poster = new ImageView(MainActivity.this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            right.addView(poster, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            right.addView(new PreviewFade(MainActivity.this, heroColor, 0.27f),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            cover.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, .66f));
            infoPanel.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            coverArea = cover;
            cover.setVisibility(View.GONE);

            LinearLayout details = column();
            details.setPadding(dp(14), dp(14), dp(12), dp(8));
            infoPanel.addView(details, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout textRow = new LinearLayout(MainActivity.this);
            LinearLayout text = column();
            itemTitle = label("", 21, palette.fg);
            itemTitle.setMaxLines(2);
            itemTitle.setEllipsize(TextUtils.TruncateAt.END);
            itemTitle.setTypeface(TITLE_FONT);
            text.addView(itemTitle);
            description = label("", 14, palette.fg);
            description.setPadding(0, dp(7), dp(6), 0);
            description.setMaxLines(7);
            description.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(description);
            textRow.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            coverTextSpace = new View(MainActivity.this);
            textRow.addView(coverTextSpace, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, .8f));
            coverTextSpace.setVisibility(View.GONE);
            details.addView(textRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    0, 1));
            LinearLayout actions = new LinearLayout(MainActivity.this);
            playItem = button("Katso", () -> {
                // An entry without a URL, such as the demo series, is opened instead of played.
                if (highlighted != null && highlighted.url.isEmpty()) {
                    openItem();
                } else {
                    playHighlighted(false);
                }
            });
            resumeItem = button("Jatka", () -> playHighlighted(true));
            star = button("☆", this::toggleStar);
            addButton(actions, playItem);
            addButton(actions, resumeItem);
            addButton(actions, star);
            details.addView(actions);

            playItem.setNextFocusLeftId(results.getId());
            results.setNextFocusRightId(playItem.getId());
            playItem.setNextFocusDownId(results.getId());

            content.addView(left, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            results.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> ignored, View ignoredView,
                        int position, long id) {
                    // Selected positions are checked against displayed, since in group mode the
                    // rows are not items.
                    if (position >= 0 && position < displayed.size()) {
                        select(displayed.get(position));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> ignored) {
                }
            });
            results.setOnItemClickListener((ignored, ignoredView, position, id) -> {
                // Without a chosen group the rows are groups; otherwise they are titles or
                // episodes.
                if (selectedGroup == null && position < groupChoices.size()) {
                    selectGroup(groupChoices.get(position));
                } else if (position < displayed.size()) {
                    select(displayed.get(position));
                    openItem();
                }
            });
            categories.requestFocus();
            enterGroups(false);
        }

        void enterGroups(boolean force) {
            // The track probe is stopped even when this browser is no longer the active one.
            stopTrackProbe();
            if (videoBrowse != this) {
                return;
            }
            series = null;
            audioFilter = subtitleFilter = category = null;
            selectedGroup = null;
            query = "";
            // Each load bumps the generation. Its callback applies only while that number is still
            // current, so a slower earlier load can never overwrite a later one.
            final int generation = ++this.generation;
            VideoCatalog.Section videoSection = section;
            Catalog.Source videoSource = provider;
            if (!force && groupCache.containsKey(videoSection)) {
                showGroups(groupCache.get(videoSection));
                return;
            }
            loading = true;
            failed = false;
            status = "Ladataan ryhmiä…";
            refresh(null);
            workers.execute(() -> {
                Map<String, String> loaded;
                try {
                    // The demo source gets one fixed group without querying the catalog.
                    loaded = videoSource.kind.equals("demo")
                            ? Collections.singletonMap("demo", "Testi")
                            : VideoCatalog.groups(videoSource, videoSection);
                } catch (Exception e) {
                    // A failed load is cached as an empty map. Until a forced reload, the only
                    // choice is then the entry that showGroups appends.
                    loaded = Collections.emptyMap();
                }
                final Map<String, String> value = loaded;
                ui.post(() -> {
                    if (!current(generation)) {
                        return;
                    }
                    groupCache.put(videoSection, value);
                    showGroups(value);
                });
            });
        }

        void showGroups(Map<String, String> value) {
            groupChoices.clear();
            for (Map.Entry<String, String> group : value.entrySet()) {
                groupChoices.add(new VideoCatalog.Group(group.getKey(), group.getValue()));
            }
            // The entry with an empty id is always appended last, so there is at least one group
            // even when loading fails.
            groupChoices.add(new VideoCatalog.Group("", "Kaikki kategoriat"));
            loading = false;
            failed = false;
            status = "";
            refresh(null);
            results.requestFocus();
            results.setSelection(0);
        }

        void selectGroup(VideoCatalog.Group group) {
            stopTrackProbe();
            if (videoBrowse != this) {
                return;
            }
            selectedGroup = group;
            category = null;
            // Favorites mode starts off in each newly chosen group.
            favoritesOnly = false;
            query = "";
            // The cache key is the section name, a colon and the group id, matching the key used
            // by the put in reload.
            List<VideoCatalog.Item> cached = videoCache.get(section.name() + ":" + group.id);
            if (cached != null) {
                titles = cached;
                loading = false;
                failed = false;
                status = "";
                refresh(null);
                focusResults();
            } else {
                reload();
            }
        }

        void reload() {
            // Reload follows what is on screen: an open series reloads its episodes, and with no
            // chosen group the groups are reloaded.
            if (series != null) {
                loadSeries(series);
                return;
            }
            if (selectedGroup == null) {
                enterGroups(true);
                return;
            }
            final VideoCatalog.Group group = selectedGroup;
            Map<String, String> groups = groupCache.getOrDefault(section, Collections.emptyMap());
            final int generation = ++this.generation;
            loading = true;
            failed = false;
            status = "Ladataan…";
            // Old titles are cleared so they are not shown while the new group loads.
            titles = Collections.emptyList();
            refresh(null);
            VideoCatalog.Section videoSection = section;
            Catalog.Source videoSource = provider;
            workers.execute(() -> {
                try {
                    // The bundled test clip is a raw resource of this package.
                    String demoUrl = "android.resource://" + getPackageName() + "/" + R.raw.test_channel;
                    // Only the demo movie gets a URL. The demo series has none, so selecting it
                    // opens its episodes.
                    List<VideoCatalog.Item> loadedTitles = videoSource.kind.equals("demo")
                            ? Collections.singletonList(new VideoCatalog.Item(
                            videoSection == VideoCatalog.Section.MOVIES ? "movie:demo" : "series:demo",
                            videoSection == VideoCatalog.Section.MOVIES
                                    ? "SolleTia-testielokuva" : "SolleTia-testisarja",
                            "Testi", "Sisäinen testiääni ja tekstitys.", "",
                            videoSection == VideoCatalog.Section.MOVIES ? demoUrl : "", 0, 0))
                            : VideoCatalog.list(videoSource, videoSection, group.id, groups);
                    ui.post(() -> {
                        if (!current(generation)) {
                            return;
                        }
                        loading = false;
                        status = "";
                        titles = loadedTitles;
                        videoCache.put(videoSection.name() + ":" + group.id, loadedTitles);
                        refresh(null);
                        focusResults();
                    });
                } catch (Exception e) {
                    // The error is posted to the UI thread and dropped there if a newer load has
                    // started.
                    reportError(generation, "Sisältöä ei saatu ladattua.");
                }
            });
        }

        void loadSeries(VideoCatalog.Item item) {
            stopTrackProbe();
            final int generation = ++this.generation;
            series = item;
            category = null;
            episodes = Collections.emptyList();
            loading = true;
            failed = false;
            status = "Ladataan jaksoja…";
            refresh(null);
            Catalog.Source videoSource = provider;
            workers.execute(() -> {
                try {
                    List<VideoCatalog.Item> loadedEpisodes;
                    if (videoSource.kind.equals("demo")) {
                        String demoUrl = "android.resource://" + getPackageName() + "/" + R.raw.test_channel;
                        loadedEpisodes = new ArrayList<>();
                        loadedEpisodes.add(new VideoCatalog.Item("episode:demo1", "Kuvan ja äänen testi",
                                "Kausi 1", "", "", demoUrl, 1, 1));
                        loadedEpisodes.add(new VideoCatalog.Item("episode:demo2", "Tekstitystesti",
                                "Kausi 1", "", "", demoUrl, 1, 2));
                    } else {
                        loadedEpisodes = VideoCatalog.episodes(videoSource, item);
                    }
                    ui.post(() -> {
                        if (!current(generation)) {
                            return;
                        }
                        loading = false;
                        status = "";
                        episodes = loadedEpisodes;
                        // Opens on the category of the first episode, so the list starts filtered
                        // to it rather than showing every episode.
                        if (!episodes.isEmpty()) {
                            category = episodes.get(0).category;
                        }
                        refresh(null);
                        focusResults();
                    });
                } catch (Exception e) {
                    reportError(generation, "Jaksoja ei saatu ladattua.");
                }
            });
        }

        /**
         * A result is applied only while the activity is alive, this browser is still the active
         * one, the source is still usable and no newer load has started.
         */
        boolean current(int id) {
            return !isDestroyed() && videoBrowse == this
                    && canUseSource(provider) && id == this.generation;
        }

        void reportError(int generation, String message) {
            ui.post(() -> {
                if (!current(generation)) {
                    return;
                }
                loading = false;
                failed = true;
                status = message;
                refresh(null);
            });
        }

        void leaveSeries() {
            stopTrackProbe();
            VideoCatalog.Item returnTo = series;
            // Bumping the generation here drops any episode load still in flight, because its
            // callback then fails current().
            generation++;
            series = null;
            category = null;
            loading = false;
            failed = false;
            status = "";
            refresh(returnTo);
            focusResults();
        }

        void refresh(VideoCatalog.Item selected) {
            displayed.clear();
            unverified.clear();
            List<VideoCatalog.Item> unknown = new ArrayList<>();
            for (VideoCatalog.Item item : selectedGroup == null
                    ? Collections.<VideoCatalog.Item>emptyList()
                    : series == null ? titles : episodes) {
                // Category applies to episodes too, while favorites and the query filter only
                // titles. The query is compared as given with the lower-cased name, so it must be
                // lower-case to match. An empty query matches every name.
                if (category != null && !category.equals(item.category)
                        || series == null && favoritesOnly && !stars.contains(item.id)
                        || series == null && !item.name.toLowerCase(Locale.ROOT).contains(query)) {
                    continue;
                }
                int match = languageMatch(item);
                if (match == 0) {
                    continue;
                } else if (match == 1) {
                    unverified.add(item.id);
                    unknown.add(item);
                } else {
                    displayed.add(item);
                }
            }
            // Episodes keep their catalog order; only titles are sorted, using the collation rules
            // of the current language.
            if (alphabetical && series == null) {
                Collator collator = Collator.getInstance(Locale.forLanguageTag(language));
                displayed.sort((left, right) -> collator.compare(left.name, right.name));
                unknown.sort((left, right) -> collator.compare(left.name, right.name));
            }
            // Titles whose tracks could not be verified go after the confirmed ones.
            displayed.addAll(unknown);
            heading.setText(series != null ? series.name
                    : selectedGroup == null ? tr(section.title)
                    : tr(section.title) + " · " + tr(selectedGroup.name));
            categories.setText(tr(series == null ? "Ryhmät"
                    : category == null ? "Kaudet" : category));
            infoPanel.setVisibility(View.VISIBLE);
            searchAction.setEnabled(true);
            favoritesAction.setEnabled(selectedGroup != null);
            // A non-empty status replaces the count.
            count.setText(status.isEmpty()
                    ? (series == null && favoritesOnly ? tr("Suosikit · ") : "")
                    + (selectedGroup == null ? groupChoices.size() : displayed.size())
                    : tr(status));
            adapter.notifyDataSetChanged();
            // indexOf gives -1 for null or for an item that was filtered out, and that falls back
            // to the first row.
            int targetIndex = displayed.indexOf(selected);
            if (targetIndex < 0) {
                targetIndex = 0;
            }
            if (displayed.isEmpty()) {
                select(null);
            } else {
                results.setSelection(targetIndex);
                select(displayed.get(targetIndex));
            }
        }

        // 0 = excluded, 1 = not verified, 2 = matches the filters.
        private int languageMatch(VideoCatalog.Item item) {
            // With no language filter set, every title matches without looking up its tracks.
            if (subtitleFilter == null && audioFilter == null) {
                return 2;
            }
            ObservedTracks observed = observedTracks(provider, item);
            // The weaker of the two track results wins. One failing filter excludes the title, and
            // one unverified filter marks it unverified.
            return Math.min(matchTrack(subtitleFilter, item.subtitles,
                    observed == null ? null : observed.subtitles),
                    matchTrack(audioFilter, item.audio,
                            observed == null ? null : observed.audio));
        }

        private int matchTrack(String wanted, Set<String> advertised,
                Set<String> observed) {
            // Returns 2 when no filter is set, or when the catalog advertises the wanted language
            // or it was observed.
            if (wanted == null || advertised.contains(wanted) || observed != null
                    && observed.contains(wanted)) {
                return 2;
            }
            // Only tracks actually observed can exclude a title. With none observed, the title is
            // kept but marked unverified.
            return observed == null || observed.isEmpty() ? 1 : 0;
        }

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
                        if (series != null) leaveSeries();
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
            EditText input = field(box, "Nimi", query, InputType.TYPE_CLASS_TEXT);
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
            int index = episodes.indexOf(highlighted);
            VideoCatalog.Item next = index >= 0 && index + 1 < episodes.size()
                    ? episodes.get(index + 1) : null;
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

  private static final class Palette {
    final int bg;
    final int panel;
    final int button;
    final int fg;
    final int muted;
    final int accent;
    final int ink;

    Palette(Theme theme, int imported, int importedFg) {
      // A value of 0 means no imported color, so a fully transparent black import can't be told
      // apart and falls back to the theme color.
      bg = imported != 0 ? imported : theme == Theme.LIGHT ? 0xFFF2F5F6 : theme == Theme.PIXEL ? 0xFF25180F : theme == Theme.RETRO ? 0xFF16132C : theme == Theme.GLASS ? 0xFF10152A : 0xFF0B0E19;
      // The background counts as light when black text contrasts with it at least as well as white
      // text.
      boolean light = contrast(bg, Color.BLACK) >= contrast(bg, Color.WHITE);
      boolean glass = theme == Theme.GLASS && imported == 0;
      boolean pixel = theme == Theme.PIXEL && imported == 0;
      boolean retro = theme == Theme.RETRO && imported == 0;
      boolean dark = theme == Theme.DARK && imported == 0;
      panel = glass ? 0xFF1A2442 : pixel ? 0xFF303D22 : retro ? 0xFF282744 : dark ? 0xFF151B31 : bg;
      button = pixel ? 0xFF3C4B2A : retro ? 0xFF393062 : dark ? 0xFF222B49 : mix(panel, Color.WHITE, light ? .24f : .12f);
      int autoFg = textContrast(Color.BLACK) >= textContrast(Color.WHITE) ? Color.BLACK : Color.WHITE;
      int candidate = importedFg != 0 ? importedFg : pixel ? 0xFFFFF2C9 : retro ? 0xFFFFE9FF : autoFg;
      // A theme or imported foreground is kept only if it reaches 4.5:1 on every surface and
      // state; otherwise black or white is used.
      fg = textContrast(candidate) >= 4.5 ? candidate : autoFg;
      muted = dark && importedFg == 0 ? 0xFFA8B7C4 : fg;
      accent = glass ? 0xFFA6B9FF : pixel ? 0xFFBCF16E : retro ? 0xFFFFCA75 : dark ? 0xFF97ABFF : theme == Theme.LIGHT && imported == 0 ? 0xFF294866 : fg;
      // Text drawn on the accent uses whichever of black or white contrasts more.
      ink = contrast(accent, Color.BLACK) >= contrast(accent, Color.WHITE) ? Color.BLACK : Color.WHITE;
    }

    // Lowest contrast of the color against the backgrounds and their slightly lightened or darkened states.
    private double textContrast(int color) {
      double result = Math.min(contrast(bg, color), Math.min(contrast(panel, color), contrast(button, color)));
      result = Math.min(result, Math.min(contrast(mix(panel, 0xFFFFFFFF, .11f), color), contrast(mix(button, 0xFFFFFFFF, .11f), color)));
      return Math.min(result, Math.min(contrast(mix(panel, 0xFF000000, .055f), color), contrast(mix(button, 0xFF000000, .055f), color)));
    }

    // Raises the alpha until the foreground keeps a 4.5:1 contrast over the translucent panel.
    int overlay(int alpha) {
      boolean darkText = contrast(fg, Color.WHITE) > contrast(fg, Color.BLACK);
      // Dark text gets a panel lightened by 15% so the required alpha can be reached sooner.
      int overlayColor = darkText ? mix(panel, 0xFFFFFFFF, .15f) : panel;
      int shade = darkText ? Color.BLACK : Color.WHITE;
      while (alpha < 255 && contrast(fg, mix(shade, overlayColor, alpha / 255f)) < 4.5) alpha++;
      // Packs the alpha into the top byte over the opaque RGB, so the caller's alpha should be 0
      // to 255.
      return (alpha << 24) | (overlayColor & 0xFFFFFF);
    }

    private static double contrast(int a, int b) {
      float la = Color.luminance(a);
      float lb = Color.luminance(b);
      // Luminance ratio from 1 to 21; black against white gives (1 + .05) / (0 + .05) = 21.
      return (Math.max(la, lb) + .05) / (Math.min(la, lb) + .05);
    }

    /**
     * Weight 0 returns a and 1 returns b; alpha is dropped because Color.rgb is opaque. Mixing
     * black and white at .5 gives 127.5 per channel, rounded to 128.
     */
    private static int mix(int a, int b, float weight) {
      return Color.rgb(Math.round(Color.red(a) * (1 - weight) + Color.red(b) * weight),
          Math.round(Color.green(a) * (1 - weight) + Color.green(b) * weight),
          Math.round(Color.blue(a) * (1 - weight) + Color.blue(b) * weight));
    }
  }

  private final class SidebarRows extends BaseAdapter {
    @Override public int getCount() { return sidebarGroups.size() + 1; }
    /**
     * Row 0 is the all-channels entry, so group names are offset by one.
     */
    @Override public Object getItem(int position) { return position == 0 ? tr("Kaikki kanavat") : sidebarGroups.get(position - 1); }
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View view, ViewGroup parent) {
      TextView row = view == null ? channelRow() : (TextView) view;
      // Line setup is done once per new view; recycled rows keep it.
      if (view == null) {
        row.setSingleLine(false);
        row.setMaxLines(2);
        row.setTextSize(scale(14));
        row.setPadding(dp(8), dp(5), dp(6), dp(5));
      }
      // No sidebar row is marked while the favorites filter is on.
      boolean selected = !favoritesOnly && (position == 0 ? group == null : sidebarGroups.get(position - 1).equals(group));
      String item = getItem(position).toString();
      row.setText((selected ? "›  " : "") + item);
      row.setContentDescription(item);
      row.setTypeface(selected ? CONTROL_FONT : BODY_FONT);
      return row;
    }
  }

  private final class ChannelName extends LinearLayout {
    final TextView title;
    final ChannelLogos.Badge logo;

    ChannelName(boolean emphasized) {
      super(MainActivity.this);
      setGravity(Gravity.CENTER_VERTICAL);
      setPadding(dp(6), 0, 0, 0);
      setDuplicateParentStateEnabled(true);
      title = channelRow();
      // The row highlight moves from the title to the whole container so the logo is covered too.
      // The title then follows the container's pressed and focused state.
      Drawable highlight = emphasized ? liveRowBackground() : title.getBackground();
      title.setBackground(null);
      setBackground(highlight);
      title.setDuplicateParentStateEnabled(true);
      title.setTextSize(scale(14));
      title.setMinHeight(dp(emphasized ? 42 : 32));
      title.setSingleLine(!emphasized);
      if (emphasized) title.setMaxLines(2);
      title.setPadding(dp(7), 0, dp(6), 0);
      logo = new ChannelLogos.Badge(MainActivity.this, dp(3), palette.fg, scale(10));
      logo.setBackground(shape(Palette.mix(palette.panel, palette.fg, .13f), 5));
      addView(logo, new LinearLayout.LayoutParams(dp(36), dp(28)));
      addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
  }

  private final class LiveOverlay {
    /**
     * Expects the first child of playback to be a FrameLayout.
     */
    final FrameLayout stage = (FrameLayout) playback.getChildAt(0);
    final LinearLayout panel = column();
    final ListView channels = makeList();
    final ListView categories = makeList();
    final List<String> categoryNames = new ArrayList<>();
    final List<Catalog.Channel> matches = new ArrayList<>();
    /**
     * Category and star state are copied here and only written back to liveGroup and liveStarred
     * when a channel is chosen. Closing without a choice leaves them unchanged.
     */
    String category = liveGroup;
    String query = "";
    boolean starred = liveStarred;
    TextView title;
    LinearLayout searchBar;
    EditText searchField;
    Button search;
    Button scheduleAction;
    final BaseAdapter adapter = new BaseAdapter() {
      @Override public int getCount() { return matches.size(); }
      @Override public Object getItem(int position) { return matches.get(position); }
      @Override public long getItemId(int position) { return position; }
      @Override public View getView(int position, View view, ViewGroup parent) {
        return bindGuideRow(matches.get(position), view, true);
      }
    };
    final Runnable filterSearch = () -> refresh(false);

    void show() {
      controls.setVisibility(View.GONE);
      ui.removeCallbacks(hideControls);
      panel.setBackground(shape(palette.overlay(184), 12));
      panel.setPadding(dp(10), dp(8), dp(10), dp(8));
      // Three quarters of the root width, clamped between 320dp and 575dp. A root 400dp wide gives
      // 300dp, which is raised to 320dp, and an unmeasured root of width 0 also gets 320dp.
      int width = Math.min(dp(575), Math.max(dp(320), root.getWidth() * 3 / 4));
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
      params.setMargins(dp(10), dp(8), dp(8), dp(8));
      stage.addView(panel, params);

      LinearLayout tools = new LinearLayout(MainActivity.this);
      addButton(tools, button("Ryhmät", this::focusGroups));
      search = button("Haku", () -> {
        if (searchBar.isShown()) closeSearch(); else openSearch();
      });
      addButton(tools, search);
      scheduleAction = button("EPG", () -> {
        int selected = channels.getSelectedItemPosition();
        // No selection gives a negative position, and a stale index can exceed a shrunken list, so
        // both fall back to the playing channel.
        showSchedule(selected >= 0 && selected < matches.size() ? matches.get(selected) : playing);
      });
      markPremiumButton(scheduleAction, "EPG");
      addButton(tools, scheduleAction);
      addButton(tools, button("Sulje", MainActivity.this::hideLiveOverlay));
      panel.addView(tools);

      searchBar = new LinearLayout(MainActivity.this);
      searchBar.setGravity(Gravity.CENTER_VERTICAL);
      searchBar.setPadding(dp(8), 0, dp(2), 0);
      searchBar.setBackground(shape(palette.overlay(195), 8));
      searchField = field(searchBar, "Kanavan nimi", "", InputType.TYPE_CLASS_TEXT);
      searchField.setTextColor(palette.fg);
      searchField.setHintTextColor(palette.muted);
      searchField.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN);
      searchField.setOnEditorActionListener((view, actionId, event) -> {
        // Only the search action closes the bar; other IME actions are left to the default
        // handling.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
        closeSearch();
        return true;
      });
      searchField.addTextChangedListener(new android.text.TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
          query = s.toString().trim().toLowerCase(Locale.ROOT);
          // Debounce filtering while the user is typing.
          ui.removeCallbacks(filterSearch);
          ui.postDelayed(filterSearch, 160);
        }
        @Override public void afterTextChanged(android.text.Editable s) {
        }
      });
      addButton(searchBar, button("Tyhjennä", () -> searchField.setText("")));
      addButton(searchBar, button("Hae", this::closeSearch));
      searchBar.setVisibility(View.GONE);
      panel.addView(searchBar);

      title = label("", 14, palette.fg);
      title.setSingleLine();
      title.setEllipsize(TextUtils.TruncateAt.END);
      title.setPadding(dp(8), dp(5), dp(8), dp(5));
      panel.addView(title);

      channels.setAdapter(adapter);
      channels.setOnItemClickListener((parent, view, position, id) -> {
        Catalog.Channel channel = matches.get(position);
        liveGroup = category;
        liveStarred = starred;
        // The zapping sequence ignores the search text and holds the whole chosen group.
        liveSequence = findChannels(category, starred, "");
        hideLiveOverlay();
        tuneLive(channel);
      });
      channels.setOnItemLongClickListener((parent, view, position, id) -> {
        channelActions(matches.get(position));
        return true;
      });

      categoryNames.addAll(sidebarGroups);
      categories.setAdapter(new BaseAdapter() {
        @Override public int getCount() { return categoryNames.size() + 2; }
        // Position 0 is favorites and 1 is all channels, so group names are offset by two.
        @Override public Object getItem(int position) { return position == 0 ? tr("Suosikit") : position == 1 ? tr("Kaikki kanavat") : categoryNames.get(position - 2); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View view, ViewGroup parent) {
          TextView row = view == null ? channelRow() : (TextView) view;
          if (view == null) row.setBackground(liveRowBackground());
          boolean selected = position == groupPosition(category, starred);
          row.setText((selected ? "›  " : "") + getItem(position));
          row.setTypeface(selected ? CONTROL_FONT : BODY_FONT);
          return row;
        }
      });
      categories.setOnItemClickListener((parent, view, position, id) -> {
        starred = position == 0;
        category = position < 2 ? null : categoryNames.get(position - 2);
        query = "";
        // Clearing the field fires the text watcher and posts a filter. Removing it right after
        // means the list refreshes once, with focus.
        searchField.setText("");
        ui.removeCallbacks(filterSearch);
        ((BaseAdapter) categories.getAdapter()).notifyDataSetChanged();
        refresh(true);
      });

      LinearLayout lists = new LinearLayout(MainActivity.this);
      lists.addView(categories, new LinearLayout.LayoutParams(dp(compactScreen() ? 104 : 145), ViewGroup.LayoutParams.MATCH_PARENT));
      lists.addView(channels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
      panel.addView(lists, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      channels.setNextFocusLeftId(categories.getId());
      channels.setNextFocusUpId(search.getId());
      searchField.setNextFocusDownId(channels.getId());
      categories.setNextFocusRightId(channels.getId());
      refresh(true);
    }

    void refresh(boolean focusChannels) {
      matches.clear();
      matches.addAll(findChannels(category, starred, query));
      String selectedName = category == null ? tr(starred ? "Suosikit" : "Kaikki kanavat") : category;
      title.setText(selectedName + " · " + matches.size());
      search.setText(tr(query.isEmpty() ? "Haku" : "Haku käytössä"));
      adapter.notifyDataSetChanged();
      if (!matches.isEmpty()) {
        if (focusChannels) channels.requestFocus();
        // Selects the playing channel, or the first row when it isn't in the list, because indexOf
        // returns -1.
        channels.setSelection(Math.max(0, matches.indexOf(playing)));
      } else if (focusChannels) search.requestFocus();
    }

    void groupsChanged() {
      categoryNames.clear();
      categoryNames.addAll(sidebarGroups);
      // A category that disappeared from the groups falls back to all channels.
      if (category != null && !categoryNames.contains(category)) category = null;
      ((BaseAdapter) categories.getAdapter()).notifyDataSetChanged();
      refresh(false);
    }

    void openSearch() {
      searchBar.setVisibility(View.VISIBLE);
      searchField.requestFocus();
      InputMethodManager imm = getSystemService(InputMethodManager.class);
      if (imm != null) imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
    }

    void closeSearch() {
      hideKeyboard(searchField);
      searchBar.setVisibility(View.GONE);
      // Drops the pending debounced filter because refresh applies the current query right away.
      ui.removeCallbacks(filterSearch);
      refresh(true);
    }

    void releaseSearch() {
      // Cancels a pending filter so it can't run after the overlay is released.
      ui.removeCallbacks(filterSearch);
      hideKeyboard(searchField);
    }

    void focusGroups() {
      categories.requestFocus();
      categories.setSelection(groupPosition(category, starred));
    }
  }
}
