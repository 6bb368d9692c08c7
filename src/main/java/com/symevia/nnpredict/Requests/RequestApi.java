/*
 * Builds signed JSON request bodies and posts them to the remote NLP service for three operations:
 * click recording, word segmentation and entity recognition. Each public method gets its body from
 * a private builder, picks the staging or production endpoint from Trio.isTestEnv, and hands both
 * to HttpUtil, turning the untyped HttpCallback result into a typed RequestCallback. Every body
 * carries a timestamp in seconds and a MACUtil signature over the app key, that same timestamp
 * string and the endpoint path, so the path passed to the signature must match the endpoint that
 * is posted to. Successful segmentation and recognition responses store their logID on the Trio
 * singleton, where tryStartActivity later reads it for click records.
 */
package com.symevia.nnpredict.Requests;

import android.location.Location;
import android.util.Log;

import com.google.gson.JsonObject;
import com.symevia.nnpredict.Http.HttpCallback;
import com.symevia.nnpredict.TrioWrap.Model.DivideResult;
import com.symevia.nnpredict.TrioWrap.Model.NerResult;
import com.symevia.nnpredict.TrioWrap.Model.RecordResult;
import com.symevia.nnpredict.TrioWrap.Trio;
import com.symevia.nnpredict.Utils.HttpUtil;
import com.symevia.nnpredict.Utils.LocationUtil;
import com.symevia.nnpredict.Utils.MACUtil;

public class RequestApi {
    /**
     * 上报点击操作记录
     */
    public static void recordClick(final String logId, final String fromApp, final String term, final String ner,
                                   String operation, String source, final String detail_url, final RequestCallback<RecordResult> callback) {
        // The body is built before the endpoint is chosen; if the builder throws, it returns the
        // empty string and that empty body is still posted.
        String param_str = buildRecordParams(logId, fromApp, term, ner, operation, source, detail_url);
        // Trio.isTestEnv is a static written by every Trio constructor, so the endpoint follows
        // the most recently constructed instance.
        String api_url = Trio.isTestEnv ? "https://staging.service.example/nlp/click" : "https://service.example/nlp/click";
        HttpUtil.sendPostRequest(api_url, param_str, RecordResult.class, new HttpCallback() {
            @Override
            public void onError(String errorMsg) {
                callback.onError(errorMsg);
            }

            @Override
            public void onSuccess(Object result) {
                // A null parsed result is turned into an error, so onSuccess of the caller only
                // ever receives a non-null record.
                RecordResult record = (RecordResult) result;
                if(record != null) {
                    callback.onSuccess(record);
                } else {
                    callback.onError("Server error");
                }
            }
        });
    }

