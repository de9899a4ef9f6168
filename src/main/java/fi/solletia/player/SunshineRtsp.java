/*
 * Runs a fixed, numbered sequence of RTSP requests against a streaming host and returns the
 * response headers that the media stage needs. negotiate sends OPTIONS, DESCRIBE, three SETUPs
 * (audio, video and control), an ANNOUNCE carrying an SDP built from the requested quality, and
 * then PLAY. Each request goes through exchange, which labels failures with the method and CSeq,
 * and then through send, which opens a fresh TCP connection for that one request. The session id
 * from the audio SETUP must be echoed in every later request, so audio is set up first. Header
 * names are stored lower-cased, and the video map is returned with selected audio and control
 * values merged in.
 */
package fi.solletia.player;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helper that is never instantiated; because each request connects anew, nothing is shared
 * between negotiations.
 */
final class SunshineRtsp {
    private SunshineRtsp() {}

    /**
     * Returns the video SETUP headers plus four extra keys: audio-ping, audio-transport,
     * control-transport and control-connect-data. Any of these is null when the host omitted the
     * matching header. A non-200 reply, a timeout or a malformed response ends the whole
     * negotiation with an IOException.
     */
    static Map<String, String> negotiate(String host, int port, SunshineQuality quality) throws IOException {
        final String uri;
        try {
            uri = new URI("rtsp", null, host, port, "/", null, null).toASCIIString();
        } catch (URISyntaxException error) {
            throw new IOException("Invalid RTSP destination", error);
        }
        // The OPTIONS reply is discarded; only its 200 status matters, since send throws on any
        // other status.
        exchange(host, port, uri, "OPTIONS", 1, "", "", new HashMap<>());
        String description = exchange(host, port, uri, "DESCRIBE", 2, "", "", new HashMap<>());
        if (description.trim().isEmpty()) throw new IOException("Sunshine returned an empty RTSP description");
        // Matches an encryptionRequested value whose last digit is 2, 4, 6 or 7 and is followed by
        // whitespace or the end of the text. For example, encryptionRequested:6 is rejected and
        // encryptionRequested:1 passes.
        if (description.matches("(?s).*encryptionRequested:[0-9]*[2467](?:\\s.*|$)")) throw new IOException("Sunshine requested media encryption");
        Map<String, String> audio = new HashMap<>();
        Map<String, String> video = new HashMap<>();
        String transport = "Transport: unicast;X-GS-ClientPort=50000-50001\r\n";
        exchange(host, port, "streamid=audio/0/0", "SETUP", 3, transport, "", audio);
        // send lower-cased every header name, so the Session header is found under session.
        String session = audio.get("session");
        if (session == null || session.isEmpty()) throw new IOException("Sunshine did not supply an RTSP session");
        // Keeps only the text before the first semicolon, so abc123;timeout=90 becomes Session:
        // abc123.
        String sessionHeader = "Session: " + session.split(";", 2)[0] + "\r\n";
        exchange(host, port, "streamid=video/0/0", "SETUP", 4, sessionHeader + transport, "", video);
        Map<String, String> control = new HashMap<>();
        exchange(host, port, "streamid=control/13/0", "SETUP", 5, sessionHeader + transport, "", control);
        // Viewport size, frame rate and bitrate come from quality; every other attribute is fixed.
        String sdp = "v=0\r\no=SolleTia 0 14 IN IP4 0.0.0.0\r\ns=SolleTia\r\n"
                + "a=x-nv-video[0].clientViewportWd:" + quality.width + " \r\n"
                + "a=x-nv-video[0].clientViewportHt:" + quality.height + " \r\n"
                + "a=x-nv-video[0].maxFPS:" + quality.fps + " \r\n"
                + "a=x-nv-video[0].packetSize:1024 \r\n"
                + "a=x-nv-vqos[0].bw.maximumBitrateKbps:" + quality.bitrate + " \r\n"
                + "a=x-nv-video[0].videoEncoderSlicesPerFrame:1 \r\n"
                + "a=x-nv-video[0].maxNumReferenceFrames:1 \r\n"
                + "a=x-nv-vqos[0].bitStreamFormat:0 \r\n"
                + "a=x-nv-general.useReliableUdp:13 \r\n"
                + "a=x-nv-audio.surround.numChannels:2 \r\n"
                + "a=x-nv-audio.surround.channelMask:3 \r\n"
                + "a=x-nv-audio.surround.AudioQuality:0 \r\n"
                + "a=x-nv-aqos.packetDuration:5 \r\n"
                + "a=x-ml-general.featureFlags:2 \r\n"
                + "a=x-ss-general.encryptionEnabled:1 \r\nt=0 0\r\n"
                + "m=video 47998 \r\n";
        // send derives Content-length from body.length(), which matches the byte count only
        // because this SDP is pure ASCII.
        exchange(host, port, "streamid=control/13/0", "ANNOUNCE", 6, sessionHeader + "Content-type: application/sdp\r\n", sdp, new HashMap<>());
        exchange(host, port, "/", "PLAY", 7, sessionHeader, "", new HashMap<>());
        // Copied under new names so callers need only one map; a header missing from audio or
        // control is stored as null.
        video.put("audio-ping", audio.get("x-ss-ping-payload"));
        video.put("audio-transport", audio.get("transport"));
        video.put("control-transport", control.get("transport"));
        video.put("control-connect-data", control.get("x-ss-connect-data"));
        return video;
    }

