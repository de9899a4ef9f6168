/*
 * Asks the Finnish Meteorological Institute's open WFS service for an hourly point temperature
 * forecast for a place name, then reads the first usable value from the XML reply.
 */
package fi.solletia.player;

import android.net.Uri;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

final class LocalWeather {
    private LocalWeather() {
    }

    static int temperature(String location) throws Exception {
        Uri uri = Uri.parse("https://opendata.fmi.fi/wfs").buildUpon()
                .appendQueryParameter("service", "WFS")
                .appendQueryParameter("version", "2.0.0")
                .appendQueryParameter("request", "getFeature")
                .appendQueryParameter("storedquery_id", "fmi::forecast::harmonie::surface::point::simple")
                .appendQueryParameter("place", location)
                .appendQueryParameter("parameters", "Temperature")
                .appendQueryParameter("timestep", "60")
                .build();
        // The place is encoded by appendQueryParameter. The reply is passed through
        // Catalog.limited with a cap of 512 << 10 = 524,288 bytes.
        try (InputStream input = Catalog.limited(Catalog.open(uri.toString()), 512 << 10)) {
            return parse(input);
        }
    }

    /**
     * Returns the first ParameterValue within -100..70, rounded, so "3.6" gives 4. A non-numeric
     * value is skipped, and so is NaN, which parses without error but is not finite. IOException
     * follows if no value qualifies. With namespaces on, getName gives the local name without a
     * prefix.
     */
    static int parse(InputStream input) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(input, null);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
             event = parser.next()) {
            if (event != XmlPullParser.START_TAG || !"ParameterValue".equals(parser.getName())) continue;
            try {
                float value = Float.parseFloat(parser.nextText());
                if (Float.isFinite(value) && value >= -100 && value <= 70)
                    return Math.round(value);
            } catch (NumberFormatException ignored) {
            }
        }
        throw new IOException("Temperature unavailable");
    }
}
