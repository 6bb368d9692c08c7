/*
 * Holds a word-division response that Gson maps from snake_case JSON keys: a log ID, an error code
 * and message, the query, and a list of entries. Each entry pairs a word list with a list of
 * token-and-tag pairs.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.google.gson.annotations.SerializedName;
import com.symevia.nnpredict.model.SerializableModel;

import java.util.ArrayList;

public class DivideResult extends SerializableModel {

    /**
     * Defaults to true; the local divide path sets it false, and the remote path sets it true
     * again.
     */
    public boolean fromRemote = true;

    @SerializedName("log_id")
    public String logID;

    @SerializedName("error_code")
    public int errorCode;

    @SerializedName("error_msg")
    public String errorMsg;

    @SerializedName("query")
    public String query;

    @SerializedName("result_list")
    public ArrayList<SentenceDivideResult> sentenceDivideResults;

    public static class SentenceDivideResult extends SerializableModel {

        @SerializedName("divided_list")
        public ArrayList<String> wordsDividedList;

        @SerializedName("term_list")
        public ArrayList<NerDivideItem> nerDividedList;

    }

    public static class NerDivideItem extends SerializableModel {

        @SerializedName("token")
        public String token;

        @SerializedName("ner")
        public String ner;
    }
}
