package io.github.quaritor.razdor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * The documents provider's part in the file tests: it serves the files below a folder, each
 * document's id being its path there. Document and tree URIs of DocumentsContract are understood,
 * with the columns that the app asks for.
 */
public class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "io.github.quaritor.razdor.test.documents";
    /** The folder whose files are served. */
    static File base;
    /** When 0 or more, the size reported for every file instead of its length. */
    static long reportedSize = -1;

    static Uri document(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A children URI lists the folder's files, any other URI gives the document's one row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor rows = new MatrixCursor(projection);
        if (path.get(path.size() - 1).equals("children")) {
            String dir = path.get(path.size() - 2);
            String[] names = new File(base, dir).list();
            Arrays.sort(names);
            for (String name : names) addRow(rows, dir + "/" + name);
        } else {
            addRow(rows, path.get(path.size() - 1));
        }
        return rows;
    }

    private static void addRow(MatrixCursor rows, String id) {
        File file = new File(base, id);
        Object[] row = new Object[rows.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            String column = rows.getColumnName(i);
            if (column.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID)) row[i] = id;
            else if (column.equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME)) row[i] = file.getName();
            else if (column.equals(DocumentsContract.Document.COLUMN_MIME_TYPE)) row[i] = file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
            else if (column.equals(DocumentsContract.Document.COLUMN_SIZE)) row[i] = reportedSize >= 0 ? reportedSize : file.length();
        }
        rows.addRow(row);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        return ParcelFileDescriptor.open(new File(base, path.get(path.size() - 1)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
