/*
 * Robolectric tests of the local prediction path. Each test starts the SDK through SdkTestSupport,
 * then clears the active network so requests do not reach the service and the local engine
 * answers. tag sends one request and polls until the callback fires, and tags maps each token of
 * the first result item to its NER label. The tests cover labels and the calendar card, fallback
 * when the network is up but the service unreachable, the contact dictionary following
 * ContactsContract inserts and updates, dividing, and the error of a predictor that was never
 * initialised.
 */
package com.symevia.nnpredict;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.symevia.nnpredict.LocalPredict.NNPredict;
import com.symevia.nnpredict.LocalPredict.PredictCallback;
import com.symevia.nnpredict.TrioWrap.Model.DivideResult;
import com.symevia.nnpredict.TrioWrap.Model.NERItem;
import com.symevia.nnpredict.TrioWrap.Model.NerResult;
import com.symevia.nnpredict.TrioWrap.Trio;
import com.symevia.nnpredict.model.CustomInfoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK as an app does and tags sentences on the local path (no network).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPredictTest {
    private Application app;
    private Trio trio;
    private NetworkInfo connected;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        trio = SdkTestSupport.startSdk(app);
        // The connected network info is kept before it is cleared, so
        // anUnreachableServiceFallsBackToTheLocalEngine can put it back.
        connected = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private NerResult tag(String text) throws Exception {
        final SdkTestSupport.Answer<NerResult> answer = new SdkTestSupport.Answer<>();
        trio.requestNERInfo(text, answer);
        // Requests answer asynchronously, so the test polls the call count rather than reading the
        // result right away.
        SdkTestSupport.waitFor(() -> answer.calls > 0);
        assertEquals(null, answer.error);
        assertNotNull(answer.result);
        return answer.result;
    }

    private static Map<String, String> tags(NerResult result) {
        Map<String, String> tags = new HashMap<>();
        // Only the first result item is read, and a token seen twice keeps its last label, since
        // put overwrites.
        for (NERItem item : result.resultItems.get(0).nerItems) {
            tags.put(item.token, item.ner);
        }
        return tags;
    }

    @Test
    public void tagsDateClockPhoneAndAddsTheCalendarCard() throws Exception {
        NerResult result = tag("明天下午三点在公司开会，电话13800138000");

        assertEquals(false, result.fromRemote);
        Map<String, String> tags = tags(result);
        assertEquals("DATE", tags.get("明天"));
        assertEquals("CLOCK", tags.get("下午三点"));
        assertEquals("PHONE_NUM", tags.get("13800138000"));
        assertEquals("O", tags.get("开会"));
        assertEquals("O", tags.get("公司"));

        // The one card is built from the date and clock words together with the theme word 开会.
        CustomInfoItem card = result.resultItems.get(0).customInfoItems.get(0);
        assertEquals(1, result.resultItems.get(0).customInfoItems.size());
        assertEquals("ui_tpl_35", card.viewId);
        assertEquals("会议：开会", card.data.title.content);
        // The expected subtitle is tomorrow's month and day followed by 15:00-16:00, so 下午三点
        // becomes 15:00 and the slot lasts one hour.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(new SimpleDateFormat("M月d日").format(tomorrow.getTime()) + " 15:00-16:00",
                card.data.subTitles.get(0).content);
        assertEquals("添加到日历", card.data.buttons.get(0).content);
    }

    @Test
    public void anUnreachableServiceFallsBackToTheLocalEngine() throws Exception {
        // Connected and no proxy: the service's host is not found, so the remote call fails.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected);
        NerResult result = tag("晚上7点半吃饭，手机13912345678");

        assertEquals(false, result.fromRemote);
        assertEquals("CLOCK", tags(result).get("晚上7点半"));
        assertEquals("PHONE_NUM", tags(result).get("13912345678"));
    }

    @Test
    public void usesAContactAddedAfterStart() throws Exception {
        Uri uri = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values("欧阳娜娜"));
        // Idling the main looper lets the SDK's pending main-thread work see the insert before the
        // dictionary is read.
        shadowOf(Looper.getMainLooper()).idle();
        // lookup returns entries whose value is the type label, here FROM_CONTACT.
        assertEquals("FROM_CONTACT", ((Map.Entry<?, ?>) NNPredict.contactDict.lookup("欧阳娜娜").get(0)).getValue());

        NerResult result = tag("明天晚上八点给欧阳娜娜打电话");
        assertEquals("联系：欧阳娜娜", result.resultItems.get(0).customInfoItems.get(0).data.title.content);
        // Contact names are not a local type, so they come back as "O".
        assertEquals("O", tags(result).get("欧阳娜娜"));

        app.getContentResolver().update(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                ContentUris.parseId(uri)), values("司马相如"), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After the same raw contact is renamed, the new name is found exactly once.
        assertEquals(1, NNPredict.contactDict.lookup("司马相如").size());
    }

    @Test
    public void dividesIntoPiecesOfTheText() throws Exception {
        String text = "明天研究一下方案，Call Tom 13800138000";
        final SdkTestSupport.Answer<DivideResult> answer = new SdkTestSupport.Answer<>();
        trio.requestDivided(text, answer);
        SdkTestSupport.waitFor(() -> answer.calls > 0);

        assertEquals(false, answer.result.fromRemote);
        // The divided pieces, joined, must give back the text with its spaces removed, so no other
        // character is lost or added.
        assertEquals(text.replace(" ", ""), String.join("", answer.result.sentenceDivideResults.get(0).wordsDividedList));
    }

    @Test
    public void predictBeforeInitIsNotReady() {
        final String[] error = {null};
        // An NNPredict made by reflection has skipped init, so predict reports the not-ready error
        // through onError, which is delivered once the main looper is idled.
        ReflectionHelpers.callConstructor(NNPredict.class).predict("明天开会", new PredictCallback() {
            @Override
            public void onResult(NerResult result) {
            }

            @Override
            public void onError(String msg) {
                error[0] = msg;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Initialize not finished yet!", error[0]);
    }

    private static ContentValues values(String name) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        return values;
    }
}
