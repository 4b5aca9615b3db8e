package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the system's MediaStore provider (authority "media"), which Robolectric lacks.
 * Tests and the start register it. Each image is one file in a local folder, named
 * "id-display name", so the folder alone holds the rows: insert makes the file, query lists
 * _id, _display_name and _data, openFile opens it, delete removes it.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};

    private File folder() {
        File dir = new File(getContext().getFilesDir(), "media-standin");
        dir.mkdirs();
        return dir;
    }

    private File[] files() {
        File[] files = folder().listFiles();
        files = files == null ? new File[0] : files;
        Arrays.sort(files, (a, b) -> Long.compare(idOf(a), idOf(b)));
        return files;
    }

    private static long idOf(File f) {
        return Long.parseLong(f.getName().substring(0, f.getName().indexOf('-')));
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        for (File f : files()) {
            if (idOf(f) == id) {
                return f;
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File[] files = files();
        long id = files.length == 0 ? 1 : idOf(files[files.length - 1]) + 1;
        String name = values != null && values.getAsString(MediaStore.Images.Media.DISPLAY_NAME) != null
                ? values.getAsString(MediaStore.Images.Media.DISPLAY_NAME) : "image.png";
        File file = new File(folder(), id + "-" + name.replace('/', '_'));
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, selection arguments and sort order are ignored, unlike the system provider,
        // which filters and sorts by them; rows come in id order.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        boolean one = uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
        for (File f : files()) {
            if (one && idOf(f) != ContentUris.parseId(uri)) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.Images.Media._ID: row[i] = idOf(f); break;
                    case MediaStore.Images.Media.DISPLAY_NAME: row[i] = f.getName().substring(f.getName().indexOf('-') + 1); break;
                    case MediaStore.Images.Media.DATA: row[i] = f.getAbsolutePath(); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            // Writes none of the values, unlike the system provider; it only returns 1 when the
            // row's file exists.
            return fileFor(uri).exists() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return fileFor(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Fixed for every uri, unlike the system provider, whose answer depends on the uri.
        return "image/png";
    }
}
