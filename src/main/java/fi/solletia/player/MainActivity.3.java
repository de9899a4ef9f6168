package fi.solletia.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final Typeface CONTROL_FONT = Typeface.create("sans-serif-medium", Typeface.NORMAL);
  private static final Typeface TITLE_FONT = Typeface.create("sans-serif-condensed", Typeface.BOLD);
  /**
   * Order matters: the code looks sections up by index (1 movies, 2 series, 3 favorites, 4 pc, 5
   * browser), so entries must not be reordered.
   */
  private static final String[] HOME_SECTION_KEYS = {
      "live", "movies", "series", "favorites", "pc", "browser"
  };
  private final Handler ui = new Handler(Looper.getMainLooper());
  private FrameLayout root;
  private LinearLayout home;
  private final List<Catalog.Channel> visible = new ArrayList<>();
  private String search = "";
  private SharedPreferences settings;
  private ListView list;
  private ListView groupList;
  private View groupPane;
  private FrameLayout groupPreviewSlot;
  private TextView summary;
  private Button groups, sources, groupBack, channelBack, searchButton, favoriteOrderButton;
  private Button recentChannels;
  private ChannelRows rows;
  private Catalog.Channel selected;
  private View homeContent;
  private Button favoritesNav, browserNav, pcStreaming, resumeLiveButton;
  private Palette palette;
  private Theme theme = Theme.DARK;
  private TextView headerStatus;
  private final List<String> sidebarGroups = new ArrayList<>();
  private SidebarRows groupRows;
  private int homePage;
  private VideoBrowse videoBrowse;
  private View navigationDrawer;
  private View drawerReturnFocus;
  private Runnable pendingProfileAction;
  private boolean isAccountForeground;
  private final ExecutorService accountWorker =
      Executors.newSingleThreadExecutor();

  private final class ChannelRows extends BaseAdapter {
    @Override
    public int getCount() {
      return visible.size();
    }

    @Override
    public Object getItem(int position) {
      return visible.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return bindGuideRow(visible.get(position), convertView, false);
    }
  }

  private enum Theme { GLASS, PIXEL, DARK, LIGHT, RETRO }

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
    LayerDrawable glow = new LayerDrawable(new Drawable[] {
        new ColorDrawable(palette.bg),
        neonGlow(0.04f, 0.98f, spread, 0x302D59C6),
        neonGlow(0.98f, 0.98f, spread, 0x36542795)
    });
    return glow;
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
    }
    home.setPadding(dp(compactScreen() ? 8 : 18), dp(6),
        dp(compactScreen() ? 8 : 18), dp(8));
    // Index 0 keeps home beneath any overlay added to root later, such as the drawer.
    root.addView(home, 0, new FrameLayout.LayoutParams(-1, -1));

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
        new LinearLayout.LayoutParams(0, -2, 1));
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
        new LinearLayout.LayoutParams(0, -1, 1));
    groupPreviewSlot = new FrameLayout(this);
    groupBody.addView(groupPreviewSlot,
        new LinearLayout.LayoutParams(
            dp(compactScreen() ? 213 : 290),
            dp(compactScreen() ? 120 : 163)));
    groupPreviewSlot.addOnLayoutChangeListener(
        (view, l, t, r, b, ol, ot, orr, ob) -> positionPreview());
    groupBox.addView(groupBody,
        new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
        dp(compactScreen() ? 128 : 185), -1);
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
    channelHead.addView(summary, new LinearLayout.LayoutParams(0, -2, 1));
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
          new LinearLayout.LayoutParams(0, -2, i == 0 ? 1.55f : 1));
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
    channelBox.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout.LayoutParams channelParams =
        new LinearLayout.LayoutParams(0, -1, 1);
    channelParams.setMarginStart(dp(6));
    browser.addView(channelBox, channelParams);
    home.addView(browser, new LinearLayout.LayoutParams(-1, 0, 1));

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
          0, -2, 1));
    } else {
      // The time is formatted once when the header is built.
      TextView clock = label(new SimpleDateFormat("HH:mm", Locale.getDefault())
          .format(new Date()), 13, palette.muted);
      clock.setGravity(Gravity.END);
      head.addView(clock, new LinearLayout.LayoutParams(0, -2, 1));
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
        dp(compactScreen() ? 214 : 272), -1, Gravity.START);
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
    root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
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
        -1, -2);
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

  private String accountToken = "";
  private String accountEmail = "";
  private String viewer = "default";
  private String viewerName = "";
  private long accountGrantExpiry;
  private long accountLeaseExpiry;
  private boolean startupAccountChecked;
  private boolean viewingProfileReady;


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

}
