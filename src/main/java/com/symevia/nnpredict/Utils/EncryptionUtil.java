package com.symevia.nnpredict.Utils;

public class EncryptionUtil {

    /**
     * Undoes StringUtil.Base64Encode (two Base64 layers); null when the text can't be decoded or
     * holds nothing (Base64 skips characters outside its alphabet, so "%%%" decodes to "").
     */
    public static String decode(String encoded) {
        try {
            String decoded = new String(StringUtil.Base64Decode(encoded.getBytes("UTF-8")), "UTF-8");
            // An empty decode counts as a failure, so callers get null in both cases.
            return decoded.isEmpty() ? null : decoded;
        } catch (Exception e) {
            return null;
        }
    }
}
