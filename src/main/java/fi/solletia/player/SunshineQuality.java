package fi.solletia.player;

/**
 * The picture qualities offered for PC streaming, lightest first. label is the Finnish key that
 * tr() translates, and bitrate is in kbps. Every size is 16:9, as the preview's letterbox assumes.
 */
enum SunshineQuality {
    LIGHT("Kevyt", 1280, 720, 30, 5_000),
    SHARP("Tarkka", 1920, 1080, 30, 10_000),
    SMOOTH("Sulava", 1920, 1080, 60, 20_000);

    final String label;
    final int width, height, fps, bitrate;

    SunshineQuality(String label, int width, int height, int fps, int bitrate) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
    }

    /** Language-neutral, for example "1920×1080 · 60 fps · 20 Mbit/s". */
    String details() {
        return width + "×" + height + " · " + fps + " fps · " + bitrate / 1000 + " Mbit/s";
    }

    /** The quality saved under name, or SHARP when the name is unknown. */
    static SunshineQuality saved(String name) {
        for (SunshineQuality quality : values()) if (quality.name().equals(name)) return quality;
        return SHARP;
    }
}
