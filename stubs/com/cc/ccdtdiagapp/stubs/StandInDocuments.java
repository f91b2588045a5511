package com.cc.ccdtdiagapp.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A stand-in for the device's shared storage as the system's document picker hands it to apps (a
 * host part, not the app): the document queries, reads and deletes of the external storage
 * authority, over one folder of the test machine. Document ids are "primary:" plus the path below
 * that folder, as on a device. A plain provider, because Robolectric's resolver queries in the
 * form that DocumentsProvider refuses.
 */
public class StandInDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    private static File storage;

    /**
     * Registers the provider with the storage kept in this folder.
     */
    public static void install(File folder) {
        storage = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(StandInDocuments.class).create(info);
    }

    /** The tree the picker returns when the user picks this folder below the storage. */
    public static Uri treeUri(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A document, or the children of one (a ".../children" uri), with the columns asked for.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        String id = DocumentsContract.getDocumentId(uri);
        File f = file(id);
        if (!f.exists()) {
            return cursor;
        }
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = f.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                cursor.addRow(row(columns, id + "/" + children[i].getName(), children[i]));
            }
        } else {
            cursor.addRow(row(columns, id, f));
        }
        return cursor;
    }

    /** DocumentsContract.deleteDocument comes here. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            if (!file(DocumentsContract.getDocumentId(uri)).delete()) {
                throw new IllegalStateException("not deleted: " + uri);
            }
        }
        return new Bundle();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    private static File file(String documentId) {
        return new File(storage, documentId.substring(documentId.indexOf(':') + 1));
    }

    private static Object[] row(String[] columns, String documentId, File f) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i]) {
                case Document.COLUMN_DOCUMENT_ID:
                    row[i] = documentId;
                    break;
                case Document.COLUMN_DISPLAY_NAME:
                    row[i] = f.getName();
                    break;
                case Document.COLUMN_MIME_TYPE:
                    row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip";
                    break;
                case Document.COLUMN_SIZE:
                    row[i] = f.length();
                    break;
                case Document.COLUMN_FLAGS:
                    row[i] = Document.FLAG_SUPPORTS_DELETE;
                    break;
                default:
                    break;
            }
        }
        return row;
    }
}
