/*
 * Maps a book search JSON response: the books array becomes bookList, which starts empty. Each
 * entry has an id, a title, a nested rating, and the alt link stored as url.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.google.gson.annotations.SerializedName;
import com.symevia.nnpredict.model.SerializableModel;

import java.util.ArrayList;

public class DoubanBookSearchResult extends SerializableModel {

    @SerializedName("books")
    public ArrayList<DoubanBookInfo> bookList = new ArrayList<>();

    public static class DoubanBookInfo extends SerializableModel {

        @SerializedName("id")
        public String id;

        @SerializedName("title")
        public String title;

        @SerializedName("rating")
        public BookRating rating;

        @SerializedName("alt")
        public String url;

    }

    public static final class BookRating extends SerializableModel {

        /**
         * Kept as text, so parse it before any numeric comparison.
         */
        @SerializedName("average")
        public String averagePoint;

    }
}
