/*
 * Public entry point of the library: a Builder initialises NNPredict, starts Dependency and
 * creates a Trio, but does not register it, so setSingletonInstance must be called before with()
 * works. Segmentation and recognition go through TrioRequestHelper, remotely when the network is
 * connected and locally otherwise, and a static RequestingAssist for each kind drops a new query
 * that equals the one in flight, ignoring case. Optional chained calls (with(Activity), showCard,
 * withProgress) set the helper's activity, card style and progress listeners before a request.
 * reset ends one kind and resets the helper once both in-flight queries are empty; click records
 * go through RequestApi with one retry.
 */
package com.symevia.nnpredict.TrioWrap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.symevia.nnpredict.Dependency;
import com.symevia.nnpredict.GeneralProgressBar;
import com.symevia.nnpredict.LocalPredict.NNPredict;
import com.symevia.nnpredict.Requests.RequestApi;
import com.symevia.nnpredict.Requests.RequestCallback;
import com.symevia.nnpredict.TextSelector;
import com.symevia.nnpredict.TrioWrap.Model.DivideResult;
import com.symevia.nnpredict.TrioWrap.Model.NerResult;
import com.symevia.nnpredict.TrioWrap.Model.RecordResult;
import com.symevia.nnpredict.TrioWrap.Model.RequestingAssist;
import com.symevia.nnpredict.Utils.EncryptionUtil;
import com.symevia.nnpredict.Utils.LocationUtil;
import com.symevia.nnpredict.Utils.MACUtil;
import com.symevia.nnpredict.Utils.NetUtil;
import com.symevia.nnpredict.Utils.StringUtil;

public class Trio {
    /**
     * Set by Builder.build and read by all three RequestApi body builders; it is null until build
     * runs.
     */
    public static String UNIQUE_ID;
    public static final String VERSION_CODE = "2.9.0";
    /**
     * Static and overwritten by every Trio constructor; RequestApi reads it to choose staging or
     * production endpoints.
     */
    public static boolean isTestEnv = false;
    public enum CardStyle {
        DIALOG,
        ACTIVITY
    }

    public enum ProgressBarMode {
        NONE,
        TOP_LEFT_TO_RIGHT,
        TOP_MIDDLE_TO_SIDES,
        CIRCLE,
        RADIATION
    }

    public enum GPS_TYPE {
        WGS84,
        GCJ02,
        BD09
    }

    public static class Builder {
        private Context appContext;
        private AssetManager assetManager;
        private String userId;
        private int timeOut = 5000;
        /**
         * Stays empty unless appkey is called; the instance passes it to the request helper, and
         * getAppKey returns it for click-record signatures.
         */
        private String appKey = "";
        private boolean isTest = false;

        public Builder context(Context appContext) {
            this.appContext = appContext;
            return this;
        }

        public Builder assetManager(AssetManager assetManager) {
            this.assetManager = assetManager;
            return this;
        }

        public Builder timeOut(int timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public Builder userID(String userID) {
            this.userId = userID;
            return this;
        }

        public Builder appkey(String appkey) {
            this.appKey = appkey;
            return this;
        }

        public Builder setTest(boolean test) {
            this.isTest = test;
            return this;
        }

        public Trio build(final InitProgressListener listener) {
            // appContext must be set first: both the unique id and LocationUtil take it.
            UNIQUE_ID = MACUtil.getUniqueId(appContext);
            LocationUtil.context = appContext;
            // The wrapper only logs and forwards, so listener must not be null.
            NNPredict.getInstance().init(true, "", appContext, assetManager, new InitProgressListener() {
                @Override
                public void onCompleted() {
                    Log.d("NNPredict", "initProgressListener.onCompleted() called");
                    listener.onCompleted();
                }

                @Override
                public void onError(String message, int reason) {
                    Log.d("NNPredict", "initProgressListener.onError() called");
                    listener.onError(message, reason);
                }
            });
            Dependency.getInstance().start();
            // The returned instance is not registered; pass it to setSingletonInstance before any
            // call to with().
            return new Trio(this.assetManager, this.userId, this.appKey, this.timeOut, "", this.appContext, isTest);
        }
    }

    private AssetManager mAssetManager;
    private String mUserID;
    private String mAppkey = "";
    private int mTimeout = 5000;
    /**
     * Id of the last remote segmentation or recognition response, set by RequestApi and attached
     * to click records in tryStartActivity.
     */
    private String logID;

    private static String TRIO_USERID = "trio_userId";
    private static String TRIO_APPKEY = "trio_appKey";

    private Context mContext;
    private TrioRequestHelper mRequestHelper;

    public static class TrioBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces the singleton's user id and app key with the broadcast extras and gives the
            // same values to the helper; a missing extra becomes null, and with() throws if no
            // singleton is registered.
            Trio.with().mUserID = intent.getStringExtra(TRIO_USERID);
            Trio.with().mAppkey = intent.getStringExtra(TRIO_APPKEY);

