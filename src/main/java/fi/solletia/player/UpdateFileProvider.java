package fi.solletia.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update APK, read-only, to the package installer. The provider is not
 * exported; the installer reads it through the URI grant that comes with the install intent.
 * Public because the framework creates it by reflection.
 */
public final class UpdateFileProvider extends ContentProvider {
    private static final String NAME = "SolleTia-update.apk";

    /** The one file: downloadUpdate writes it and the installer reads it. */
    static File file(Context context) {
        return new File(context.getCacheDir(), NAME);
    }

    /** {@code content://<package>.updates/SolleTia-update.apk}; the authority is the manifest entry's. */
    static Uri uri(Context context) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates")
                .appendPath(NAME).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode is answered with a read-only descriptor, so the installer can never change the
        // file.
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // A null projection means both columns, in the order below.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        File file = file(getContext());
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int index = 0; index < projection.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) row[index] = NAME;
            else if (OpenableColumns.SIZE.equals(projection[index])) row[index] = file.length();
        }
        // With no downloaded file the cursor has no rows.
        if (file.isFile()) cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
