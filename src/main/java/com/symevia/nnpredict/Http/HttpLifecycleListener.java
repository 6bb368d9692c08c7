/*
 * Marks the start and the end of an operation.
 */
package com.symevia.nnpredict.Http;

public interface HttpLifecycleListener {
    void onStart();
    void onEnd();
}
