/*
 * Maps a film search JSON response: the query, the tag, and the subjects array as
 * doubanFilmInfoList. Each entry holds an id, a title, the alt link as url and a nested rating.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.google.gson.annotations.SerializedName;
import com.symevia.nnpredict.model.SerializableModel;

import java.util.ArrayList;

public class DoubanFilmSearchResult extends SerializableModel {

    @SerializedName("query")
    public String query;

    @SerializedName("tag")
    public String tag;

    @SerializedName("subjects")
    public ArrayList<DoubanFilmInfo> doubanFilmInfoList = new ArrayList<>();

    public static final class DoubanFilmInfo extends SerializableModel {

        @SerializedName("id")
        public String id;

        /**
         * Starts as an empty FilmRating, so when the rating key is absent filmRating is non-null
         * with a null averagePoint.
         */
        @SerializedName("rating")
        public FilmRating filmRating = new FilmRating();

        @SerializedName("title")
        public String title;

        @SerializedName("alt")
        public String url;
    }

    public static final class FilmRating extends SerializableModel {

        @SerializedName("average")
        public String averagePoint;

    }
}
