/*
 * Pairs one domain item with the list of recognized entities read from ner_list; that list starts
 * empty rather than null.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.google.gson.annotations.SerializedName;
import com.symevia.nnpredict.model.SerializableModel;

import java.util.ArrayList;

public class IntentItem extends SerializableModel {

    @SerializedName("domain_item")
    public DomainItem domainItem;

    @SerializedName("ner_list")
    public ArrayList<NERItem> termItems = new ArrayList<>();

}
