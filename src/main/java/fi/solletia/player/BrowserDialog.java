/*
 * Shows a full-screen browser dialog driven by a remote control. A toolbar with focusable buttons
 * and an address field sits above a stage. The stage holds either a grid of bookmarks or a WebView
 * that is created on first use, with a drawn cursor layered over both. Once the page has focus,
 * D-pad keys move the cursor, and each move is turned into a synthetic mouse hover or scroll
 * event, while the centre key sends a touch tap at the cursor point. Bookmarks live in a list
 * mirrored as a JSON string in shared preferences; it is read and seeded once at creation and
 * rewritten after each change. One back press steps back in the browser after a short delay, two
 * quick presses close the dialog, and dismiss tears down the WebView and clears cookies and web
 * storage.
 */
package fi.solletia.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Modaali TV-selain, jonka oma kursori välitetään sivulle virtuaalisena hiirenä. */
final class BrowserDialog extends Dialog {
    /**
     * Preferences key under which the bookmark list is stored as a JSON array string of objects
     * with title, url and icon.
     */
    private static final String BOOKMARKS = "browser-bookmarks";
    /**
     * Cap checked in readBookmarks, seedBookmarks and saveBookmark; the limit message in
     * saveBookmark spells the number out as literal text, so both must change together.
     */
    private static final int BOOKMARK_LIMIT = 100;
    /**
     * Window for a second back press: two presses at most this far apart close the dialog,
     * otherwise singleBack runs this long after the first press.
     */
    private static final long DOUBLE_BACK_MS = 650L;

    private final SharedPreferences preferences;
    private final Function<String, String> translate;
    /**
     * Main-thread handler used only for the delayed single-back action; dismiss clears everything
     * queued on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<Bookmark> bookmarks = new ArrayList<>();
    /**
     * Kept as one instance so removeCallbacks cancels exactly the posted action; a new method
     * reference at each call would not match it.
     */
    private final Runnable singleBack = this::goBackInBrowser;
    /**
     * Colors fixed at construction: INK and FOCUS_INK are black or white picked for contrast with
     * the panel and accent, and MUTED is the background's contrast ink blended 22% toward the
     * background.
     */
    private final int BG, PANEL, INK, MUTED, ACCENT, FOCUS_INK;

    /**
     * Null until the first openPage creates it, and null again after dismiss destroys it; every
     * web != null check guards this lifecycle.
     */
    private WebView web;
    private EditText address;
    private ProgressBar progress;
    private ScrollView home;
    private LinearLayout homeCards;
    private LinearLayout toolbar;
    private FrameLayout stage;
    private Cursor cursor;
    private Button homeButton;
    private Button bookmarkButton;
    private Button pageButton;
    /**
     * Fullscreen view handed over by the page, paired with videoCallback; onShowCustomView sets
     * both together and hideVideo clears both together.
     */
    private View video;
    private WebChromeClient.CustomViewCallback videoCallback;
    /**
     * Makes dismiss run its teardown once, even when onRenderProcessGone has already called it.
     */
    private boolean disposed;
    /**
     * Set once the page's renderer process has died, so that dismiss and hideVideo skip calls into
     * the dead page.
     */
    private boolean rendererGone;
    /**
     * Elapsed-realtime time of a pending first back press, or -1 when none is pending.
     */
    private long backAt = -1L;
    /**
     * URL of the last main-frame load error. onPageStarted clears it, so bookmarking is refused
     * only for the page that actually failed.
     */
    private String failedUrl = "";

    BrowserDialog(MainActivity activity, SharedPreferences preferences,
                  Function<String, String> translate, int background, int panel, int accent) {
        super(activity, R.style.SolleTiaTheme);
        this.preferences = preferences;
        this.translate = translate;
        BG = background;
        PANEL = panel;
        // With a white panel, luminance 1.0 is at least 0.179, so INK becomes black; with a black
        // panel it becomes white.
        INK = contrastInk(panel);
        MUTED = blend(contrastInk(background), background, 0.22f);
        ACCENT = accent;
        FOCUS_INK = contrastInk(accent);
    }

