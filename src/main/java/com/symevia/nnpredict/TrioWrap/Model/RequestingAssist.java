/*
 * Holds one public mutable query string; reset restores its starting value.
 */
package com.symevia.nnpredict.TrioWrap.Model;

public class RequestingAssist<T> {

    public String requestingQuery = "";

    public void reset() {
        requestingQuery = "";
    }
}
