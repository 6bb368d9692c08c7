/*
 * Runs the SDK end to end inside a Robolectric JVM. It registers a contacts provider, builds a
 * Trio with the app's context and assets, and blocks until initialization reports either
 * completion or an error. The instance is then installed as the singleton, and the two requests go
 * out one after another through Trio.with(), each awaited on its own latch before the next starts.
 * All results and errors are printed to standard output, and the run fails only when an answer
 * takes longer than a minute.
 */
package com.symevia.example;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;

import com.symevia.nnpredict.Requests.RequestCallback;
import com.symevia.nnpredict.TrioWrap.InitProgressListener;
import com.symevia.nnpredict.TrioWrap.Model.DivideResult;
import com.symevia.nnpredict.TrioWrap.Model.NERItem;
import com.symevia.nnpredict.TrioWrap.Model.NerResult;
import com.symevia.nnpredict.TrioWrap.Trio;
import com.symevia.nnpredict.model.CustomInfoItem;
import com.symevia.stubs.ContactsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part: starts the SDK as an app does, then prints what requestNERInfo and
 * requestDivided give for the text in -Dtext. Remote when the JVM's HTTPS proxy points at the NLP
 * service stand-in, else local after the remote call fails.
 */
@RunWith(RobolectricTestRunner.class)
public class TrioExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The authority com.android.contacts is the one behind ContactsContract, so the SDK's
        // contact queries, such as PredictUtils.getPhoneNameSet, reach this stub.
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        // Text passed as a system property replaces the default sentence, e.g. -Dtext=你好.
        String text = System.getProperty("text", "明天下午三点在公司开会，电话13800138000");

        // Both callbacks count down, so an init error is printed and the run still goes on to the
        // requests.
        final CountDownLatch started = new CountDownLatch(1);
        Trio trio = new Trio.Builder().context(app).assetManager(app.getAssets())
                .userID("example").appkey("example-key")
                .build(new InitProgressListener() {
                    @Override
                    public void onCompleted() {
                        started.countDown();
                    }

                    @Override
                    public void onError(String message, int reason) {
                        System.out.println("init error: " + message);
                        started.countDown();
                    }
                });
        // Set before the first Trio.with() below; the requests reach the SDK only through that
        // call.
        Trio.setSingletonInstance(trio);
        await(started);

        final CountDownLatch tagged = new CountDownLatch(1);
        Trio.with().requestNERInfo(text, new RequestCallback<NerResult>() {
            @Override
            public void onSuccess(NerResult result) {
                System.out.println("requestNERInfo (" + (result.fromRemote ? "remote" : "local") + "):");
                for (NerResult.NerResultItem item : result.resultItems) {
                    StringBuilder line = new StringBuilder();
                    for (NERItem nerItem : item.nerItems) {
                        line.append("  ").append(nerItem.token).append('/').append(nerItem.ner);
                    }
                    System.out.println(line);
                    // customInfoItems and subTitles are null-checked before they are iterated, and
                    // an item with no nerItems still prints an empty line.
                    if (item.customInfoItems != null) {
                        for (CustomInfoItem card : item.customInfoItems) {
                            line = new StringBuilder("  card " + card.viewId + ": " + card.data.title.content);
                            if (card.data.subTitles != null) {
                                for (CustomInfoItem.CustomItemData.CustomItemDataSubTitle subTitle : card.data.subTitles) {
                                    line.append(" | ").append(subTitle.content);
                                }
                            }
                            System.out.println(line);
                        }
                    }
                }
                tagged.countDown();
            }

            @Override
            public void onError(String errorMsg) {
                System.out.println("requestNERInfo error: " + errorMsg);
                tagged.countDown();
            }
        });
        // Waiting here keeps the two requests from running at once, so their printed output never
        // interleaves.
        await(tagged);

        final CountDownLatch divided = new CountDownLatch(1);
        Trio.with().requestDivided(text, new RequestCallback<DivideResult>() {
            @Override
            public void onSuccess(DivideResult result) {
                System.out.println("requestDivided (" + (result.fromRemote ? "remote" : "local") + "):");
                for (DivideResult.SentenceDivideResult sentence : result.sentenceDivideResults) {
                    System.out.println("  " + TextUtils.join(" | ", sentence.wordsDividedList));
                }
                divided.countDown();
            }

            @Override
            public void onError(String errorMsg) {
                System.out.println("requestDivided error: " + errorMsg);
                divided.countDown();
            }
        });
        await(divided);
    }

    /** The SDK answers on the main looper, which Robolectric runs only when told. */
    private static void await(CountDownLatch latch) throws InterruptedException {
        // Polls in 20 ms steps for up to 60000 ms, and each failed wait runs every task queued on
        // the main looper, which is where HttpUtil posts its callbacks. A callback run during one
        // idle counts the latch down, so the next await returns true and the loop ends.
        long deadline = System.currentTimeMillis() + 60000;
        while (!latch.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                // The AssertionError fails the test run instead of leaving it hanging.
                throw new AssertionError("no answer within 60 s");
            }
        }
    }
}
