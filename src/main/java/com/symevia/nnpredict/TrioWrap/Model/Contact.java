/*
 * Holds one contact record as public fields with no behavior; both IDs default to zero.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.symevia.nnpredict.model.SerializableModel;

public class Contact extends SerializableModel {

    public long rawContactID;

    public long contactID;

    //display name
    public String name;

    //phone number
    public String phone;
}
