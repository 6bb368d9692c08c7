package com.symevia.uimodule;

import android.text.TextUtils;

import com.symevia.nnpredict.model.CustomInfoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts of one card: its title, subtitles and buttons.
 */
public class TrioCard {
    String title;
    /**
     * The lists start empty, so the adapter can loop over them without null checks.
     */
    List<String> subTitles = new ArrayList<>();
    List<String> buttons = new ArrayList<>();

    /**
     * The card of the divided words: the words, separated by spaces, are its title.
     */
    static TrioCard fromWords(List<String> words) {
        TrioCard card = new TrioCard();
        // The words ["a", "b"] give the title "a b"; the subtitles and buttons stay empty.
        card.title = TextUtils.join(" ", words);
        return card;
    }

    /**
     * The lists of data are null when the answer leaves them out.
     */
    static TrioCard fromItem(CustomInfoItem item) {
        TrioCard card = new TrioCard();
        // The data and its title must be non-null here; only the lists are checked.
        card.title = item.data.title.content;
        if (item.data.subTitles != null) {
            for (CustomInfoItem.CustomItemData.CustomItemDataSubTitle subTitle : item.data.subTitles) {
                // A null content is kept as a null entry.
                card.subTitles.add(subTitle.content);
            }
        }
        if (item.data.buttons != null) {
            for (CustomInfoItem.CustomItemData.CustomItemDataButton button : item.data.buttons) {
                card.buttons.add(button.content);
            }
        }
        return card;
    }
}
