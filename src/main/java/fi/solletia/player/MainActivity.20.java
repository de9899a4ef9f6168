package fi.solletia.player;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends Activity {
  private static final Typeface BODY_FONT = Typeface.create("sans-serif", Typeface.NORMAL);
  private static final Typeface CONTROL_FONT = Typeface.create("sans-serif-medium", Typeface.NORMAL);
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final List<Catalog.Channel> visible = new ArrayList<>();

  private Palette palette;
  private FrameLayout root;
  private LinearLayout playback;
  private View controls;
  private Theme theme = Theme.DARK;
  private String group;
  private final List<String> sidebarGroups = new ArrayList<>();
  private boolean favoritesOnly;

  private Catalog.Channel playing;
  private String liveGroup;
  private boolean liveStarred;

  private List<Catalog.Channel> liveSequence = Collections.emptyList();

  private final Runnable hideControls = () -> {
    // Controls stay on screen while previewing, while the overlay is open, while paused or
    // stopped, and after a playback failure.
    if (previewing || liveOverlay != null || controls == null || media == null || !media.isPlaying() || playbackFailed) return;
    playbackBackArmed = false;
    controls.setVisibility(View.GONE);
    // Focus moves to the playback view so remote keys still have a target once the controls are
    // gone.
    playback.requestFocus();
  };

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
      boolean teletext = contrast(fg, Color.WHITE) > contrast(fg, Color.BLACK);
      // Dark text gets a panel lightened by 15% so the required alpha can be reached sooner.
      int overlayColor = teletext ? mix(panel, 0xFFFFFFFF, .15f) : panel;
      int shade = teletext ? Color.BLACK : Color.WHITE;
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

  private final class ChannelRows extends BaseAdapter {
    @Override public int getCount() { return visible.size(); }
    @Override public Object getItem(int position) { return visible.get(position); }
    @Override public long getItemId(int position) { return position; }
    @Override public View getView(int position, View view, ViewGroup parent) {
      return bindGuideRow(visible.get(position), view, false);
    }
  }

  private static final class CachedShortGuide {
    final List<Catalog.Programme> entries;
    final long refreshAt;

    CachedShortGuide(List<Catalog.Programme> entries, long refreshAt) {
      this.entries = entries;
      this.refreshAt = refreshAt;
    }
  }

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

  private static final class ProgrammeMatch {
    final Catalog.Channel channel;
    final Catalog.Programme programme;

    ProgrammeMatch(Catalog.Channel channel, Catalog.Programme programme) {
      this.channel = channel;
      this.programme = programme;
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
      searchField = field(searchBar, "Kanavan nimi", "", 1);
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

  private enum Theme { GLASS, PIXEL, DARK, LIGHT, RETRO }
}