    private static String buildRecordParams(String logId, String fromApp, String term, String ner,
                                            String operation, String source, String detail_url) {
        try {
            JsonObject obj = new JsonObject();
            // Trio.with() throws IllegalStateException when no singleton is registered; that is
            // caught below and the method returns an empty body.
            obj.addProperty("deviceId", Trio.UNIQUE_ID);
            obj.addProperty("appId", Trio.with().getUserId());
            obj.addProperty("versionCode", Trio.VERSION_CODE);
            // Integer division drops the milliseconds, e.g. 1999 ms gives "1"; the same string is
            // both sent and signed.
            String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
            obj.addProperty("timestamp", timeStamp);
            // Here the key comes from the Trio singleton, while the segmentation and recognition
            // builders take it as a parameter.
            String sig = MACUtil.genSignature(Trio.with().getAppKey(), timeStamp, "/nlp/click");
            obj.addProperty("signature", sig);
            // Key names are specific to each builder and differ between them, e.g. deviceId and
            // signature here against deviceID and sig in the other two.
            obj.addProperty("term", term);
            obj.addProperty("ner", ner);
            obj.addProperty("operation", operation);
            obj.addProperty("source", source);
            obj.addProperty("url", detail_url);
            obj.addProperty("fromApp", fromApp);
            obj.addProperty("log_id", logId);

            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception; the caller still posts this empty string.
        return "";
    }

    /**
     * 分词
     */
    public static void requestDivide(final String query, final String userId, final String userAppkey, final RequestCallback<DivideResult> listener) {
        String param_str = buildDivideParams(query, userId, userAppkey);
        Log.i("NNPredict", "requestDivideFromTrio param str:" + param_str);
        String api_url = Trio.isTestEnv ? "https://staging.service.example/nlp/segmentation" : "https://service.example/nlp/segmentation";
        HttpUtil.sendPostRequest(api_url, param_str, DivideResult.class, new HttpCallback() {
            @Override
            public void onError(String errorMsg) {
                listener.onError(errorMsg);
            }

            @Override
            public void onSuccess(Object result) {
                // The listener is called before logID is stored, so a Trio.getLogId() call inside
                // onSuccess still returns the previous id.
                DivideResult divideResult = (DivideResult) result;
                listener.onSuccess(divideResult);
                Trio.with().setLogId(divideResult.logID);
            }
        });
    }

    /**
     * 识别（同步）
     */
    public static NerResult requestNerSync(String query, String userId, String userAppkey, Trio.GPS_TYPE gpsType,
                                           double longitude, double latitude) {
        // A missing response and a non-zero errorCode both become null, so the caller cannot tell
        // a transport failure from a server-reported error.
        final NerResult nerResult = postNerSync(query, userId, userAppkey, gpsType, longitude, latitude);
        if(nerResult == null || nerResult.errorCode != 0)
            return null;
        return nerResult;
    }

    /**
     * 识别
     */
    public static void requestNer(String query, String userId, String userAppkey, Trio.GPS_TYPE gpsType,
                                           double longitude, double latitude, final RequestCallback<NerResult> listener) {
        postNer(query, userId, userAppkey, gpsType, longitude, latitude, new RequestCallback<NerResult>() {
            @Override
            public void onSuccess(NerResult nerResult) {
                // A non-zero errorCode still arrives through onSuccess of postNer and is rerouted
                // here to onError with the server's message.
                if(nerResult.errorCode != 0)
                    listener.onError(nerResult.errorMsg);
                else
                    listener.onSuccess(nerResult);
            }

            @Override
            public void onError(String errorMsg) {
                listener.onError(errorMsg);
            }
        });
    }

    //异步请求，结果通过回调传出
    private static void postNer(String query, String userId, String userAppkey, Trio.GPS_TYPE gpsType,
                                        double longitude, double latitude, final RequestCallback<NerResult> listener) {
        String param_str = buildNerParams(query, userId, userAppkey, gpsType, longitude, latitude);
        Log.i("NNPredict", "requestNer params" + param_str);

        String api_url = Trio.isTestEnv ? "https://staging.service.example/nlp" : "https://service.example/nlp";
        HttpUtil.sendPostRequest(api_url, param_str, NerResult.class, new HttpCallback() {
            @Override
            public void onError(String errorMsg) {
                listener.onError(errorMsg);
            }

            @Override
            public void onSuccess(Object result) {
                NerResult nerResult = (NerResult)result;
                // As with segmentation, the listener runs before the new logID is stored on Trio.
                listener.onSuccess(nerResult);
                Trio.with().setLogId(nerResult.logID);
            }
        });
    }

    //非UI线程发起POST识别请求
    private static NerResult postNerSync(String query, String userId, String userAppkey, Trio.GPS_TYPE gpsType,
                                        double longitude, double latitude) {
        String param_str = buildNerParams(query, userId, userAppkey, gpsType, longitude, latitude);

        String api_url = Trio.isTestEnv ? "https://staging.service.example/nlp" : "https://service.example/nlp";
        // Blocks until HttpUtil returns its parsed result; the caller treats null as failure.
        return HttpUtil.sendPostRequestSync(api_url, param_str, NerResult.class);
    }

    private static String buildDivideParams(String query, String userId, String userAppkey) {
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("query", query);
            obj.addProperty("deviceID", Trio.UNIQUE_ID);
            obj.addProperty("appId", userId);
            // Computed once so the body and the signature carry the same second.
            Long timeStamp = System.currentTimeMillis() / 1000;
            obj.addProperty("timestamp", String.valueOf(timeStamp));
            String sign = MACUtil.genSignature(userAppkey, String.valueOf(timeStamp), "/nlp/segmentation");
            obj.addProperty("sig", sign);

            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private static String buildNerParams (String query, String userId, String userAppkey, Trio.GPS_TYPE gpsType,
                                          double longitude, double latitude) {
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("deviceID", Trio.UNIQUE_ID);
            obj.addProperty("query", query);
            obj.addProperty("appId", userId);
            // This builder sends "again" as the fixed string "0".
            obj.addProperty("again", "0");
            obj.addProperty("versionCode", Trio.VERSION_CODE);
            Long timeStamp = System.currentTimeMillis() / 1000;
            obj.addProperty("timestamp", String.valueOf(timeStamp));
            String sign = MACUtil.genSignature(userAppkey, String.valueOf(timeStamp), "/nlp");
            obj.addProperty("sig", sign);
            // A null gpsType means the caller supplied no coordinates, so the longitude and
            // latitude parameters are ignored and the device fix is used; when there is no fix,
            // the body goes out with no gpsType, longitude or latitude at all.
            if(gpsType == null) {
                //未指定坐标时使用设备定位（WGS84）
                Location location = LocationUtil.getLocation();
                if (location != null) {
                    String latitude_ = String.valueOf(location.getLatitude());
                    String longitude_ = String.valueOf(location.getLongitude());
                    // Device coordinates are labelled WGS84 and sent as strings, whereas caller
                    // coordinates in the branch below are sent as JSON numbers.
                    obj.addProperty("gpsType", Trio.GPS_TYPE.WGS84.toString());
                    obj.addProperty("longitude", longitude_);
                    obj.addProperty("latitude", latitude_);
                    Log.d("NNPredict", String.format("Lat: %s  Long: %s", latitude_, longitude_));
                } else {
                    Log.d("NNPredict", "Location null!");
                }
            } else {
                // The enum constant name, e.g. "GCJ02", is sent as gpsType.
                obj.addProperty("gpsType", gpsType.toString());
                obj.addProperty("longitude", longitude);
                obj.addProperty("latitude", latitude);
            }

            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }


}