            Trio.with().mRequestHelper.setCredentials(intent.getStringExtra(TRIO_USERID), intent.getStringExtra(TRIO_APPKEY));
        }
    }

    private Trio(AssetManager assetManager, String userId, String appKey, int timeOut, String valid_ip, Context context, boolean isTest) {
        this.mAssetManager = assetManager;
        this.mTimeout = timeOut;
        this.mAppkey = appKey;
        this.mUserID = userId;
        this.mContext = context;
        // Writing the static here makes the endpoint choice follow the last constructed instance,
        // not necessarily the registered singleton.
        Trio.isTestEnv = isTest;

        mRequestHelper = new TrioRequestHelper(mContext, this.mUserID, this.mAppkey, mAssetManager);
    }


    private static volatile Trio singleton = null;
    public static void setSingletonInstance(@NonNull Trio trio) {
        // @NonNull is not enforced at run time, so null is rejected explicitly.
        if (trio == null) {
            throw new IllegalArgumentException("Trio must not be null.");
        }
        synchronized (Trio.class) {
            // with() reads the volatile field without locking, so it sees the latest registered
            // instance.
            Trio.singleton = trio;
        }
    }

    public static Trio with() {
        if (singleton == null) {
            throw new IllegalStateException("Null singleton instance, call setSingletonInstance to init first.");
        }
        return singleton;
    }

    public static Trio with(Activity activity) {
        if (singleton == null) {
            throw new IllegalStateException("Null singleton instance, call setSingletonInstance to init first.");
        }
        // The activity is stored on the shared helper for later chained calls and requests.
        singleton.mRequestHelper.setActivity(activity);
        return singleton;
    }

    public Trio showCard(CardStyle cardStyle) {

        // The card style is set before the activity check, so it remains set even when the check
        // throws.
        mRequestHelper.setCardStyle(true, cardStyle);

        if (mRequestHelper.getActivity() == null) {
            throw new RuntimeException("Activity is null, you should call Trio.with(Activity) to get the trio instance while showCard");
        }
        return this;
    }

    public Trio withProgress(ProgressBarMode style, Point clickPos) {

        if (mRequestHelper.getActivity() == null) {
            throw new RuntimeException("Activity is null, you should call Trio.with(Activity) to get the trio instance while withProgress");
        }

        // Every call builds a new red bar and adds it as another listener on the helper.
        GeneralProgressBar bar = new GeneralProgressBar.Builder()
                .setColor(Color.RED)
                .setStyle(style)
                .build();
        // A null clickPos throws NullPointerException here.
        bar.setClickPos(clickPos.x, clickPos.y);
        bar.setActivity(mRequestHelper.getActivity());

        mRequestHelper.addListener(bar);
        return this;
    }

    public Trio withProgress(ProgressBarMode style) {

        if (mRequestHelper.getActivity() == null) {
            throw new RuntimeException("Activity is null, you should call Trio.with(Activity) to get the trio instance while withProgress");
        }

        GeneralProgressBar bar = new GeneralProgressBar.Builder()
                .setColor(Color.RED)
                .setStyle(style)
                .build();
        bar.setActivity(mRequestHelper.getActivity());

        mRequestHelper.addListener(bar);
        return this;
    }

    public void tryStartActivity(final String encodedUrl) {
        // When decoding yields null, no activity is started and the encoded string is recorded
        // with an error prefix instead.
        String url = EncryptionUtil.decode(encodedUrl);

        if(url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Required when starting an activity from a non-Activity Context, such as the one
            // given to the builder.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);

            // Recorded after the start, with the current logID, operation DETAIL_URL and source
            // TRIO.
            recordInfo(logID, null, null, null, "DETAIL_URL", "TRIO", url);
        } else {
            recordInfo(logID, null, null, null, "DETAIL_URL", "TRIO", "Error intent:" + encodedUrl);
        }
    }

    //Trio自带防抖
    public static final RequestingAssist<DivideResult> requestingAssistForDivide = new RequestingAssist<>();

    public void requestDivided(@NonNull  String query, final RequestCallback<DivideResult> listener) {
        if (TextUtils.isEmpty(query)) {
            if(listener != null)
                listener.onError("Input string empty.");
            return;
        }
        // The duplicate check uses the emoji-filtered text, e.g. "hello" is dropped without any
        // callback while "Hello" is in flight; when filtering leaves nothing, the check is
        // skipped.
        final String filterEmoji = StringUtil.filterEmoji(query);
        if(!TextUtils.isEmpty(filterEmoji)) {
            if(requestingAssistForDivide.requestingQuery.equalsIgnoreCase(filterEmoji)) {
                return;
            }
        }

        Log.i("NNPredict", "requestDivided:" + query);
        // The filtered text becomes the in-flight query even when it is empty.
        requestingAssistForDivide.requestingQuery = filterEmoji;
        // Both paths receive only the filtered text.
        if(NetUtil.isNetworkConnected(mContext))
            mRequestHelper.divideRemote(filterEmoji, listener);
        else
            mRequestHelper.divideLocally(filterEmoji, listener);
    }

    @Deprecated
    public NerResult requestNERSynchronized(@NonNull Context context, @NonNull String query) {
        // Whitespace-only queries also return null; unlike requestNERInfo, this path does no
        // in-flight duplicate check.
        if(TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim()))
            return null;

        Log.i("NNPredict", "requestNERSynchronized short:" + query);
        String filterEmoji = StringUtil.filterEmoji(query);

        return mRequestHelper.requestNerSync(query, filterEmoji, null, 0, 0);
    }

    @Deprecated
    public NerResult requestNERSynchronized(@NonNull Context context, @NonNull String query, GPS_TYPE gpsType, double longitude, double latitude) {
        if(TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim()))
            return null;

        Log.i("NNPredict", "requestNERSynchronized long:" + query);
        String filterEmoji = StringUtil.filterEmoji(query);

        return mRequestHelper.requestNerSync(query, filterEmoji, gpsType, longitude, latitude);
    }

    public static final RequestingAssist<NerResult> requestingAssistForNER = new RequestingAssist<>();

    public void requestNERInfo(@NonNull String query, final RequestCallback<NerResult> listener) {
        // No coordinates: null gpsType and zero longitude and latitude.
        requestNERInfo(query, null, 0, 0, listener);
    }

    public void requestNERInfo(@NonNull String query, GPS_TYPE gpsType, double longitude, double latitude, final RequestCallback<NerResult> listener) {
        if(TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim())) {
            if(listener != null)
                listener.onError("Input string empty.");
            return;
        }

        Log.i("NNPredict", "requestNERInfo:" + query);
        final String filterEmoji = StringUtil.filterEmoji(query);
        if(!TextUtils.isEmpty(filterEmoji)) {
            if(requestingAssistForNER.requestingQuery.equalsIgnoreCase(filterEmoji)) {
                return;
            }
        }
        requestingAssistForNER.requestingQuery = filterEmoji;
        // The remote path receives both the raw and the filtered query plus coordinates; the local
        // path receives no coordinates.
        if(NetUtil.isNetworkConnected(mContext))
            mRequestHelper.recognizeRemote(query, filterEmoji, gpsType, longitude, latitude, listener);
        else
            mRequestHelper.recognizeLocally(query, filterEmoji, listener);
    }

    //上报失败时重试一次
    public void recordInfo(String logId, String fromApp, String term, String nerInfo, String operation, String source, String detail_url) {
        // Outcomes only go to the log; nothing reaches the caller.
        RequestApi.recordClick(logId, fromApp, term, nerInfo, operation, source, detail_url, new RequestCallback<RecordResult>() {
            @Override
            public void onSuccess(RecordResult recordResult) {
                Log.i("NNPredict", "recordInfo success.");
            }

            @Override
            public void onError(String errorMsg) {
                Log.i("NNPredict", "recordInfo fail, try again.");
                // Same arguments as the first attempt; a failure here is logged and not retried
                // again.
                RequestApi.recordClick(logId, fromApp, term, nerInfo, operation, source, detail_url, new RequestCallback<RecordResult>() {
                    @Override
                    public void onSuccess(RecordResult recordResult) {
                        Log.i("NNPredict", "recordInfo try again success.");
                    }

                    @Override
                    public void onError(String errorMsg) {
                        Log.i("NNPredict", "recordInfo try again fail.");
                    }
                });
            }
        });
    }

    public void registeWebView(WebView webView) {
        // Each call attaches a new TextSelector to the view.
        new TextSelector().attach(webView);
    }

    public int getUserTimeOut() {
        return this.mTimeout;
    }

    // Ends the finished kind of request; listeners and cards stay while the other kind is open.
    protected static void reset(RequestingAssist<?> finished) {
        // The singleton is read directly, not through with(), so a NullPointerException follows if
        // none is registered.
        finished.reset();
        if (requestingAssistForNER.requestingQuery.isEmpty() && requestingAssistForDivide.requestingQuery.isEmpty())
            singleton.mRequestHelper.reset();
    }

    public Context getContext() {
        return mContext;
    }

    public String getUserId() {
        return this.mUserID;
    }

    public String getAppKey() {
        return this.mAppkey;
    }

    public String getLogId() {
        return this.logID;
    }

    /**
     * Called from RequestApi's success callbacks after their listener has run.
     */
    public void setLogId(String logID) {
        this.logID = logID;
    }
}
