/*
 * Gson model of one result card: SerializedName maps the answer's snake_case keys, such as view_id
 * and sub_titles, to these fields, and the nested classes mirror the data, title, subtitle and
 * button objects. Every class extends SerializableModel so a whole card can be serialized.
 */
package com.symevia.nnpredict.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One card of a result: viewId names the card template, e.g. "ui_tpl_35" for the calendar card.
 */
public class CustomInfoItem extends SerializableModel {

    @SerializedName("view_id")
    public String viewId;

    @SerializedName("type")
    public String type;

    @SerializedName("data")
    public CustomItemData data;

    public static class CustomItemData extends SerializableModel {

        @SerializedName("title")
        public CustomItemDataTitle title;

        /**
         * Left null when the answer omits sub_titles; readers such as TrioCard.fromItem check for
         * that.
         */
        @SerializedName("sub_titles")
        public ArrayList<CustomItemDataSubTitle> subTitles;

        @SerializedName("buttons")
        public ArrayList<CustomItemDataButton> buttons;

        public static class CustomItemDataTitle extends SerializableModel {
            @SerializedName("content")
            public String content;
        }

        public static class CustomItemDataSubTitle extends SerializableModel {
            @SerializedName("content")
            public String content;
        }

        public static class CustomItemDataButton extends SerializableModel {
            @SerializedName("content")
            public String content;
        }
    }
}
