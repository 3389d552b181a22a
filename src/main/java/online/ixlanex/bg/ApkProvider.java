/*
 * Serves the downloaded update APK to the system package installer through a content URI, reading
 * only from the "apk" folder in the app cache. Each entry point resolves the URI with arquivo,
 * which takes the last path segment as a plain file name. openFile then hands out a read-only
 * descriptor, query reports name and size, and getType always answers the package-archive MIME
 * type; insert, delete and update change nothing.
 */
package online.ixlanex.bg;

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
 * Entrega o APK baixado pro instalador do Android atraves de um "content://".
 */
public class ApkProvider extends ContentProvider {

    static final String MIME = "application/vnd.android.package-archive";

    /**
     * The install URI is built with this same authority, so the two must stay equal.
     */
    static String autoridade(Context c) { return c.getPackageName() + ".apkprovider"; }

    // Pasta unica do APK: o proprio provider so responde esta pasta.
    static File pasta(Context c) { return new File(c.getCacheDir(), "apk"); }

    // content://AUTORIDADE/<nome do arquivo>, so nomes simples (sem "/" ou "..")
    private File arquivo(Uri uri) throws FileNotFoundException {
        String nome = uri.getLastPathSegment();
        if (getContext() == null || nome == null || !nome.endsWith(".apk")
                || nome.contains("/") || nome.contains("..")) {
            throw new FileNotFoundException("nao");
        }
        File f = new File(pasta(getContext()), nome);
        if (!f.isFile()) throw new FileNotFoundException(nome);
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored: the file is opened read-only whatever the caller asks.
        return ParcelFileDescriptor.open(arquivo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) { return MIME; }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] sa, String o) {
        File f;
        // A rejected or missing file gives a null cursor instead of an exception.
        try { f = arquivo(uri); } catch (FileNotFoundException e) { return null; }
        MatrixCursor c = new MatrixCursor(new String[] {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        });
        c.addRow(new Object[] { f.getName(), f.length() });
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] sa) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] sa) { return 0; }
}
