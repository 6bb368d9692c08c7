package com.symevia.nnpredict.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MACUtil {

    /**
     * ANDROID_ID, or a random id kept in the app's preferences when the device gives none.
     */
    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID falls back to the stored id.
        if (TextUtils.isEmpty(id)) {
            SharedPreferences preferences = context.getSharedPreferences("trio", Context.MODE_PRIVATE);
            id = preferences.getString("unique_id", null);
            // The id is made once and kept, so later calls return it until the app's data is
            // cleared.
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("unique_id", id).apply();
            }
        }
        return id;
    }

    /**
     * Hex HmacSHA256 of timestamp + path keyed by appKey.
     */
    public static String genSignature(String appKey, String timestamp, String path) throws Exception {
        byte[] key = appKey.getBytes("UTF-8");
        Mac mac = Mac.getInstance("HmacSHA256");
        // HMAC pads a key with zero bytes, so an empty key signs as the one zero byte that
        // SecretKeySpec accepts.
        mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
        // The timestamp and path are joined with no separator: "123" and "/x" sign as "123/x".
        byte[] digest = mac.doFinal((timestamp + path).getBytes("UTF-8"));
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
