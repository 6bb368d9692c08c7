/*
 * Unpacks the serialized NerResult from its launch Intent, merges the words and custom info items
 * of all its result items in order, and shows them as cards in a full-screen ListView, with
 * TrioUi.toCards putting the single words card first.
 */
package com.symevia.uimodule;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.symevia.nnpredict.TrioWrap.Model.NerResult;
import com.symevia.nnpredict.model.CustomInfoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cards of the NerResult that TrioUi.startCardActivity passes in the Intent.
 */
public class TrioCardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NerResult nerResult = (NerResult) getIntent().getSerializableExtra(TrioUi.EXTRA_NER_RESULT);
        List<String> words = new ArrayList<>();
        List<CustomInfoItem> customInfoItems = new ArrayList<>();
        // The Intent must carry the result as startCardActivity puts it, while the null checks let
        // any item lack words or custom info items.
        for (NerResult.NerResultItem item : nerResult.resultItems) {
            if (item.words != null)
                words.addAll(item.words);
            if (item.customInfoItems != null)
                customInfoItems.addAll(item.customInfoItems);
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new GeneralCardAdapter(this, TrioUi.toCards(words, customInfoItems)));
        setContentView(listView);
    }
}
