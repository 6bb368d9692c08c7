/*
 * Robolectric tests of the remote path of Trio against an NlpServiceStub, which the JVM reaches as
 * its HTTPS proxy while Robolectric reports the network as connected. Each test starts a fresh
 * stub and SDK and resets Trio.requestingAssistForNER and requestingAssistForDivide. Each test
 * reads back what the stub got on a path with received. The tests cover the progress overlay and
 * dialog cards, the synchronous call, division, click recording with a retry, intent starting,
 * credentials replaced by broadcast, WebView selection, empty input, fallback to the local engine
 * after a failed post, and dropping the answer of an overtaken query.
 */
package com.symevia.nnpredict;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.symevia.nnpredict.TrioWrap.Model.DivideResult;
import com.symevia.nnpredict.TrioWrap.Model.NERItem;
import com.symevia.nnpredict.TrioWrap.Model.NerResult;
import com.symevia.nnpredict.TrioWrap.Trio;
import com.symevia.nnpredict.Utils.StringUtil;
import com.symevia.stubs.NlpServiceStub;
import com.symevia.uimodule.view.CustomBottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote and device paths of Trio, against the NLP service stand-in reached as the JVM's HTTP
 * proxy (Robolectric reports the network as connected).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTrioTest {
    private static final String TEXT = "明天下午三点开会，电话13800138000";
    /** The stand-in's words for TEXT. */
    private static final List<String> WORDS = Arrays.asList("明天下午三点开会", "，", "电话", "13800138000");

    private Application app;
    private Trio trio;
    private NlpServiceStub service;

    @Before
    public void startSdk() throws Exception {
        service = new NlpServiceStub(0);
        // Setting https.proxyHost and https.proxyPort sends the SDK's HTTPS connections through
        // the stub's proxy socket, and stopService clears them again so later tests are not routed
        // to a closed port.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(service.proxy.getLocalPort()));
        Trio.requestingAssistForNER.reset();
        Trio.requestingAssistForDivide.reset();
        app = RuntimeEnvironment.getApplication();
        trio = SdkTestSupport.startSdk(app);
    }

    @After
    public void stopService() throws Exception {
        service.server.stop(0);
        service.proxy.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }


    /**
     * The stub records each post as the path, a space, then the body. Matching on the path plus a
     * space keeps only that exact path, so "/nlp" does not pick up "/nlp/click ..." or
     * "/nlp/segmentation ..." posts. The list is copied first so the loop reads a fixed snapshot
     * while answers may still arrive.
     */
    private List<String> received(String path) {
        List<String> bodies = new ArrayList<>();
        for (String post : new ArrayList<>(service.received)) {
            if (post.startsWith(path + " ")) {
                bodies.add(post.substring(path.length() + 1));
            }
        }
        return bodies;
    }

    /**
     * Renders each token as token/label, such as 电话/O, so a whole result can be compared as one
     * list.
     */
    private static List<String> tokens(NerResult result) {
        List<String> tokens = new ArrayList<>();
        for (NERItem item : result.resultItems.get(0).nerItems) {
            tokens.add(item.token + "/" + item.ner);
        }
        return tokens;
    }

    @Test
    public void remoteNerRunsTheProgressOverlayAndShowsCards() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SdkTestSupport.Answer<NerResult> answer = new SdkTestSupport.Answer<>();
        Trio.with(activity).showCard(Trio.CardStyle.DIALOG).withProgress(Trio.ProgressBarMode.TOP_LEFT_TO_RIGHT)
                .requestNERInfo(TEXT, answer);
        // The overlay's addView was posted before any answer can be, so it runs first.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Activity.WINDOW_SERVICE));
        View overlay = null;
        // Runs main-looper tasks one at a time until the window manager holds a view whose
        // enclosing class is GeneralProgressBar. This is the overlay, and catching it this early
        // lets the test check that no answer has come yet.
        while (overlay == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            for (View view : windowManager.getViews()) {
                if (view.getClass().getEnclosingClass() == GeneralProgressBar.class) {
                    overlay = view;
                }
            }
        }
        assertEquals(0, answer.calls);

        SdkTestSupport.waitFor(() -> answer.calls > 0);
        assertTrue(answer.result.fromRemote);
        assertEquals(WORDS, answer.result.resultItems.get(0).words);
        // The stub labels every word O, so these labels show the answer came from the service,
        // while the local engine would tag the phone number PHONE_NUM.
        assertEquals(Arrays.asList("明天下午三点开会/O", "，/O", "电话/O", "13800138000/O"), tokens(answer.result));
        assertTrue(received("/nlp").get(0).contains("\"query\":\"" + TEXT + "\""));
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomBottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // onEnd fills the bar to 100, fades it out and removes the overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of looper time the finishing animation has run to its end. The
        // overlay's enclosing GeneralProgressBar is then read by reflection to check its progress
        // and alpha.
        Object bar = ReflectionHelpers.getField(overlay, "this$0");
        assertEquals(100f, (float) ReflectionHelpers.getField(bar, "mProgress"), 0f);
        assertEquals(0, (int) ReflectionHelpers.getField(bar, "mAlpha"));
        assertTrue(!windowManager.getViews().contains(overlay));

        // A bar built without setStyle keeps the default style's height and colour.
        Object plain = new GeneralProgressBar.Builder().build();
        assertEquals(5, (int) ReflectionHelpers.getField(plain, "mHeight"));
        assertEquals(Color.RED, (int) ReflectionHelpers.getField(plain, "mColor"));
    }

    @Test
    public void requestNERSynchronizedReturnsTheServiceResult() {
        // The synchronous call returns the service answer directly, with no callback, carrying
        // error code 0 and the query echoed.
        NerResult result = trio.requestNERSynchronized(app, TEXT);

        assertTrue(result.fromRemote);
        assertEquals(0, result.errorCode);
        assertEquals(TEXT, result.query);
        assertEquals(WORDS, result.resultItems.get(0).words);
    }

    @Test
    public void requestDividedAsksTheService() throws Exception {
        final SdkTestSupport.Answer<DivideResult> answer = new SdkTestSupport.Answer<>();
        // An NER request open at the same time gets its answer too.
        final SdkTestSupport.Answer<NerResult> ner = new SdkTestSupport.Answer<>();
        // Both requests are sent before waiting, so the NER and divide calls are open together and
        // each must still get its own answer.
        trio.requestNERInfo(TEXT, ner);
        trio.requestDivided(TEXT, answer);
        SdkTestSupport.waitFor(() -> answer.calls > 0 && ner.calls > 0);

        assertTrue(answer.result.fromRemote);
        assertEquals(WORDS, answer.result.sentenceDivideResults.get(0).wordsDividedList);
        assertTrue(received("/nlp/segmentation").get(0).contains("\"query\":\"" + TEXT + "\""));
    }

    @Test
    public void recordInfoRetriesOnceWhenThePostFails() throws Exception {
        // failNext set to 1 makes the stub fail one post, so the first click post fails and the
        // SDK posts again. The wait ends once the second post is recorded, and both bodies carry
        // the same log id and term.
        service.failNext.set(1);
        trio.recordInfo("log-1", "app", "明天", "DATE", "CLICK", "TRIO", "http://detail.example/1");
        SdkTestSupport.waitFor(() -> received("/nlp/click").size() == 2);

        for (String body : received("/nlp/click")) {
            assertTrue(body.contains("\"log_id\":\"log-1\""));
            assertTrue(body.contains("\"term\":\"明天\""));
        }
    }

    @Test
    public void tryStartActivityStartsTheDecodedIntentAndRecordsIt() throws Exception {
        String url = "http://detail.example/film/1";
        // The argument is the URL in Base64. It is decoded and started as an ACTION_VIEW intent on
        // that URI, then reported to /nlp/click with the URL.
        trio.tryStartActivity(StringUtil.Base64Encode(url));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
        SdkTestSupport.waitFor(() -> received("/nlp/click").size() == 1);
        assertTrue(received("/nlp/click").get(0).contains("\"url\":\"" + url + "\""));

        // An undecodable one starts nothing and is recorded as an error.
        trio.tryStartActivity("%%%");
        // %%% is not valid Base64, so no activity starts, and the click record carries "Error
        // intent:" followed by the raw input.
        assertNull(shadowOf(app).getNextStartedActivity());
        SdkTestSupport.waitFor(() -> received("/nlp/click").size() == 2);
        assertTrue(received("/nlp/click").get(1).contains("\"url\":\"Error intent:%%%\""));
    }

    @Test
    public void broadcastReplacesTheCredentialsOfTheNextRequest() throws Exception {
        // The broadcast's trio_userId and trio_appKey extras replace the credentials, and idling
        // the main looper delivers it before the next request is built.
        app.sendBroadcast(new Intent(app, Trio.TrioBroadcastReceiver.class)
                .putExtra("trio_userId", "user2").putExtra("trio_appKey", "key2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user2", trio.getUserId());

        final SdkTestSupport.Answer<NerResult> answer = new SdkTestSupport.Answer<>();
        trio.requestNERInfo(TEXT, answer);
        SdkTestSupport.waitFor(() -> answer.calls > 0);
        // The new user id is sent as appId in the request body.
        assertTrue(received("/nlp").get(0).contains("\"appId\":\"user2\""));
    }

    @Test
    public void webViewLongPressSendsTheSelection() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        trio.registeWebView(webView);

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN with no ACTION_UP, followed by a second of looper time, makes the
        // SDK evaluate script that calls back into JSInterface.selectCallBack.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("JSInterface.selectCallBack"));

        // What the page's script does with the selection.
        Object bridge = shadowOf(webView).getJavascriptInterface("JSInterface");
        // The bridge is called as the page's script would call it. The space-separated selection
        // reaches the service with each space turned into 。, as the query asserted below shows.
        ReflectionHelpers.callInstanceMethod(bridge, "selectCallBack",
                ReflectionHelpers.ClassParameter.from(String.class, "明天 下午三点 开会"),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
        SdkTestSupport.waitFor(() -> received("/nlp").size() == 1 && ShadowDialog.getLatestDialog() != null);
        assertTrue(received("/nlp").get(0).contains("\"query\":\"明天。下午三点。开会\""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyTextIsAnError() {
        SdkTestSupport.Answer<NerResult> ner = new SdkTestSupport.Answer<>();
        // A blank string counts as empty too. Both errors arrive before the calls return, and
        // nothing is posted.
        trio.requestNERInfo(" ", ner);
        assertEquals("Input string empty.", ner.error);
        SdkTestSupport.Answer<DivideResult> divided = new SdkTestSupport.Answer<>();
        trio.requestDivided("", divided);
        assertEquals("Input string empty.", divided.error);
        assertEquals(0, service.received.size());
    }

    @Test
    public void remoteErrorFallsBackToLocal() throws Exception {
        // The one failed /nlp post makes the SDK answer from the local engine, and its PHONE_NUM
        // label shows the fallback.
        service.failNext.set(1);
        final SdkTestSupport.Answer<NerResult> answer = new SdkTestSupport.Answer<>();
        trio.requestNERInfo(TEXT, answer);
        SdkTestSupport.waitFor(() -> answer.calls > 0);

        assertEquals(1, received("/nlp").size());
        assertTrue(!answer.result.fromRemote);
        assertTrue(tokens(answer.result).contains("13800138000/PHONE_NUM"));
    }

    @Test
    public void staleQueryAnswerIsDropped() throws Exception {
        final SdkTestSupport.Answer<NerResult> first = new SdkTestSupport.Answer<>();
        final SdkTestSupport.Answer<NerResult> second = new SdkTestSupport.Answer<>();
        // The second query replaces the first as the current one, so the first query's answer is
        // dropped when it arrives and its callback never runs.
        trio.requestNERInfo("后天上午十点", first);
        trio.requestNERInfo(TEXT, second);
        SdkTestSupport.waitFor(() -> second.calls > 0 && received("/nlp").size() == 2);
        // the first answer, now late, had time to arrive
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WORDS, second.result.resultItems.get(0).words);
        assertEquals(0, first.calls);
    }
}
