package fi.solletia.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads channel logos off the UI thread into a small memory cache. A badge shows the channel's
 * initials until its logo arrives, or for good when there is no logo or it fails to load.
 */
final class ChannelLogos {
    private static final int MAX_BYTES = 1024 * 1024;
    /** Logos are decoded down by powers of two while both sides stay at least this many pixels. */
    private static final int TARGET_PIXELS = 160;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newFixedThreadPool(2);
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** Addresses that failed once are not fetched again while this instance lives. */
    private final Set<String> failed = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Called on the UI thread. A null channel clears the badge. The badge remembers the logo it
     * now wants, so a late result for a channel the row showed before is dropped.
     */
    void bind(Badge badge, Catalog.Channel channel) {
        String address = channel == null ? "" : channel.logo;
        badge.wanted = address;
        Bitmap cached = address.isEmpty() ? null : cache.get(address);
        badge.show(channel == null ? "" : initials(channel.name), cached);
        if (cached != null || address.isEmpty() || failed.contains(address)
            || loader.isShutdown()) return;
        loader.execute(() -> {
            // A row rebound before this task started no longer needs the logo.
            if (!address.equals(badge.wanted)) return;
            Bitmap bitmap = cache.get(address);
            if (bitmap == null) bitmap = load(address);
            if (bitmap == null) {
                failed.add(address);
                return;
            }
            cache.put(address, bitmap);
            Bitmap loaded = bitmap;
            ui.post(() -> {
                if (address.equals(badge.wanted)) badge.show(badge.initials, loaded);
            });
        });
    }

    /** Stops the loads and drops queued results and cached bitmaps. */
    void close() {
        loader.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        cache.evictAll();
    }

    private static Bitmap load(String address) {
        byte[] data;
        try (InputStream input = Catalog.limited(Catalog.open(address), MAX_BYTES)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
            data = output.toByteArray();
        } catch (IOException ignored) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= TARGET_PIXELS
            && options.outHeight / (sample * 2) >= TARGET_PIXELS) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** "FI: Yle TV1 HD" gives "YT"; a single word gives its first two characters. */
    private static String initials(String name) {
        String[] words = ChannelCleanup.identify(name).base.split(" ");
        String text = words.length == 1 ? start(words[0], 2)
            : start(words[0], 1) + start(words[1], 1);
        return text.toUpperCase(Locale.ROOT);
    }

    /** The first count code points, so an emoji is not cut in half. */
    private static String start(String word, int count) {
        int points = Math.min(count, word.codePointCount(0, word.length()));
        return word.substring(0, word.offsetByCodePoints(0, points));
    }

    /**
     * Draws the logo scaled to fit inside the padding, or else the initials centred in the
     * given colour. The caller sets the background.
     */
    static final class Badge extends View {
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint image = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF area = new RectF();
        /** Written on the UI thread and read by the loader threads. */
        volatile String wanted = "";
        String initials = "";
        private Bitmap logo;

        Badge(Context context, int padding, int color, float textSize) {
            super(context);
            setPadding(padding, padding, padding, padding);
            text.setColor(color);
            text.setTextAlign(Paint.Align.CENTER);
            text.setFakeBoldText(true);
            text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                context.getResources().getDisplayMetrics()));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void show(String initials, Bitmap logo) {
            if (initials.equals(this.initials) && logo == this.logo) return;
            this.initials = initials;
            this.logo = logo;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float left = getPaddingLeft(), top = getPaddingTop();
            float width = getWidth() - left - getPaddingRight();
            float height = getHeight() - top - getPaddingBottom();
            if (width <= 0 || height <= 0) return;
            if (logo != null) {
                float scale = Math.min(width / logo.getWidth(), height / logo.getHeight());
                float drawnWidth = logo.getWidth() * scale, drawnHeight = logo.getHeight() * scale;
                area.set(left + (width - drawnWidth) / 2, top + (height - drawnHeight) / 2,
                    left + (width + drawnWidth) / 2, top + (height + drawnHeight) / 2);
                canvas.drawBitmap(logo, null, area, image);
            } else if (!initials.isEmpty()) {
                // The baseline is moved down by half the ascent and descent so the text sits in
                // the vertical middle.
                float baseline = top + height / 2 - (text.ascent() + text.descent()) / 2;
                canvas.drawText(initials, left + width / 2, baseline, text);
            }
        }
    }
}
