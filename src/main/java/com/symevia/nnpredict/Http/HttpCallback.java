/*
 * Receives either a typed result or an error message.
 */
package com.symevia.nnpredict.Http;

public interface HttpCallback<E> {
    void onSuccess(E result);

    void onError(String error);
}
