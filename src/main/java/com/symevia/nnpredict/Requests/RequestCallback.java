/*
 * Typed callback delivering either a result or an error message.
 */
package com.symevia.nnpredict.Requests;

public interface RequestCallback<E> {
    void onSuccess(E event);
    void onError(String errorMsg);
}
