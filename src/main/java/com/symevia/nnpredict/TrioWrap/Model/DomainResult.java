/*
 * Groups results as items, each pairing a list of words with a list of domain items; every list is
 * created empty at construction.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.symevia.nnpredict.model.SerializableModel;

import java.util.ArrayList;

public class DomainResult extends SerializableModel {

    public ArrayList<DomainResultItem> domainResultItems = new ArrayList<>();

    public static class DomainResultItem extends SerializableModel {

        public ArrayList<String> words = new ArrayList<>();

        public ArrayList<DomainItem> domainItems = new ArrayList<>();
    }
}