    /**
     * Labels a failure with its step, for example SETUP (4) · RTSP SETUP: RTSP/1.0 454 Session Not
     * Found. The original exception is kept as the cause.
     */
    private static String exchange(
            String host,
            int port,
            String path,
            String method,
            int cseq,
            String headers,
            String body,
            Map<String, String> responseHeaders) throws IOException {
        try {
            return send(host, port, path, method, cseq, headers, body, responseHeaders);
        } catch (IOException error) {
            throw new IOException(method + " (" + cseq + ") · " + error.getMessage(), error);
        }
    }

    /**
     * Writes one request as ASCII, requires a 200 status line, copies the headers into
     * responseHeaders and returns the body. The body is read by Content-Length; without that
     * header, a DESCRIBE reply is read until the connection closes, and any other method returns
     * an empty string.
     */
    private static String send(
            String host,
            int port,
            String path,
            String method,
            int cseq,
            String headers,
            String body,
            Map<String, String> responseHeaders) throws IOException {
        try (Socket socket = new Socket()) {
            // Both the connect and every read time out after four seconds, so an unresponsive host
            // fails this step instead of blocking it.
            socket.connect(new InetSocketAddress(host, port), 4_000);
            socket.setSoTimeout(4_000);
            String request = method + " " + path + " RTSP/1.0\r\n"
                    + "CSeq: " + cseq + "\r\nX-GS-ClientVersion: 14\r\nHost: " + host
                    + "\r\nAccept: application/sdp\r\n" + headers
                    + (body.isEmpty() ? "" : "Content-length: " + body.length() + "\r\n")
                    + "\r\n" + body;
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            // Buffered so that line() can read one byte at a time cheaply; the same stream then
            // serves the body, so no already-buffered bytes are lost.
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            String first = line(input);
            // A status line of RTSP/1.0 200 OK or a bare RTSP/1.0 200 passes, while RTSP/1.0 404
            // Not Found throws.
            if (!first.matches("RTSP/1\\.0 200(?: .*)?")) throw new IOException("RTSP " + method + ": " + first);
            int contentLength = -1;
            // The loop ends at the blank line; a 65th non-empty header line throws before it is
            // stored.
            for (int header = 0; ; header++) {
                String value = line(input);
                if (value.isEmpty()) break;
                if (header >= 64) throw new IOException("Too many RTSP headers");
                int separator = value.indexOf(':');
                // Lines with no colon, or with a colon in first position, are not stored; a
                // repeated header keeps its last value.
                if (separator > 0) responseHeaders.put(value.substring(0, separator).toLowerCase(Locale.ROOT), value.substring(separator + 1).trim());
                if (value.toLowerCase(Locale.ROOT).startsWith("content-length:")) try {
                    // Content-Length: abc and Content-Length: -5 both become IOException.
                    contentLength = Integer.parseInt(value.substring(value.indexOf(':') + 1).trim());
                    if (contentLength < 0) throw new NumberFormatException("Negative length");
                } catch (NumberFormatException error) {
                    throw new IOException("Invalid RTSP response length", error);
                }
            }
            if (contentLength == -1) {
                // Without Content-Length, a DESCRIBE body runs until the connection closes.
                if (!"DESCRIBE".equals(method)) return "";
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (out.size() + read > 65_536) throw new IOException("RTSP description is too large");
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            // Caps the body at 64 KiB, so a large declared length cannot force a large allocation.
            if (contentLength < 0 || contentLength > 65_536) throw new IOException("Invalid RTSP response length");
            byte[] data = new byte[contentLength];
            // readFully blocks until every byte arrives, or throws EOFException if the connection
            // closes early.
            new DataInputStream(input).readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads bytes up to a newline, decodes them as ASCII and trims the result, which also drops
     * the carriage return of CRLF. The blank line that ends the headers therefore comes back
     * empty. End of stream before a newline throws EOFException, and a line with no newline within
     * 4096 bytes throws as well.
     */
    private static String line(BufferedInputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int value;
        for (int i = 0; i < 4_096; i++) {
            value = input.read();
            if (value == -1) throw new EOFException("Incomplete RTSP response");
            if (value == '\n') return new String(output.toByteArray(), StandardCharsets.US_ASCII).trim();
            output.write(value);
        }
        throw new IOException("RTSP header is too long");
    }

}