    @Override protected void onCreate(Bundle state) {
        // Builds the view tree top to bottom: toolbar, a 3dp progress strip, then the stage, which
        // takes the remaining height with weight 1.
        super.onCreate(state);
        LinearLayout root = column();
        root.setBackgroundColor(BG);
        // From API 26 on, excludes the whole tree from autofill, including the address field and
        // any page content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) root.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(BG));
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The keyboard stays hidden when the dialog opens; ADJUST_RESIZE shrinks the layout
            // when the keyboard is later shown for the address field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        toolbar = new LinearLayout(getContext());
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(12), dp(6), dp(6), dp(6));
        toolbar.setBackgroundColor(BG);
        root.addView(toolbar,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Kept in a field because the Menu key and the top cursor edge hand focus back to this
        // button.
        homeButton = action("⌂", "Koti", this::showHome);
        addAction(homeButton);
        addAction(action("‹", "Takaisin", this::goBackInBrowser));
        address = new EditText(getContext());
        address.setId(View.generateViewId());
        address.setHint(tr("Osoite tai haku"));
        address.setHintTextColor(MUTED);
        address.setTextColor(INK);
        address.setTextSize(15);
        address.setSingleLine(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        address.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        address.setSelectAllOnFocus(true);
        address.setPadding(dp(12), 0, dp(12), 0);
        address.setBackgroundTintList(null);
        address.setBackground(surface(PANEL));
        // Swaps in a new background on each focus change, adding the 2dp accent stroke only while
        // the field is focused.
        address.setOnFocusChangeListener((field, focused) -> {
            GradientDrawable background = surface(PANEL);
            if (focused) background.setStroke(dp(2), ACCENT);
            field.setBackground(background);
        });
        address.setOnEditorActionListener((field, actionId, event) -> {
            // Hardware Enter arrives as a key event, while an IME GO action can arrive with a null
            // event, so both forms are accepted.
            boolean enter = event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER);
            if (actionId != EditorInfo.IME_ACTION_GO && !enter) return false;
            // Navigates once per press: on a null event from an IME action, or on the first
            // key-down. Key-up and auto-repeat are still consumed, so a single Enter does not
            // navigate twice.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) navigateAddress();
            return true;
        });
        // Zero width with weight 1 lets the field take whatever toolbar width the fixed 48dp
        // buttons leave.
        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(0, dp(46), 1);
        addressParams.setMarginEnd(dp(6));
        toolbar.addView(address, addressParams);
        addAction(action("→", "Avaa osoite tai hae", this::navigateAddress));
        bookmarkButton = action("☆", "Lisää kirjanmerkki", this::saveBookmark);
        addAction(bookmarkButton);
        // Disabled by showHome and re-enabled by openPage, so it is usable only while a page is
        // showing.
        pageButton = action("↘", "Siirry verkkosivulle", this::focusPage);
        addAction(pageButton);

        progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(ACCENT));
        // INVISIBLE rather than GONE keeps the 3dp strip reserved, so the stage does not jump when
        // loading starts or ends.
        progress.setVisibility(View.INVISIBLE);
        root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        stage = new FrameLayout(getContext());
        stage.setBackgroundColor(BG);
        root.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        home = new ScrollView(getContext());
        home.setFillViewport(true);
        // The scroll container itself takes no focus, so D-pad focus lands on the bookmark buttons
        // inside it.
        home.setFocusable(false);
        homeCards = column();
        homeCards.setPadding(dp(20), dp(14), dp(20), dp(14));
        home.addView(homeCards,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        stage.addView(home,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after home so it draws on top. The WebView is later inserted at index 0 and a
        // fullscreen video just below the cursor, which keeps the cursor above both.
        cursor = new Cursor();
        stage.addView(cursor,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cursor.setVisibility(View.INVISIBLE);
        // Reading first lets seeding skip URLs that are already stored; showHome comes last
        // because it uses every view built above.
        readBookmarks();
        seedBookmarks();
        showHome();
    }

    @Override public void show() {
        // The window size is set after super.show so the dialog fills the screen instead of
        // keeping the theme's default size.
        super.show();
        Window window = getWindow();
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void navigateAddress() {
        String requested = address.getText().toString().trim();
        if (requested.isEmpty() || requested.length() > 4096) return;
        if (!requested.contains("://")) {
            String beforePath = requested.split("[/:?#]", 2)[0];
            if (beforePath.contains(".") && requested.chars().noneMatch(Character::isWhitespace)) {
                requested = "https://" + requested;
            } else {
                requested = Uri.parse("https://duckduckgo.com/").buildUpon()
                        .appendQueryParameter("q", requested).build().toString();
            }
        }
        openPage(requested);
    }

    private static boolean canOpen(String value) {
        if (value == null || value.length() > 8192) return false;
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * The first call creates the WebView. For that fresh view, the load waits until cookies have
     * been removed asynchronously. The callback loads only if the same WebView is still current,
     * home is not showing and the field still holds this URL, so going home or navigating
     * elsewhere in the meantime cancels the stale load.
     */
    private void openPage(String value) {
        if (!canOpen(value)) {
            hint("Osoitetta ei voi avata.");
            return;
        }
        boolean fresh = web == null;
        if (fresh && !createWebView()) return;
        hideKeyboard();
        home.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.onResume();
        pageButton.setEnabled(true);
        // Clears the previous failure so the new page can be bookmarked.
        failedUrl = "";
        address.setText(value);
        if (fresh) {
            WebView page = web;
            CookieManager.getInstance().removeAllCookies(done -> {
                if (web == page && !home.isShown() && value.contentEquals(address.getText())) {
                    page.loadUrl(value);
                }
            });
        } else {
            web.loadUrl(value);
        }
        // Moves focus into the page and shows the cursor so the D-pad drives it right away.
        focusPage();
    }

    /**
     * Returns false, after a toast, when the WebView constructor throws, which happens when the
     * system WebView provider cannot be loaded. The settings enable JavaScript and DOM storage but
     * disable caching, form saving, file and content access, mixed content and extra windows. Web
     * storage, cache and form data are wiped at creation so each session starts empty.
     */
    private boolean createWebView() {
        try {
            web = new WebView(getContext());
        } catch (RuntimeException error) {
            hint("Androidin WebView ei ole käytettävissä.");
            return false;
        }
        web.setId(View.generateViewId());
        // The page is not written into saved view state, so nothing is restored if the view
        // hierarchy is recreated.
        web.setSaveEnabled(false);
        web.setSaveFromParentEnabled(false);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are refused for this WebView, while first-party cookies are accepted
        // for the session.
        cookies.setAcceptThirdPartyCookies(web, false);
        WebStorage.getInstance().deleteAllData();
        web.clearCache(true);
        web.clearFormData();

        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so any link canOpen rejects, such as a
            // non-http scheme, is simply ignored.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !canOpen(request.getUrl().toString());
            }

            // Same rule for the string-based overload, which older platform versions call instead
            // of the request-based one.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !canOpen(url);
            }

            // Callbacks keep arriving after showHome has hidden the page, so the home checks leave
            // the cleared field and home state untouched. The field is not overwritten while the
            // user is typing in it.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                failedUrl = "";
                if (home.isShown()) return;
                if (!address.hasFocus()) address.setText(url);
                // The bookmark button stays disabled during loading; onPageFinished or
                // onReceivedError re-evaluates it.
                bookmarkButton.setEnabled(false);
                progress.setVisibility(View.VISIBLE);
            }

            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                // Mirrors each visited-history update into the field under the same guards,
                // keeping only URLs canOpen accepts.
                if (!home.isShown() && !address.hasFocus() && canOpen(url)) address.setText(url);
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (home.isShown()) return;
                if (!address.hasFocus() && canOpen(url)) address.setText(url);
                updateBookmarkButton();
                progress.setVisibility(View.INVISIBLE);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                  WebResourceError error) {
                // Only main-frame failures count; failed images, scripts and other subresources
                // are ignored.
                if (!request.isForMainFrame()) return;
                failedUrl = request.getUrl().toString();
                progress.setVisibility(View.INVISIBLE);
                updateBookmarkButton();
                hint("Sivua ei voitu ladata.");
            }

            // Returning true reports the crash as handled, which keeps the app process alive. The
            // flag is set before dismiss so that teardown skips calls into the dead renderer.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                rendererGone = true;
                hint("Selain suljettiin. Voit avata sen uudelleen.");
                dismiss();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int percent) {
                progress.setProgress(percent);
                // Hides the bar at 100% even if onPageFinished has not arrived yet.
                if (percent >= 100) progress.setVisibility(View.INVISIBLE);
            }

