/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It serves its own rows, one contact per raw contact, with the columns that
 * RawContactObserver (_id, version) and PredictUtils.getPhoneNameSet (display_name) read.
 * insert adds a raw contact (display_name, version 1); update on .../<id> bumps its version and
 * takes a new display_name; both notify ContactsContract.Contacts.CONTENT_URI. Registered with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts").
 */
package com.symevia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProviderStub extends ContentProvider {
    private static final List<String> COLUMNS = Arrays.asList("_id", "version", "display_name");
    private final List<Object[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? COLUMNS.toArray(new String[0]) : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[COLUMNS.indexOf(columns[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = rows.size() + 1;
        rows.add(new Object[]{id, 1L, values.getAsString("display_name")});
        notifyContacts();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Object[] row = rows.get((int) ContentUris.parseId(uri) - 1);
        row[1] = (Long) row[1] + 1;
        if (values.containsKey("display_name")) {
            row[2] = values.getAsString("display_name");
        }
        notifyContacts();
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyContacts() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
