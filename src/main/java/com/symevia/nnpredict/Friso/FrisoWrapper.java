/*
 * Wraps a native word segmenter, loaded from a shared library, behind a lazily created singleton.
 * It offers a blocking call and an asynchronous one. The asynchronous form runs the blocking call
 * on a new thread with replace set to true and an empty data directory. It then posts the result
 * to the main looper, so the callback always runs on the main thread.
 */
package com.symevia.nnpredict.Friso;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.symevia.nnpredict.Requests.RequestCallback;

public class FrisoWrapper {
    static {
        // Runs when the class is first initialized, so a missing library makes that initialization
        // fail before any instance exists.
        System.loadLibrary("OsifyLib");
    }

    private static FrisoWrapper mInstance = null;

    private FrisoWrapper() {

    }

    /**
     * Takes the class lock on every call, not only the first, so concurrent first callers share
     * one instance.
     */
    public static FrisoWrapper getInstance() {
        synchronized (FrisoWrapper.class) {
            if (mInstance == null) {
                mInstance = new FrisoWrapper();
            }
        }
        return mInstance;
    }

    public native String[] getSegedStrings(AssetManager assetManager, boolean replace, String dataDir, String str);

    /**
     * Blocks until the native call returns; an empty or null dataDir is passed on as "". Each
     * call returns its own result.
     */
    public String[] getDividedStringSynchronized(AssetManager assetManager, boolean replace, String dataDir, String str) {
        if (TextUtils.isEmpty(dataDir))
            dataDir = "";
        Log.i("NNPredict", "getDividedStringSynchronized str:" + str);
        return getSegedStrings(assetManager, replace, dataDir, str);
    }

    public void getDividedString(final AssetManager assetManager, final String str, final RequestCallback<String[]> callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] divided = getDividedStringSynchronized(assetManager, true, "", str);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The result goes to onSuccess even when the native call returned null or
                        // an empty array.
                        callback.onSuccess(divided);
                    }
                });
            }
        });
        t.start();
    }
}
