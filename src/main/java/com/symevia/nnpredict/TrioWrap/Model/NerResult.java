/*
 * Holds an entity-recognition response mapped by Gson: a log ID, the error fields, the query, and
 * result entries. Each entry bundles a word list, the recognized entities, domain items and custom
 * info items; any list whose key is missing stays null.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.google.gson.annotations.SerializedName;
import com.symevia.nnpredict.model.CustomInfoItem;
import com.symevia.nnpredict.model.SerializableModel;

import java.util.ArrayList;

public class NerResult extends SerializableModel {

    /**
     * Defaults to true; local recognition in TrioRequestHelper sets it false before
     * post-processing.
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
    public ArrayList<NerResultItem> resultItems;

    public static class NerResultItem extends SerializableModel {

        @SerializedName("divided_list")
        public ArrayList<String> words;

        @SerializedName("term_list")
        public ArrayList<NERItem> nerItems;

        @SerializedName("domain_list")
        public ArrayList<DomainItem> domainItems;

        @SerializedName("custom_info_list")
        public ArrayList<CustomInfoItem> customInfoItems;
    }
}
