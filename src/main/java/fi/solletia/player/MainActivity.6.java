package fi.solletia.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/** Main player activity: live channels and programme guide. */
public final class MainActivity extends Activity {

    private SharedPreferences settings;
    private Catalog.Source source;
    private Catalog.Playlist catalog = new Catalog.Playlist();
    private Catalog.Playlist indexedCatalog;
    private Set<String> favorites = new HashSet<>();
    private final List<String> favoriteOrder = new ArrayList<>();
    private final Set<String> hiddenGroups = new HashSet<>();
    private final Map<String, List<Catalog.Channel>> channelsByGroup = new HashMap<>();
    private final List<String> sidebarGroups = new ArrayList<>();
    private final List<Catalog.Channel> visible = new ArrayList<>();
    private final Map<String, String> selectedByGroup = new HashMap<>();
    private final ChannelLogos channelLogos = new ChannelLogos();
    private String group;
    private boolean favoritesOnly, isAccountForeground, hideCloneChannels;
    private int channelSort;
    private String language = "en";
    private Catalog.Channel selected, playing;
    private TextView summary;
    private Button searchButton;
    private String search = "";
    private String catalogStatus = "";
    private String guideStatus = "";
    private TextView previewChannel, previewNow, previewNext, previewTitle;
    private ProgressBar previewProgress;
    private ChannelLogos.Badge previewLogo;
    private Catalog.Channel previewChannelBound;
    private Boolean heroShowsVideo;
    private long guideShiftMillis;
    private long lastInteraction = SystemClock.elapsedRealtime();
    private boolean shortGuideAvailable, previewing, startupPending;
    private Palette palette;
    private ExoPlayer media;
    private ListView list;
    private View groupPane;
    private FrameLayout root, liveHero, previewSlot, groupPreviewSlot;
    private View homeContent;
    private int homePage, savedChannelScroll = -1, savedGroupScroll = -1;
    private int savedChannelTop, savedGroupTop;
    private int savedChannelSelection, savedGroupSelection;
    private Button sources, pcStreaming, browserNav, groupBack, recentChannels;
    private Button favoritesNav, favoriteOrderButton, resumeLiveButton;
    private ListView groupList;
    private SidebarRows groupRows;
    private BrowserDialog browserDialog;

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
        liveHero.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(height)));

        // Video preview area at the top right; the preview follows its layout.
        previewSlot = new FrameLayout(this);
        liveHero.addView(previewSlot, new FrameLayout.LayoutParams(
                dp(width), -1, Gravity.TOP | Gravity.END));
        previewSlot.addOnLayoutChangeListener((v, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) -> positionPreview());

        LinearLayout text = new LinearLayout(this);
        liveHero.addView(text, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout textColumn = column();
        textColumn.setPadding(dp(13), dp(6), dp(4), dp(4));
        textColumn.setGravity(Gravity.CENTER_VERTICAL);
        text.addView(textColumn, new LinearLayout.LayoutParams(0, -1, .57f));
        text.addView(new View(this), new LinearLayout.LayoutParams(0, -1, .43f));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        previewLogo = new ChannelLogos.Badge(this, dp(4), palette.fg, scale(12));
        previewLogo.setBackground(shape(Palette.mix(liveHeroColor(), palette.accent, .17f), 7));
        LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(dp(54), dp(31));
        icon.setMarginEnd(dp(10));
        header.addView(previewLogo, icon);
        previewChannel = heroLabel(14, palette.muted, 1);
        header.addView(previewChannel, new LinearLayout.LayoutParams(0, -2, 1));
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
        boolean adult = premium();
        // channelsByGroup is used only when it was built for the current catalog object. Otherwise
        // the whole catalog is scanned and filtered by group.
        List<Catalog.Channel> searchSpace = wantedGroup == null || indexedCatalog != catalog
                ? catalog.channels
                : channelsByGroup.getOrDefault(wantedGroup, Collections.emptyList());
        for (Catalog.Channel channel : searchSpace) {
            if (adult && hiddenGroups.contains(channel.group)) continue;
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
        if (hideCloneChannels) result = cleanChannelResults(result, adult);
        // Favourites keep their own order and are never sorted. channelSort 0 keeps catalog order,
        // 2 sorts by name descending and other values ascending, collated for the UI language.
        if (!favoriteOnly && channelSort != 0) {
            Collator collator = Collator.getInstance(Locale.forLanguageTag(language));
            Comparator<Catalog.Channel> byName = (a, b) -> collator.compare(a.name, b.name);
            result.sort(channelSort == 2 ? byName.reversed() : byName);
        }
        return result;
    }

    private static final Typeface CONTROL_FONT = Typeface.create("sans-serif-medium", Typeface.NORMAL);

}
