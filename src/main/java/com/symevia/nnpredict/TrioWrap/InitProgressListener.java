/*
 * Receives the outcome of initialisation: completion, or an error with a reason code.
 */
package com.symevia.nnpredict.TrioWrap;

public interface InitProgressListener {
    void onCompleted();
    void onError(String message, int reason);
}
