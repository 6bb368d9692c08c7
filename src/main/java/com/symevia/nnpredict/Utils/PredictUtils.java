/*
 * Helpers around local prediction: reading contact names from the contacts provider, and
 * normalizing the entity types of a NerResult so any type outside the supported set becomes
 * NERType.OTHER. The local and remote variants check against different sets, and only the remote
 * one tolerates missing lists.
 */
package com.symevia.nnpredict.Utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.symevia.nnpredict.LocalPredict.NNPredict;
import com.symevia.nnpredict.TrioWrap.Model.NERItem;
import com.symevia.nnpredict.TrioWrap.Model.NERType;
import com.symevia.nnpredict.TrioWrap.Model.NerResult;

import java.util.HashSet;
import java.util.Set;

public class PredictUtils {

    /**
     * The display names of the device's contacts; empty when the contacts can't be read.
     */
    public static Set<String> getPhoneNameSet(Context context) {
        Set<String> names = new HashSet<>();
        // Only DISPLAY_NAME is projected, so column 0 below is that name.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return names;
        }
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            if (name != null) {
                // Names are trimmed and kept in a set, so names that differ only by surrounding
                // spaces count once.
                names.add(name.trim());
            }
        }
        cursor.close();
        return names;
    }

    /**
     * Adds the calendar card, then leaves only the types the local engine supports.
     */
    public static void localRequestResultPostProcess(NerResult result) {
        // Calendar cards are added before the type filter runs over the items.
        NNPredict.getInstance().addCalendarItems(result);
        for (NerResult.NerResultItem item : result.resultItems) {
            for (NERItem nerItem : item.nerItems) {
                if (!NERType.isValidLocalNer(nerItem.ner)) {
                    nerItem.ner = NERType.OTHER;
                }
            }
        }
    }

    public static void remoteRequestResultPostProcess(NerResult result) {
        // A remote answer may omit resultItems or nerItems, so both are checked for null here.
        if (result.resultItems == null) {
            return;
        }
        for (NerResult.NerResultItem item : result.resultItems) {
            if (item.nerItems == null) {
                continue;
            }
            for (NERItem nerItem : item.nerItems) {
                if (!NERType.isValidNer(nerItem.ner)) {
                    nerItem.ner = NERType.OTHER;
                }
            }
        }
    }
}
