package fi.solletia.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private static final Typeface TITLE_FONT =
            Typeface.create("sans-serif-condensed", Typeface.BOLD);
    private boolean favoritesOnly;
    private Button groups;
    private LinearLayout home;
    private ListView list;
    private boolean loading;
    private Palette palette;
    private FrameLayout root;
    private SharedPreferences settings;
    private VideoBrowse videoBrowse;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Two background threads let loads overlap; the generation check keeps only the newest result.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * Groups are kept per section and replaced only by a forced reload.
     */
    private final Map<VideoCatalog.Section, Map<String, String>> groupCache =
            new EnumMap<>(VideoCatalog.Section.class);
    // Every cached list weighs at least 1200, which bounds the number of cached lists.
    private final LruCache<String, List<VideoCatalog.Item>> videoCache =
            new LruCache<String, List<VideoCatalog.Item>>(24000) {
                @Override
                protected int sizeOf(String key, List<VideoCatalog.Item> value) {
                    // Lists shorter than 1200 items still count as 1200, so 24000 holds at most 20
                    // lists. A list of 3000 items counts as 3000.
                    return Math.max(1200, value.size());
                }
            };
    private String search = "";
    private String language = "en";

    private final class VideoBrowse {
        boolean alphabetical;
        String audioFilter;
        Button categories;
        String category;
        TextView count;
        View coverArea;
        View coverTextSpace;
        TextView description;
        boolean failed;
        Button favoritesAction;
        boolean favoritesOnly;
        int generation;
        TextView heading;
        VideoCatalog.Item highlighted;
        FrameLayout infoPanel;
        TextView itemTitle;
        boolean loading;
        Button playItem;
        ImageView poster;
        Button resumeItem;
        Button searchAction;
        VideoCatalog.Group selectedGroup;
        VideoCatalog.Item series;
        Button star;
        String subtitleFilter;
        final LinearLayout panel = column();
        final ListView results = new ListView(MainActivity.this);
        final List<VideoCatalog.Item> displayed = new ArrayList<>();
        final Set<String> unverified = new HashSet<>();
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
            root.addView(panel, new FrameLayout.LayoutParams(-1, -1));
            panel.addView(contentHeader(section));

            heading = label(section.title, 15, palette.fg);
            heading.setSingleLine();
            heading.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout content = column();
            content.setPadding(dp(10), dp(5), dp(10), 0);
            panel.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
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
            bar.addView(count, new LinearLayout.LayoutParams(0, -1, 1));

            LinearLayout left = column();
            // The list needs an id before the focus links below can point at it.
            results.setId(View.generateViewId());
            results.setSelector(new ColorDrawable(0));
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
            left.addView(infoPanel, new LinearLayout.LayoutParams(-1, dp(logoHeight)));
            left.addView(heading);
            left.addView(bar);
            left.addView(results, new LinearLayout.LayoutParams(-1, 0, 1));

            LinearLayout cover = new LinearLayout(MainActivity.this);
            cover.addView(new View(MainActivity.this), new LinearLayout.LayoutParams(0, -1, .34f));
            FrameLayout right = new FrameLayout(MainActivity.this);
            poster = new ImageView(MainActivity.this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            right.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            right.addView(new PreviewFade(MainActivity.this, heroColor, 0.27f),
                    new FrameLayout.LayoutParams(-1, -1));
            cover.addView(right, new LinearLayout.LayoutParams(0, -1, .66f));
            infoPanel.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            coverArea = cover;
            cover.setVisibility(View.GONE);

            LinearLayout details = column();
            details.setPadding(dp(14), dp(14), dp(12), dp(8));
            infoPanel.addView(details, new FrameLayout.LayoutParams(-1, -1));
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
            textRow.addView(text, new LinearLayout.LayoutParams(0, -1, 1));
            coverTextSpace = new View(MainActivity.this);
            textRow.addView(coverTextSpace, new LinearLayout.LayoutParams(0, -1, .8f));
            coverTextSpace.setVisibility(View.GONE);
            details.addView(textRow, new LinearLayout.LayoutParams(-1, 0, 1));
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

            content.addView(left, new LinearLayout.LayoutParams(-1, 0, 1));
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
                    String demoUrl = "android.resource://" + getPackageName() + "/2131427328";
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
                        String demoUrl = "android.resource://" + getPackageName() + "/2131427328";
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
    }
}
