package fi.solletia.player;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CloseableIterator;
import jcifs.SmbResource;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

final class NetworkPlaylists {
    final static class Entry {
        final String name;
        final boolean directory;

        Entry(String name, boolean directory) {
            this.name = name;
            this.directory = directory;
        }
    }

    private final String root;
    private final String user;
    private final String password;

    NetworkPlaylists(String address, String user, String password) throws IOException {
        String clean = address.trim()
            .replace('\\', '/')
            .replaceFirst("(?i)^smb://", "")
            .replaceFirst("^/+", "")
            .replaceFirst("/+$", "");
        String[] parts = clean.split("/", -1);
        if (parts.length < 2
            || !parts[0].matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,252}")) {
            throw new IOException("Anna tietokoneen ja jaetun kansion osoite.");
        }
        StringBuilder builder = new StringBuilder("smb://").append(parts[0]).append('/');
        for (int index = 1; index < parts.length; index++) {
            builder.append(segment(parts[index])).append('/');
        }
        root = builder.toString();
        this.user = user;
        this.password = password;
    }

    private static String segment(String value) throws IOException {
        if (value.isEmpty()
            || value.equals(".")
            || value.equals("..")
            || value.contains("/")
            || value.contains("\\")
            || value.indexOf('\u0000') >= 0) {
            throw new IOException("Virheellinen verkkojaon polku.");
        }
        return Uri.encode(value);
    }

    private BaseContext context() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("jcifs.smb.client.minVersion", "SMB202");
        properties.setProperty("jcifs.smb.client.maxVersion", "SMB311");
        properties.setProperty("jcifs.smb.client.dfs.disabled", "true");
        properties.setProperty("jcifs.smb.client.connTimeout", "6000");
        properties.setProperty("jcifs.smb.client.responseTimeout", "9000");
        properties.setProperty("jcifs.smb.client.soTimeout", "10000");
        return new BaseContext(new PropertyConfiguration(properties));
    }

    private CIFSContext credentials(BaseContext base) {
        if (user.isEmpty()) {
            return base.withAnonymousCredentials();
        }
        int domainSeparator = user.indexOf('\\');
        String domain = domainSeparator < 0 ? "" : user.substring(0, domainSeparator);
        String account = domainSeparator < 0 ? user : user.substring(domainSeparator + 1);
        return base.withCredentials(new NtlmPasswordAuthenticator(domain, account, password));
    }

    List<Entry> list(String folder) throws IOException {
        BaseContext context = context();
        try (SmbFile directory = new SmbFile(root + folder, credentials(context))) {
            List<Entry> entries = new ArrayList<>();
            try (CloseableIterator<SmbResource> children = directory.children()) {
                while (children.hasNext()) {
                    try (SmbResource child = children.next()) {
                        String name = child.getName().replaceFirst("/$", "");
                        boolean isDirectory = child.isDirectory();
                        if (isDirectory
                            || name.toLowerCase(Locale.ROOT).matches(".*\\.m3u8?")) {
                            entries.add(new Entry(name, isDirectory));
                        }
                    }
                }
            }
            entries.sort(Comparator
                .comparing((Entry entry) -> !entry.directory)
                .thenComparing(entry -> entry.name, String.CASE_INSENSITIVE_ORDER));
            return entries;
        } finally {
            context.close();
        }
    }

    String child(String folder, String name) throws IOException {
        return folder + segment(name) + "/";
    }

    void copy(String folder, String name, File output) throws IOException {
        BaseContext context = context();
        try (SmbFile source = new SmbFile(root + folder + segment(name), credentials(context));
            InputStream input = Catalog.limited(source.getInputStream(), Catalog.PLAYLIST_LIMIT);
            FileOutputStream stream = new FileOutputStream(output)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                stream.write(buffer, 0, read);
            }
        } finally {
            context.close();
        }
    }
}
