/*
 * Carries only an error code and message, read from the JSON keys error_code and error_msg.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.google.gson.annotations.SerializedName;
import com.symevia.nnpredict.model.SerializableModel;

public class RecordResult extends SerializableModel {

    @SerializedName("error_code")
    public int errorCode;

    @SerializedName("error_msg")
    public String errorMsg;

}
