/*
 * Pairs a name with a double value, which Gson reads from the JSON keys name and value.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.google.gson.annotations.SerializedName;
import com.symevia.nnpredict.model.SerializableModel;

public class DomainItem extends SerializableModel {

    @SerializedName("value")
    public double value;

    @SerializedName("name")
    public String name;

}
