/*
 * Receives a prediction or an error from NNPredict, which posts errors to the main thread.
 */
package com.symevia.nnpredict.LocalPredict;

import com.symevia.nnpredict.TrioWrap.Model.NerResult;

public interface PredictCallback {
    void onResult(NerResult ret);
    void onError(String error);
}
