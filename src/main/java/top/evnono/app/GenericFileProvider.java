package top.evnono.app;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares files of the app's external Download folder (xml/file_paths) as content:// Uris, so the
 * package installer can read the downloaded update APK.
 */
public class GenericFileProvider extends ContentProvider {

    private static final String PATH_DOWNLOADS = "downloads";

    /**
     * The Uri is built under the authority this provider is registered with in the manifest.
     */
    public static Uri getUriForFile(Context context, File file) throws PackageManager.NameNotFoundException {
        String authority = context.getPackageManager()
                .getProviderInfo(new ComponentName(context, GenericFileProvider.class), 0).authority;
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath(PATH_DOWNLOADS).appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last segment names the file, so a Uri cannot leave the Download folder.
        File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return ParcelFileDescriptor.open(new File(directory, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
