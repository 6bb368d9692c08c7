package com.symevia.nnpredict;

import android.app.Application;
import android.os.Looper;

import com.symevia.nnpredict.Requests.RequestCallback;
import com.symevia.nnpredict.TrioWrap.InitProgressListener;
import com.symevia.nnpredict.TrioWrap.Trio;
import com.symevia.stubs.ContactsProviderStub;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK as an app does, with the contacts stand-in registered.
 */
class SdkTestSupport {

    static Trio startSdk(Application app) throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        final CountDownLatch done = new CountDownLatch(1);
        final String[] error = {null};
        Trio trio = new Trio.Builder().context(app).assetManager(app.getAssets()).userID("user").appkey("key")
                .build(new InitProgressListener() {
                    @Override
                    public void onCompleted() {
                        done.countDown();
                    }

                    @Override
                    public void onError(String message, int reason) {
                        error[0] = message;
                        done.countDown();
                    }
                });
        Trio.setSingletonInstance(trio);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(null, error[0]);
        return trio;
    }

    /** Runs the main looper, where the SDK answers, until done. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    /** Keeps what the SDK calls back with. */
    static class Answer<T> implements RequestCallback<T> {
        T result;
        String error;
        int calls;

        @Override
        public void onSuccess(T event) {
            result = event;
            calls++;
        }

        @Override
        public void onError(String errorMsg) {
            error = errorMsg;
            calls++;
        }
    }
}