            @Override public void onShowCustomView(View customView, CustomViewCallback callback) {
                // A second fullscreen request, or one that arrives while home is showing, is
                // refused at once through its own callback.
                if (video != null || home.isShown()) {
                    callback.onCustomViewHidden();
                    return;
                }
                video = customView;
                videoCallback = callback;
                toolbar.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                // Inserted at the cursor's index, which places the video above the WebView and
                // below the cursor.
                stage.addView(video, stage.indexOfChild(cursor),
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                // pageTarget now returns the video, so focus and cursor input go to it.
                focusPage();
            }

            @Override public void onHideCustomView() { hideVideo(); }
        });
        stage.addView(web, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    private void showHome() {
        // Hides the page without destroying it, so its history and cookies survive until dismiss.
        // WebView.onPause stops the hidden page's processing until openPage calls onResume.
        hideKeyboard();
        hideVideo();
        if (web != null) {
            web.setVisibility(View.GONE);
            web.onPause();
        }
        cursor.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.INVISIBLE);
        address.setText("");
        pageButton.setEnabled(false);
        home.setVisibility(View.VISIBLE);
        renderBookmarks();
        updateBookmarkButton();
        // Child 0 is the title. Child 1 is the first bookmark row when bookmarks exist, or the
        // empty-list TextView otherwise; the instanceof check rejects that TextView and focus
        // falls back to the address field.
        View firstBookmark = homeCards.getChildCount() > 1 ? homeCards.getChildAt(1) : null;
        if (firstBookmark instanceof LinearLayout) ((LinearLayout) firstBookmark).getChildAt(0).requestFocus();
        else address.requestFocus();
    }

    private void renderBookmarks() {
        // Rebuilds the grid from scratch. The column count is screenWidthDp / 148 clamped to 2..5;
        // for example 960dp gives 6, clamped to 5, and 320dp gives 2. Each row's weightSum equals
        // the column count and each button has weight 1, so a short last row leaves empty space
        // instead of stretching its buttons.
        homeCards.removeAllViews();
        TextView title = new TextView(getContext());
        title.setText(tr("Kirjanmerkit"));
        title.setTextColor(contrastInk(BG));
        title.setTextSize(24);
        title.setPadding(0, 0, 0, dp(10));
        homeCards.addView(title);
        if (bookmarks.isEmpty()) {
            TextView empty = new TextView(getContext());
            empty.setText(tr("Avaa sivu ja lisää se kirjanmerkkeihin tähdellä."));
            empty.setTextColor(MUTED);
            empty.setTextSize(16);
            homeCards.addView(empty);
            return;
        }
        int columns = Math.max(2, Math.min(5, getContext().getResources().getConfiguration().screenWidthDp / 148));
        LinearLayout row = null;
        for (int index = 0; index < bookmarks.size(); index++) {
            Bookmark bookmark = bookmarks.get(index);
            // A new row starts at index 0 and at every multiple of columns, so row is never null
            // when a button is added.
            if (index % columns == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(columns);
                homeCards.addView(row);
            }
            String host = Uri.parse(bookmark.url).getHost();
            // The title serves both as the label and, through tr, as the content description.
            Button button = action(bookmark.title, bookmark.title, () -> openPage(bookmark.url));
            button.setAllCaps(false);
            button.setMaxLines(2);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setGravity(Gravity.CENTER);
            button.setCompoundDrawablePadding(dp(7));
            Drawable icon = bookmarkBadge(bookmark, host);
            icon.setBounds(0, 0, dp(45), dp(40));
            button.setCompoundDrawables(null, icon, null, null);
            // A long press asks for confirmation; removal persists the list and calls showHome,
            // which redraws the grid and resets focus.
            button.setOnLongClickListener(ignored -> {
                new AlertDialog.Builder(getContext())
                        .setTitle(tr("Poista kirjanmerkki"))
                        .setMessage(bookmark.title)
                        .setPositiveButton(tr("Poista"), (dialog, which) -> {
                            // Bookmark does not override equals, so this removes exactly the
                            // object captured for this button.
                            bookmarks.remove(bookmark);
                            writeBookmarks();
                            showHome();
                        })
                        .setNegativeButton(tr("Peruuta"), null)
                        .show();
                return true;
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(94), 1);
            params.setMargins(0, 0, dp(8), dp(8));
            row.addView(button, params);
        }
    }

    private Drawable bookmarkBadge(Bookmark bookmark, String host) {
        // A stored icon is decoded first. Base64.decode throws IllegalArgumentException on bad
        // input, and decodeByteArray returns null for bytes it cannot read; in both cases a drawn
        // letter badge is used instead.
        if (!bookmark.icon.isEmpty()) {
            try {
                byte[] bytes = Base64.decode(bookmark.icon, Base64.NO_WRAP);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) return new BitmapDrawable(getContext().getResources(), bitmap);
            } catch (IllegalArgumentException ignored) { /* Käytetään kirjainmerkkiä. */ }
        }
        String normalized = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst("^www[.]", "");
        String text = normalized.equals("bbc.com") ? "BBC"
                : normalized.equals("imdb.com") ? "IMDb"
                : normalized.equals("yle.fi") ? "yle"
                : normalized.endsWith("wikipedia.org") ? "W"
                : normalized.isEmpty() ? "↗" : normalized.substring(0, 1).toUpperCase(Locale.ROOT);
        int background = normalized.equals("imdb.com") ? 0xFFF5C644
                : normalized.equals("bbc.com") ? 0xFFAA1618 : 0xFF283A6B;
        Bitmap icon = Bitmap.createBitmap(dp(45), dp(40), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(background);
        canvas.drawRoundRect(0, 0, icon.getWidth(), icon.getHeight(), dp(8), dp(8), paint);
        paint.setColor(normalized.equals("imdb.com") ? 0xFF000000 : 0xFFFFFFFF);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Labels longer than two characters are drawn at 13dp, shorter ones at 20dp, so they fit
        // in the 45dp-wide badge.
        paint.setTextSize(dp(text.length() > 2 ? 13 : 20));
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so (height - ascent - descent) / 2 places the baseline where the
        // text's ascent-to-descent box is centred vertically.
        canvas.drawText(text, icon.getWidth() / 2f, (icon.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        return new BitmapDrawable(getContext().getResources(), icon);
    }

    private void seedBookmarks() {
        // Runs once per preference store. The flag is written after the list, and it is set even
        // when the limit left no room for the defaults.
        if (preferences.getBoolean("browser.default-bookmarks.v1", false)) return;
        Bookmark[] defaults = {
                new Bookmark("BBC News", "https://www.bbc.com/news"),
                new Bookmark("IMDb", "https://www.imdb.com/"),
                new Bookmark("Yle Uutiset", "https://yle.fi/uutiset"),
                new Bookmark("Wikipedia", "https://www.wikipedia.org/")
        };
        for (Bookmark item : defaults) {
            if (bookmarks.size() >= BOOKMARK_LIMIT) break;
            // A default is added only if no stored bookmark has the same URL, so bookmarks the
            // user already has are not duplicated.
            if (bookmarks.stream().noneMatch(existing -> existing.url.equals(item.url))) bookmarks.add(item);
        }
        writeBookmarks();
        preferences.edit().putBoolean("browser.default-bookmarks.v1", true).apply();
    }

    private void updateBookmarkButton() {
        // current is null while home is showing or before a WebView exists; canOpen(null) is
        // false, which disables the button.
        String current = web != null && !home.isShown() ? web.getUrl() : null;
        boolean saveable = canOpen(current) && !failedUrl.equals(current);
        boolean saved = saveable && bookmarks.stream().anyMatch(item -> item.url.equals(current));
        // The button is enabled only for a loaded, non-failed, unsaved page. A saved page shows a
        // filled star with the button disabled.
        bookmarkButton.setEnabled(saveable && !saved);
        bookmarkButton.setText(saved ? "★" : "☆");
        bookmarkButton.setContentDescription(tr(saved ? "Tallennettu kirjanmerkki" : "Lisää kirjanmerkki"));
    }

    private void saveBookmark() {
        // Repeats every check from updateBookmarkButton, because the button state can lag behind
        // the page between callbacks.
        if (web == null || home.isShown()) return;
        String current = web.getUrl();
        if (!canOpen(current) || failedUrl.equals(current)
                || bookmarks.stream().anyMatch(item -> item.url.equals(current))) return;
        if (bookmarks.size() >= BOOKMARK_LIMIT) {
            hint("Kirjanmerkkien enimmäismäärä on 100.");
            return;
        }
        String title = web.getTitle();
        // The title falls back from the page title, to the host, to the full URL, and is cut to at
        // most 180 characters below.
        if (title == null || title.trim().isEmpty()) title = Uri.parse(current).getHost();
        if (title == null) title = current;
        Bitmap favicon = web.getFavicon();
        String icon = "";
        if (favicon != null && !favicon.isRecycled()) {
            // The favicon is scaled to 48x48 and stored as Base64 PNG; if compression fails the
            // icon stays empty and bookmarkBadge draws a letter instead.
            Bitmap scaled = Bitmap.createScaledBitmap(favicon, 48, 48, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (scaled.compress(Bitmap.CompressFormat.PNG, 100, bytes)) {
                icon = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            }
        }
        bookmarks.add(new Bookmark(title.substring(0, Math.min(title.length(), 180)), current, icon));
        writeBookmarks();
        // updateBookmarkButton is about to disable this button, so focus moves to the neighbouring
        // page button first to stay in the toolbar.
        if (bookmarkButton.hasFocus()) pageButton.requestFocus();
        updateBookmarkButton();
        hint("Kirjanmerkki lisätty.");
    }

    private void readBookmarks() {
        // The JSONArray constructor parses the whole string before any entry is added, so
        // malformed JSON leaves the list empty. Non-object entries and URLs that fail canOpen are
        // skipped. A missing title falls back to the URL and a missing icon reads as empty.
        // Reading stops at the limit.
        try {
            JSONArray array = new JSONArray(preferences.getString(BOOKMARKS, "[]"));
            for (int index = 0; index < array.length() && bookmarks.size() < BOOKMARK_LIMIT; index++) {
                JSONObject item = array.optJSONObject(index);
                if (item == null) continue;
                String url = item.optString("url");
                if (canOpen(url)) bookmarks.add(new Bookmark(item.optString("title", url), url, item.optString("icon")));
            }
        } catch (JSONException ignored) { /* Rikkinäinen tallenne jätetään lukematta. */ }
    }

    private void writeBookmarks() {
        // Rewrites the whole array on each change; apply stores it asynchronously, and a
        // JSONException skips the write and leaves the previous stored value in place.
        JSONArray array = new JSONArray();
        try {
            for (Bookmark item : bookmarks) {
                array.put(new JSONObject().put("title", item.title).put("url", item.url)
                        .put("icon", item.icon));
            }
            preferences.edit().putString(BOOKMARKS, array.toString()).apply();
        } catch (JSONException ignored) { /* Tallennus ohitetaan. */ }
    }

    /**
     * A fullscreen video takes precedence over the WebView; the result is null before the first
     * page is opened.
     */
    private View pageTarget() { return video == null ? web : video; }

    /**
     * Does nothing on the home screen or before any page exists. The target is made focusable
     * because a page's custom view might not be, and the cursor is re-centred if it lies outside
     * the stage.
     */
    private void focusPage() {
        View target = pageTarget();
        if (target == null || home.isShown()) return;
        target.setFocusable(true);
        target.setFocusableInTouchMode(true);
        target.requestFocus();
        cursor.centerIfNeeded();
        cursor.setVisibility(View.VISIBLE);
    }

    private boolean pageFocused() {
        View target = pageTarget();
        // While a video is shown, the page counts as focused whatever actually holds focus, so the
        // D-pad keeps driving the cursor.
        return target != null && !home.isShown() && (target.hasFocus() || video != null);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Any fresh non-back key-down cancels a pending first back press without running it, so
        // the next back press starts a new cycle.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                && key != KeyEvent.KEYCODE_BACK && backAt >= 0L) {
            ui.removeCallbacks(singleBack);
            backAt = -1L;
        }
        // While a page is showing, D-pad down from any toolbar child jumps straight to the page
        // instead of using normal focus search.
        if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_DOWN
                && getCurrentFocus() != null && getCurrentFocus().getParent() == toolbar && !home.isShown()) {
            hideKeyboard();
            focusPage();
            return true;
        }
        if (pageFocused()) {
            // Menu leaves the page for the toolbar, closing any fullscreen video first.
            if (key == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (video != null) hideVideo();
                homeButton.requestFocus();
                cursor.setVisibility(View.INVISIBLE);
                return true;
            }
            // DPAD_UP, DOWN, LEFT and RIGHT are consecutive key codes, so this range covers
            // exactly the four directions. Both down and up events are consumed, but only key-down
            // moves the cursor, with the repeat count speeding it up.
            if (key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) moveCursor(key, event.getRepeatCount());
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_BUTTON_A) {
                // Clicks on key-up, and only if the press was not cancelled; other keys, including
                // back, fall through to the normal dispatch.
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) clickCursor();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // A real touch hides the cursor. Synthetic taps from clickCursor are sent straight to the
        // target view, not through the dialog, so they do not hide it.
        if (cursor != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            cursor.setVisibility(View.INVISIBLE);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // A real mouse hides the cursor too; the synthetic mouse events also bypass this method.
        if (cursor != null && event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            cursor.setVisibility(View.INVISIBLE);
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * The step grows by 2dp per key repeat from 11dp up to 30dp: repeat 0 moves 11dp, repeat 5
     * moves 21dp, and repeat 10 or more moves 30dp. The cursor is clamped to 8dp inside the stage.
     * Pushing against the bottom edge scrolls down, and pushing against a side edge scrolls
     * sideways, but only when no video is shown. After the move, a hover event at the new point
     * lets the page react to the pointer.
     */
    private void moveCursor(int key, int repeat) {
        cursor.centerIfNeeded();
        cursor.setVisibility(View.VISIBLE);
        float step = dp(Math.min(30, 11 + repeat * 2));
        float edge = dp(8);
        // Up at the top edge: with a video, or on a first press when the page cannot scroll
        // further up, focus returns to the home button. A held key at that point does nothing, so
        // an auto-repeat does not leave the page. Otherwise the page scrolls up.
        if (key == KeyEvent.KEYCODE_DPAD_UP && cursor.y <= edge) {
            if (video != null || !web.canScrollVertically(-1) && repeat == 0) {
                if (repeat == 0) {
                    if (video != null) hideVideo();
                    homeButton.requestFocus();
                    cursor.setVisibility(View.INVISIBLE);
                }
                return;
            }
            scrollPage(0, -1);
            return;
        }
        float dx = key == KeyEvent.KEYCODE_DPAD_LEFT ? -step : key == KeyEvent.KEYCODE_DPAD_RIGHT ? step : 0;
        float dy = key == KeyEvent.KEYCODE_DPAD_UP ? -step : key == KeyEvent.KEYCODE_DPAD_DOWN ? step : 0;
        cursor.x = Math.max(edge, Math.min(stage.getWidth() - edge, cursor.x + dx));
        cursor.y = Math.max(edge, Math.min(stage.getHeight() - edge, cursor.y + dy));
        if (video == null) {
            if (dy > 0 && cursor.y >= stage.getHeight() - edge) scrollPage(0, 1);
            else if (dx != 0 && (cursor.x <= edge || cursor.x >= stage.getWidth() - edge)) {
                scrollPage(dx > 0 ? 1 : -1, 0);
            }
        }
        dispatchVirtualMouse(MotionEvent.ACTION_HOVER_MOVE, 0, 0);
        cursor.invalidate();
    }

    private void scrollPage(int horizontal, int vertical) {
        // A synthetic wheel event is tried first. A positive AXIS_VSCROLL means scroll up, hence
        // the negated vertical value. If the page does not consume it, the WebView scrolls by 34dp
        // horizontal or 56dp vertical steps; for example scrollPage(0, 1) sends VSCROLL -1 and
        // falls back to scrollBy(0, 56dp).
        if (!dispatchVirtualMouse(MotionEvent.ACTION_SCROLL, horizontal, -vertical)) {
            web.scrollBy(horizontal * dp(34), vertical * dp(56));
        }
    }

    /**
     * Builds a one-pointer mouse-sourced event at the cursor position carrying the given scroll
     * axes, and returns whether the target consumed it. The event is recycled in finally even if
     * dispatch throws.
     */
    private boolean dispatchVirtualMouse(int action, int horizontal, int vertical) {
        View target = pageTarget();
        if (target == null) return false;
        // The cursor fills the stage from its origin, as does the target, so cursor coordinates
        // can be used as target coordinates unchanged.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = cursor.x;
        coords[0].y = cursor.y;
        coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, horizontal);
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, vertical);
        long now = SystemClock.uptimeMillis();
        MotionEvent mouse = MotionEvent.obtain(now, now, action, 1, properties, coords, 0, 0,
                1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        try {
            return target.dispatchGenericMotionEvent(mouse);
        } finally {
            mouse.recycle();
        }
    }

    /**
     * A tap is a touchscreen-sourced DOWN followed by an UP at the same point and time, sent
     * directly to the page or video; both events are recycled afterwards.
     */
    private void clickCursor() {
        View target = pageTarget();
        if (target == null) return;
        cursor.centerIfNeeded();
        cursor.setVisibility(View.VISIBLE);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                cursor.x, cursor.y, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                cursor.x, cursor.y, 0);
        down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        try {
            target.dispatchTouchEvent(down);
            target.dispatchTouchEvent(up);
        } finally {
            down.recycle();
            up.recycle();
        }
    }

    @Override public void onBackPressed() {
        // For example, presses at 0ms and 500ms close the dialog. With presses at 0ms and 800ms,
        // singleBack has already run at 650ms and reset backAt to -1, so the second press starts a
        // new wait.
        long now = SystemClock.elapsedRealtime();
        if (backAt >= 0L && now - backAt <= DOUBLE_BACK_MS) {
            dismiss();
            return;
        }
        ui.removeCallbacks(singleBack);
        backAt = now;
        ui.postDelayed(singleBack, DOUBLE_BACK_MS);
    }

    /**
     * Also runs from the toolbar back button, so it clears any pending back state itself. In order
     * of priority it closes the video, steps back in history, or returns home; on the home screen
     * it does nothing.
     */
    private void goBackInBrowser() {
        backAt = -1L;
        ui.removeCallbacks(singleBack);
        if (video != null) {
            hideVideo();
            focusPage();
        } else if (web != null && !home.isShown() && web.canGoBack()) {
            web.goBack();
        } else if (!home.isShown()) {
            showHome();
        }
    }

    private void hideVideo() {
        // The fields are cleared before the view is removed and the callback is called. If the
        // callback leads back into onHideCustomView, this method then returns at once.
        if (video == null) return;
        View customView = video;
        WebChromeClient.CustomViewCallback callback = videoCallback;
        video = null;
        videoCallback = null;
        stage.removeView(customView);
        toolbar.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
        if (!rendererGone && callback != null) callback.onCustomViewHidden();
    }

    @Override public void dismiss() {
        // Cancels the delayed back action and closes any video. Unless the renderer is gone,
        // history, cache and form data are cleared before the WebView is detached and destroyed.
        // CookieManager and WebStorage are process-wide, so their clearing affects every WebView
        // in the app, not just this one.
        if (disposed) return;
        disposed = true;
        ui.removeCallbacksAndMessages(null);
        hideVideo();
        if (web != null) {
            if (!rendererGone) {
                web.stopLoading();
                web.clearHistory();
                web.clearCache(true);
                web.clearFormData();
            }
            stage.removeView(web);
            web.destroy();
            web = null;
            CookieManager.getInstance().removeAllCookies(null);
            WebStorage.getInstance().deleteAllData();
        }
        super.dismiss();
    }

    private void hideKeyboard() {
        // Guards calls made before onCreate has built the field; the field's window token
        // identifies the dialog window to hide the keyboard from.
        if (address == null) return;
        InputMethodManager input = getContext().getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(address.getWindowToken(), 0);
    }

    private void addAction(Button button) {
        // Toolbar buttons get a fixed 48x46dp size with a 6dp end margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(46));
        params.setMarginEnd(dp(6));
        toolbar.addView(button, params);
    }

    private Button action(String label, String description, Runnable action) {
        Button button = new Button(getContext());
        button.setId(View.generateViewId());
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(16);
        button.setContentDescription(tr(description));
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setBackgroundTintList(null);
        button.setBackground(focusSurface());
        // ColorStateList uses the first matching row, so the disabled color, INK blended 28%
        // toward PANEL, wins over focused, and the empty row is the default.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_focused},
                new int[0]
        }, new int[]{blend(INK, PANEL, .28f), FOCUS_INK, INK}));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private StateListDrawable focusSurface() {
        // StateListDrawable also uses the first matching state, so the focused entry must come
        // before the empty default.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, surface(ACCENT));
        states.addState(new int[0], surface(PANEL));
        return states;
    }

    private static int contrastInk(int color) {
        // Relative luminance picks the ink; mid grey 0xFF808080 has a luminance of about 0.22,
        // which is at least 0.179, so it gets black ink.
        return Color.luminance(color) >= 0.179f ? Color.BLACK : Color.WHITE;
    }

    private static int blend(int first, int second, float secondAmount) {
        // Mixes per channel and drops alpha; for example blend(white, black, 0.22f) gives 255 *
        // 0.78 = 198.9, truncated to 198 in each channel.
        float firstAmount = 1f - secondAmount;
        return Color.rgb((int) (Color.red(first) * firstAmount + Color.red(second) * secondAmount),
                (int) (Color.green(first) * firstAmount + Color.green(second) * secondAmount),
                (int) (Color.blue(first) * firstAmount + Color.blue(second) * secondAmount));
    }

    private GradientDrawable surface(int color) {
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(color);
        surface.setCornerRadius(dp(8));
        return surface;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Every user-facing message and description passes through the injected translate function;
     * toolbar glyphs and bookmark titles are shown as they are.
     */
    private String tr(String text) { return translate.apply(text); }

    private int dp(int value) {
        // For example, at density 1.5, dp(45) is 67.5, which rounds to 68 pixels; at density 2.0,
        // dp(46) is 92 pixels.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private void hint(String text) {
        Toast.makeText(getContext(), tr(text), Toast.LENGTH_SHORT).show();
    }

    /**
     * Overlay that only draws the pointer: it takes no focus and is hidden from accessibility. x
     * and y are stage coordinates, with -1 meaning not yet placed.
     */
    private final class Cursor extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrow = new Path();
        private float x = -1f;
        private float y = -1f;

        Cursor() {
            super(BrowserDialog.this.getContext());
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setFocusable(false);
        }

        void centerIfNeeded() {
            // Re-centres when the point is unset or outside the current size, for example after
            // the stage shrinks, and always schedules a redraw.
            if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
                x = getWidth() / 2f;
                y = getHeight() / 2f;
            }
            invalidate();
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Re-checks the point on each resize so the cursor stays inside the new bounds.
            centerIfNeeded();
        }

        @Override protected void onDraw(Canvas canvas) {
            // The arrow's tip sits exactly at (x, y), the point where synthetic events land; it is
            // filled white and outlined with a 2dp dark stroke.
            arrow.reset();
            arrow.moveTo(x, y);
            arrow.lineTo(x + dp(4), y + dp(19));
            arrow.lineTo(x + dp(9), y + dp(13));
            arrow.lineTo(x + dp(17), y + dp(12));
            arrow.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawPath(arrow, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xFF172332);
            canvas.drawPath(arrow, paint);
        }
    }

    /**
     * Immutable entry whose icon is Base64 PNG data or empty. There is no equals method, so
     * duplicate URLs are detected elsewhere by comparing url fields.
     */
    private static final class Bookmark {
        final String title;
        final String url;
        final String icon;

        Bookmark(String title, String url) { this(title, url, ""); }

        Bookmark(String title, String url, String icon) {
            this.title = title;
            this.url = url;
            this.icon = icon;
        }
    }
}
