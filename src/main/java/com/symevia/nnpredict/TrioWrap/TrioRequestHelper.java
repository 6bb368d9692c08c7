/*
 * Runs word division and entity recognition for a query, either on the device or through
 * RequestApi, and hands the result to the caller's RequestCallback. An asynchronous callback
 * delivers only while its query (for division) or its text (for recognition) still equals,
 * ignoring case, the requestingQuery of the matching assist object on Trio. Otherwise the result
 * is dropped, and a recheck inside a synchronized block on that object catches a concurrent
 * change. A failed remote request falls back to the local path with the same callback. Listeners
 * get onStart before each asynchronous remote request and onEnd when it answers.
 */
package com.symevia.nnpredict.TrioWrap;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;

import com.symevia.nnpredict.Friso.FrisoWrapper;
import com.symevia.nnpredict.Http.HttpLifecycleListener;
import com.symevia.nnpredict.LocalPredict.NNPredict;
import com.symevia.nnpredict.LocalPredict.PredictCallback;
import com.symevia.nnpredict.Requests.RequestApi;
import com.symevia.nnpredict.Requests.RequestCallback;
import com.symevia.nnpredict.TrioWrap.Model.DivideResult;
import com.symevia.nnpredict.TrioWrap.Model.NerResult;
import com.symevia.nnpredict.Utils.PredictUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrioRequestHelper {

    private Context context;
    private AssetManager assetManager;
    /**
     * Read each time a remote call starts and passed to RequestApi, so setCredentials affects only
     * requests started afterwards.
     */
    private String userId, appKey;
    private Activity activity;
    /**
     * Set together by setCardStyle; reset turns cardEnabled back to false but keeps cardStyle.
     */
    private boolean cardEnabled;
    private Trio.CardStyle cardStyle;
    private FrisoWrapper frisoWrapper = FrisoWrapper.getInstance();
    /**
     * Notified in insertion order by notifyStart and notifyEnd; addListener keeps the entries
     * distinct.
     */
    private List<HttpLifecycleListener> listeners;

    /**
     * The asset manager is handed to the segmenter on every local divide; the listener list starts
     * empty.
     */
    public TrioRequestHelper(Context context, String userId, String appKey, AssetManager assetManager) {
        this.context = context;
        this.assetManager = assetManager;
        this.userId = userId;
        this.appKey = appKey;
        this.listeners = new ArrayList<>();
    }

    public void setCredentials(String userId, String appKey) {
        this.userId = userId;
        this.appKey = appKey;
    }

    /**
     * This activity is what recognizeRemote passes to CardLauncher.showCards when cards are
     * enabled.
     */
    void setActivity(Activity activity) {
        this.activity = activity;
    }

    Activity getActivity() {
        return this.activity;
    }

    void setCardStyle(boolean enableCard, Trio.CardStyle style) {
        this.cardEnabled = enableCard;
        this.cardStyle = style;
    }

    /**
     * Turns cards off and drops all listeners; credentials, activity and cardStyle stay as they
     * are.
     */
    void reset() {
        cardEnabled = false;
        listeners.clear();
    }

    /**
     * List.contains compares with equals, so adding the same listener twice still notifies it only
     * once per event.
     */
    void addListener(HttpLifecycleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Splits the query with the on-device segmenter, then merges segments through
     * NNPredict.segMerger. The result is a DivideResult with fromRemote false and exactly one
     * sentence entry. Listeners are not notified on this path.
     */
    void divideLocally(@NonNull final String query, final RequestCallback<DivideResult> requestCallback) {
        frisoWrapper.getDividedString(assetManager, query, new RequestCallback<String[]>() {
            private void handleDivided(String[] result) {
                // A null or empty word array, or a query that is no longer current, goes through
                // onError. onError forwards the error only if the query is still current, so a
                // stale query produces no callback at all.
                if (result == null || result.length == 0 || !query.equalsIgnoreCase(Trio.requestingAssistForDivide.requestingQuery)) {
                    onError("Divider error");
                    return;
                }
                // Checked again under the lock, since another thread can change requestingQuery
                // between the first check and entering this block.
                synchronized (Trio.requestingAssistForDivide) {
                    if (query.equalsIgnoreCase(Trio.requestingAssistForDivide.requestingQuery)) {
                        DivideResult divideResult = new DivideResult();
                        divideResult.fromRemote = false;
                        divideResult.query = query;
                        divideResult.sentenceDivideResults = new ArrayList<>();
                        List<String> wordsList = Arrays.asList(result);
                        DivideResult.SentenceDivideResult sentenceDivideResult = new DivideResult.SentenceDivideResult();
                        sentenceDivideResult.wordsDividedList = new ArrayList<>();
                        // Falls back to the raw segments when merging yields null or nothing. With
                        // segments [a, b, c], a merge returning [ab, c] is used, but an empty
                        // merge leaves [a, b, c].
                        List<String> mergedList = NNPredict.segMerger.SegMerge(wordsList);
                        if (mergedList != null && mergedList.size() > 0) {
                            sentenceDivideResult.wordsDividedList.addAll(mergedList);
                        } else {
                            sentenceDivideResult.wordsDividedList.addAll(wordsList);
                        }
                        divideResult.sentenceDivideResults.add(sentenceDivideResult);
                        if (requestCallback != null) {
                            requestCallback.onSuccess(divideResult);
                        }
                        // Clears the current divide query, so a late callback for this query no
                        // longer matches and is dropped.
                        Trio.reset(Trio.requestingAssistForDivide);
                    }
                }

            }

            @Override
            public void onError(String errorInfo) {
                // Checked first without the lock, then again under it: a stale query skips
                // locking, and a query replaced in the meantime is still dropped.
                if (query.equalsIgnoreCase(Trio.requestingAssistForDivide.requestingQuery)) {
                    synchronized (Trio.requestingAssistForDivide) {
                        if (query.equalsIgnoreCase(Trio.requestingAssistForDivide.requestingQuery)) {
                            if (requestCallback != null) {
                                requestCallback.onError(errorInfo);
                            }
                            Trio.reset(Trio.requestingAssistForDivide);
                        }
                    }
                }
            }

            @Override
            public void onSuccess(String[] result) {
                handleDivided(result);
            }
        });
    }

    /**
     * Calls notifyStart before sending and notifyEnd first thing in either callback, so listeners
     * see a paired start and end even when the answer is dropped as stale.
     */
    void divideRemote(@NonNull final String query, final RequestCallback<DivideResult> requestCallback) {
        notifyStart();
        RequestApi.requestDivide(query, userId, appKey, new RequestCallback<DivideResult>() {
            private void handleResult(DivideResult divideResult) {
                notifyEnd();
                // A stale result is discarded here without taking the lock.
                if (query.equalsIgnoreCase(Trio.requestingAssistForDivide.requestingQuery)) {
                    divideResult.fromRemote = true;
                    if (requestCallback != null) {
                        requestCallback.onSuccess(divideResult);
                    }
                    Trio.reset(Trio.requestingAssistForDivide);
                }
            }

            @Override
            public void onError(String errorMsg) {
                notifyEnd();
                // The remote error message is not forwarded. A current query is divided locally
                // with the same callback, so any error the caller sees comes from the local path.
                if (query.equalsIgnoreCase(Trio.requestingAssistForDivide.requestingQuery)) {
                    divideLocally(query, requestCallback);
                }
            }

            @Override
            public void onSuccess(DivideResult result) {
                handleResult(result);
            }
        });
    }

    /**
     * Runs the on-device predictor on text and matches callbacks against text, while the delivered
     * result carries the caller's query. Local post-processing runs before the callback, and
     * listeners are not notified.
     */
    void recognizeLocally(@NonNull final String query, @NonNull final String text, final RequestCallback<NerResult> requestCallback) {
        NNPredict.getInstance().predict(text, new PredictCallback() {
            private void handleResult(NerResult result) {
                if (text.equalsIgnoreCase(Trio.requestingAssistForNER.requestingQuery)) {
                    synchronized (Trio.requestingAssistForNER) {
                        if (text.equalsIgnoreCase(Trio.requestingAssistForNER.requestingQuery)) {
                            result.query = query;
                            result.fromRemote = false;
                            PredictUtils.localRequestResultPostProcess(result);
                            if (requestCallback != null) {
                                requestCallback.onSuccess(result);
                            }
                            Trio.reset(Trio.requestingAssistForNER);
                            System.gc();
                        }
                    }
                }
            }

            @Override
            public void onError(String msg) {
                if (text.equalsIgnoreCase(Trio.requestingAssistForNER.requestingQuery)) {
                    synchronized (Trio.requestingAssistForNER) {
                        if (text.equalsIgnoreCase(Trio.requestingAssistForNER.requestingQuery)) {
                            if (requestCallback != null) {
                                requestCallback.onError(msg);
                            }
                            Trio.reset(Trio.requestingAssistForNER);
                            System.gc();
                        }
                    }
                }
            }

            @Override
            public void onResult(NerResult nerResult) {
                handleResult(nerResult);
            }

        });
    }

    /**
     * Returns the parsed result directly, and a null from RequestApi comes back as null. It does
     * not consult requestingAssistForNER, post-process the result, show cards or notify listeners.
     */
    NerResult requestNerSync(@NonNull final String query, @NonNull final String text, Trio.GPS_TYPE gpsType, double longitude, double latitude) {
        final NerResult nerResult = RequestApi.requestNerSync(text, userId, appKey, gpsType, longitude, latitude);
        if (nerResult == null) return null;
        nerResult.query = query;
        nerResult.fromRemote = true;
        return nerResult;
    }

    /**
     * Uses the same text matching as recognizeLocally. On success the result gets remote
     * post-processing and is delivered, then shown as cards if setCardStyle enabled them.
     */
    void recognizeRemote(@NonNull final String query, @NonNull final String text, Trio.GPS_TYPE gpsType, double longitude, double latitude, final RequestCallback<NerResult> requestCallback) {
        notifyStart();
        RequestApi.requestNer(text, userId, appKey, gpsType, longitude, latitude, new RequestCallback<NerResult>() {
            private void handleResult(NerResult result) {
                notifyEnd();
                if (text.equalsIgnoreCase(Trio.requestingAssistForNER.requestingQuery)) {
                    synchronized (Trio.requestingAssistForNER) {
                        if (text.equalsIgnoreCase(Trio.requestingAssistForNER.requestingQuery)) {
                            result.query = query;
                            result.fromRemote = true;
                            PredictUtils.remoteRequestResultPostProcess(result);
                            if (requestCallback != null) {
                                requestCallback.onSuccess(result);
                            }
                            // Cards are shown after the callback returns, using the activity from
                            // setActivity and the style from setCardStyle.
                            if (cardEnabled) {
                                CardLauncher.showCards(TrioRequestHelper.this.activity, result, cardStyle);
                            }
                            Trio.reset(Trio.requestingAssistForNER);
                            System.gc();
                        }
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
                notifyEnd();
                if (text.equalsIgnoreCase(Trio.requestingAssistForNER.requestingQuery)) {
                    synchronized (Trio.requestingAssistForNER) {
                        if (text.equalsIgnoreCase(Trio.requestingAssistForNER.requestingQuery)) {
                            // Falls back to local recognition while still holding the lock. Java
                            // monitors are reentrant, so if the predictor answers on this same
                            // thread, its nested synchronized block on the same object can still
                            // enter.
                            recognizeLocally(query, text, requestCallback);
                            System.gc();
                        }
                    }
                }
            }

            @Override
            public void onSuccess(NerResult result) {
                handleResult(result);
            }
        });
    }

    private void notifyStart() {
        for (HttpLifecycleListener listener : listeners) {
            listener.onStart();
        }
    }

    /**
     * Called inside the request callbacks before any stale-query check, so it runs even for
     * results that are then dropped.
     */
    private void notifyEnd() {
        for (HttpLifecycleListener listener : listeners) {
            listener.onEnd();
        }
    }
}
