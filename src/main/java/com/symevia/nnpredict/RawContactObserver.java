/*
 * Keeps the last seen version of every raw contact. When the contacts provider reports a change,
 * it reloads the NNPredict contact dictionary, but only if some contact is new or has a new
 * version and NNPredict is ready. The map is filled in the constructor and brought up to date by
 * each detectChanges call.
 */
package com.symevia.nnpredict;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.symevia.nnpredict.LocalPredict.NNPredict;

import java.util.HashMap;

public class RawContactObserver extends ContentObserver {
    private Context context;
    private HashMap<Long, Long> versions = new HashMap<>();

    public RawContactObserver(Context context) {
        // No Handler is given, so onChange runs on whatever thread the framework delivers it on.
        super(null);
        this.context = context;
        loadVersions();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (detectChanges()) {
            if (NNPredict.getInstance().ready) {
                NNPredict.contactDict = NNPredict.getInstance().loadContactDict();
            }
        }
    }

    public void loadVersions() {
        Cursor cursor = this.context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            Long rawId = Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
            long version = cursor.getLong(cursor.getColumnIndex("version"));
            this.versions.put(rawId, version);
        }
        cursor.close();
    }

    /**
     * Example: with {7 → 3} stored, a row for id 7 at version 4 updates the map and returns true.
     * Ids missing from the cursor are not compared, so a deletion alone returns false.
     */
    public boolean detectChanges() {
        boolean changed = false;
        Cursor cursor = this.context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            Long rawId = Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
            long curVersion = cursor.getLong(cursor.getColumnIndex("version"));
            if (this.versions.containsKey(rawId)) {
                if (this.versions.get(rawId).longValue() != curVersion) {
                    this.versions.put(rawId, curVersion);
                    changed = true;
                }
            }else{
                this.versions.put(rawId, curVersion);
                changed = true;
            }
        }
        cursor.close();
        return changed;
    }
}
