/*
 * Holds a Context and turns a words list plus custom info items into a list of TrioCard objects.
 * The cards are shown either in a CustomBottomSheetDialog, or in TrioCardActivity, which gets a
 * NerResult through an Intent extra and rebuilds the same cards with toCards.
 */
package com.symevia.uimodule;

import android.content.Context;
import android.content.Intent;

import com.symevia.nnpredict.TrioWrap.Model.NerResult;
import com.symevia.nnpredict.model.CustomInfoItem;
import com.symevia.uimodule.view.CustomBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened by the SDK's CardLauncher through reflection.
 */
public class TrioUi {
    /**
     * Key shared with TrioCardActivity, which reads the result back with getSerializableExtra.
     */
    static final String EXTRA_NER_RESULT = "ner_result";

    private Context mContext;

    public TrioUi(Context context) {
        mContext = context;
    }

    public void showCards(List<String> words, List<CustomInfoItem> customInfoItems) {
        new CustomBottomSheetDialog(mContext, toCards(words, customInfoItems)).show();
    }

    public void startCardActivity(NerResult nerResult) {
        Intent intent = new Intent(mContext, TrioCardActivity.class);
        intent.putExtra(EXTRA_NER_RESULT, nerResult);
        mContext.startActivity(intent);
    }

    /**
     * The card of the divided words comes first, then one card per custom info item.
     */
    static List<TrioCard> toCards(List<String> words, List<CustomInfoItem> customInfoItems) {
        // The words card is added even for an empty words list, so the result holds one more card
        // than customInfoItems, which must not be null.
        List<TrioCard> cards = new ArrayList<>();
        cards.add(TrioCard.fromWords(words));
        for (CustomInfoItem item : customInfoItems) {
            cards.add(TrioCard.fromItem(item));
        }
        return cards;
    }
}
