// Stand-in for the Android support library's android.support.v4.content.FileProvider
// (com.android.support:support-core-utils), which no registry we reach serves. It hands out
// content URIs for files in the app's files folder (Context.getFilesDir()) and serves them
// read-only. Registered in the manifest as a provider with the app's package name as authority.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shares files of the app's files folder as content://&lt;authority&gt;/files/&lt;relative path&gt;.
 */
public class FileProvider extends ContentProvider {

    /**
     * The library reads its roots from the manifest's paths XML; here one fixed files root.
     */
    private static final String FILES_PATH = "files";
    private static final String[] DEFAULT_COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    //----------------------------------------------------------------------------------------------
    // URI for a file
    //----------------------------------------------------------------------------------------------

    /**
     * Returns the content URI under the given authority for a file inside context.getFilesDir().
     * A file anywhere else (or the folder itself) is refused with an IllegalArgumentException.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        File root = FileProvider.canonical(context.getFilesDir());
        File target = FileProvider.canonical(file);

        List<String> segments = FileProvider.segmentsBelow(root, target);
        if (segments == null || segments.isEmpty()) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + target.getPath());
        }

        Uri.Builder builder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(FILES_PATH);
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    //----------------------------------------------------------------------------------------------
    // ContentProvider
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Opens the file behind the URI for reading; only mode "r" is served.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The library also opens files for writing ("w", "wt", "rw"); here only "r".
        if (!"r".equals(mode)) {
            throw new SecurityException("Files are shared read-only, not with mode " + mode);
        }
        File file = this.fileForUri(uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers OpenableColumns.DISPLAY_NAME and SIZE (all of them for a null projection, other
     * names are left out); one row when the file exists, none otherwise.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = this.fileForUri(uri);

        if (projection == null) {
            projection = DEFAULT_COLUMNS;
        }

        ArrayList<String> columns = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(OpenableColumns.DISPLAY_NAME);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(OpenableColumns.SIZE);
                values.add(file.length());
            }
        }

        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        // The library adds the row even for a missing file; here it does not.
        if (file.isFile()) {
            cursor.addRow(values.toArray());
        }
        return cursor;
    }

    /**
     * MIME type by the file name's extension: text/csv for .csv, application/octet-stream else.
     */
    @Override
    public String getType(Uri uri) {
        // The library looks every extension up in MimeTypeMap; here only csv gets a type.
        String name = uri.getLastPathSegment();
        if (name != null) {
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
                if (extension.equals("csv")) {
                    return "text/csv";
                }
            }
        }
        return DEFAULT_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library deletes the file and returns 1 or 0; here this throws.
        throw new UnsupportedOperationException("No external deletes");
    }

    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------

    /**
     * The file a URI handed out by getUriForFile stands for. A URI of another form is an
     * IllegalArgumentException; one that leads out of the files folder a SecurityException.
     */
    private File fileForUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !FILES_PATH.equals(segments.get(0))) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }

        File root = FileProvider.canonical(this.getContext().getFilesDir());
        File file = root;
        for (int i = 1; i < segments.size(); i++) {
            file = new File(file, segments.get(i));
        }
        file = FileProvider.canonical(file);

        List<String> below = FileProvider.segmentsBelow(root, file);
        if (below == null || below.isEmpty()) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    /**
     * The names leading from root down to file, or null when file is not inside root.
     */
    private static List<String> segmentsBelow(File root, File file) {
        ArrayList<String> segments = new ArrayList<>();
        File current = file;
        while (current != null && !current.equals(root)) {
            segments.add(0, current.getName());
            current = current.getParentFile();
        }
        return current == null ? null : segments;
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

}
