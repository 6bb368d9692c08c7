/*
 * Helpers for an on-device prediction module: loaders that read line-based asset files into
 * caller-supplied maps (labels, features, a char vocabulary, domain types) or read a single length
 * value; text utilities for regex matching, sentence splitting, joining and character checks; and
 * regex constants for phone numbers, email, URLs and punctuation. The loaders share one pattern:
 * blank lines are skipped (except in loadCharVocab), each kept line takes the next index from
 * zero, and any failure is rethrown unchecked through sneakyThrow. Callers own the maps, and
 * entries are added to whatever the map already holds.
 */
package com.symevia.nnpredict.Utils;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Encodes to ISO-8859-1 bytes and decodes them as UTF-8, undoing UTF-8 text that was read as
     * Latin-1: "Ã©" gives bytes C3 A9, which become "é". Both charsets must exist on every Java
     * platform, so the null return is not expected in practice; a null argument throws
     * NullPointerException.
     */
    public static String convertFromUTF8(String s) {
        String out = null;
        try {
            out = new String(s.getBytes("ISO-8859-1"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
        return out;
    }

    /**
     * Reverse of convertFromUTF8: "é" becomes UTF-8 bytes C3 A9, read back as Latin-1 to give
     * "Ã©".
     */
    public static String convertToUTF8(String s) {
        String out = null;
        try {
            out = new String(s.getBytes("UTF-8"), "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
        return out;
    }

    //读取Label
    public static void loadLabel(AssetManager assetManager, Map<Integer, String> label, String fileName) {
        try {
            InputStream ioStream = assetManager.open(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ioStream));
            // The reader has no explicit charset, so the platform default decodes the asset.
            String line = bufferedReader.readLine();
            int count = 0;
            while (line != null) {
                // An empty line is skipped without using an index, so labels stay numbered 0, 1,
                // 2… by non-empty line. A line of only spaces is not empty and is stored as "".
                if (TextUtils.isEmpty(line)) {
                    line = bufferedReader.readLine();
                    continue;
                }
                label.put(count++, line.trim());
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            ioStream.close();
            Log.i("NNPredict", String.format("Load %s successed, size:%d", fileName, label.size()));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    //读取Feature
    public static void loadFeature(AssetManager assetManager, Map<String, Integer> feature, String fileName) {
        try {
            int count = 0;
            InputStream ioStream = assetManager.open(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ioStream));
            String line = bufferedReader.readLine();
            while (line != null) {
                if (TextUtils.isEmpty(line)) {
                    line = bufferedReader.readLine();
                    continue;
                }
                // A duplicate line overwrites the earlier index, so the map can end up smaller
                // than the number of lines read.
                feature.put(line.trim(), count++);
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            ioStream.close();
            Log.i("NNPredict", String.format("Load %s successed, size:%d", fileName, feature.size()));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Unlike the other loaders, empty lines are kept and nothing is trimmed, so a blank line maps
     * "" to its index and every line, spaces included, uses up one index.
     */
    public static void loadCharVocab(AssetManager assetManager, Map<String, Integer> charset, String fileName) {
        try {
            int count = 0;
            InputStream ioStream = assetManager.open(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ioStream));
            String line = bufferedReader.readLine();
            while (line != null) {
                charset.put(line, count++);
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
            ioStream.close();
            Log.i("NNPredict", String.format("Load %s successed, size:%d", fileName, charset.size()));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the first line parsed as an int, or 0 for an empty file. The line is not trimmed, so
     * " 5" or a non-number throws NumberFormatException, rethrown unchecked.
     */
    public static int getDataLength(AssetManager assetManager, String fileName) {
        int length = 0;
        try {
            InputStream ioStream = assetManager.open(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ioStream));
            String line = bufferedReader.readLine();
            if (line != null) {
                length = Integer.valueOf(line);
            }
            bufferedReader.close();
            ioStream.close();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return length;
    }

    //分字
    @Deprecated
    public static ArrayList<String> cutString(String text) {
        // Splits by UTF-16 char, so a character outside the Basic Multilingual Plane gives two
        // entries.
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            result.add(String.valueOf(text.charAt(i)));
        }
        return result;
    }

    //正则匹配
    public static ArrayList<String> matchString(String pattern, String text) {
        // The pattern is compiled on every call. Each non-overlapping match is added in order; a
        // pattern that can match empty text also adds "" entries.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        ArrayList<String> matches = new ArrayList<>();
        while (m.find()) {
            matches.add(String.valueOf(m.group()));
        }
        return matches;
    }


    /**
     * Builds a URL-encoded query from alternating keys and values: {"a","1","b","x y"} gives
     * "a=1&b=x+y". Each pair is prefixed with "&" and the first is cut off by substring(1), so an
     * empty array throws StringIndexOutOfBoundsException.
     */
    public static String generateParamStr(String[] paramArr) throws UnsupportedEncodingException {
        if (paramArr.length % 2 != 0) {
            throw new InvalidParameterException("params length error");
        }
        StringBuilder paramStrBuilder = new StringBuilder();
        for (int i = 0; i < paramArr.length / 2; i++) {
            paramStrBuilder.append("&");
            paramStrBuilder.append(URLEncoder.encode(paramArr[2 * i], "UTF-8"));
            paramStrBuilder.append("=");
            paramStrBuilder.append(URLEncoder.encode(paramArr[2 * i + 1], "UTF-8"));
        }
        return paramStrBuilder.toString().substring(1);
    }


    /**
     * Optional +86, 86 or + prefix, then an 11-digit number starting with 1 whose next two digits
     * are 3–9, with optional space or tab groups: "+86 138 1234 5678" matches.
     */
    public static final String phoneRegex1 = "(((\\+86)|(86)|\\+)?( |\\t)?(1[3-9]{2}( |\\t)?[0-9]{4}( |\\t)?[0-9]{4}))";
    public static final String phoneRegex2 = "(((\\+86)|(86))?( |\\t)?(1[3-9][0-9])\\d{8})";
    /**
     * Hyphenated area code and number, e.g. "010-12345678" via the 3-8 form.
     */
    public static final String phoneRegex3 = "(\\d{3}-\\d{8}|\\d{4}-\\d{7,8})";
    public static final String phoneRegex4 = "((10)?( |\\-)?400( |\\-)?[0-9]{4}( |\\-)?[0-9]{3})";
    public static final String phoneRegex5 = "((10)?( |\\-)?400( |\\-)?[0-9]{3}( |\\-)?[0-9]{4})";
    public static final String phoneRegex6 = "((10)?( |\\-)?800( |\\-)?[0-9]{3}( |\\-)?[0-9]{4})";
    /**
     * Accepts ASCII or full-width parentheses around a 3–4 digit prefix.
     */
    public static final String phoneRegex7 = "([\\(\\（]?[0-9]{3,4}[\\)\\）]?( |\\-)?[0-9]{5,11})";
    public static final String phoneRegex8 = "(1-[0-9]{3}-[0-9]{5})";
    /**
     * In the alternation, earlier parts are tried first at each position, so their order decides
     * which form wins when several could match.
     */
    public static final String mergePhoneRegex =
            phoneRegex1 + "|" +
                    phoneRegex2 + "|" +
                    phoneRegex3 + "|" +
                    phoneRegex4 + "|" +
                    phoneRegex5 + "|" +
                    phoneRegex6 + "|" +
                    phoneRegex7 + "|" +
                    phoneRegex8;

    public static final String emailRegex = "[\\w!#$%&'*+/=?^_`{|}~-]+" +
            "(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?";

    public static final String urlRegex = "(https?|ftp|file)://[A-Za-z0-9+&@#/%?=~_-|!:,.;]+[A-Za-z0-9+&@#/%=~_-|]";

    /**
     * Matches a run of ASCII letters and digits between two full-width yen signs.
     */
    public static final String taokoulingRegex = "￥[A-Za-z0-9]+￥";

    public static final String[] splitStrArr = {"。", "？", "!", "！", "；", ";"};
    /**
     * Not final; filled by the static block. That block runs after splitStrArr is set because
     * static initializers run in text order, giving "。？!！；;".
     */
    public static String splitStr = "";


    /**
     * Same delimiter set as splitStrArr, joined as alternatives.
     */
    public static final String divideSentenceRegex = "。|？|!|！|；|;";
    static {
        for (int i = 0; i < splitStrArr.length; i++){
            splitStr += splitStrArr[i];
        }
    }

    public static void loadDomainType(AssetManager assetManager, Map<Integer, String> domainTypes, String fileName) {
        try {
            InputStream ioStream = assetManager.open(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ioStream));
            String line = bufferedReader.readLine();
            while (line != null) {
                if (TextUtils.isEmpty(line)) {
                    line = bufferedReader.readLine();
                    continue;
                }
                // Splits on a single space and keeps lines with exactly two parts: "3 sports"
                // stores 3 → "sports", while "3  sports" (two spaces) gives three parts and is
                // skipped. A non-numeric first part throws and is rethrown unchecked.
                String[] parts = line.split(" ");
                if (parts.length != 2) {
                    line = bufferedReader.readLine();
                    continue;
                } else {
                    domainTypes.put(Integer.valueOf(parts[0]), parts[1]);
                    line = bufferedReader.readLine();
                }
            }
            bufferedReader.close();
            ioStream.close();
            Log.i("NNPredict", String.format("Load %s successed, size:%d", fileName, domainTypes.size()));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    //按照标点符号切割句子
    public static ArrayList<String> getSentenceList(String text) {
        // Builds "。|？|!|！|；|;" from splitStrArr; none of these needs regex escaping.
        StringBuilder regexBuilder = new StringBuilder();
        for (String singleSplitStr : splitStrArr) {
            regexBuilder.append(singleSplitStr).append("|");
        }
        regexBuilder.deleteCharAt(regexBuilder.length() - 1);

        String pattern = regexBuilder.toString();
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        // Split pieces and delimiter matches come in the same order, so piece i is paired with
        // match i: "Hi。Ok！" gives ["Hi。", "Ok！"], and "a;b" gives ["a;", "b"] because the last
        // piece has no match left. split drops trailing empty pieces, and text made only of
        // delimiters can give none, in which case the whole text is kept as one entry.
        String[] words = p.split(text);
        ArrayList<String> sentenceList = new ArrayList<>();
        if (words.length > 0) {
            for (int i = 0; i < words.length; i++) {
                if (m.find()) {
                    sentenceList.add(words[i] + m.group());
                } else {
                    sentenceList.add(words[i]);
                }
            }
        } else {
            sentenceList.add(text);
        }
        return sentenceList;
    }

    //去掉Emoji表情
    public static String filterEmoji(String source) {
        // Null or empty input comes back unchanged. Otherwise the text is split on the empty
        // pattern and only pieces of length one are concatenated.
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        String[] words = source.split("");
        String content = "";
        for (String word : words) {
            if (word.length() == 1) {
                content += word;
            }
        }
        return content;
    }


    public static String replaceComas(String text) {
        // Replaces the full-width question mark and full stop with spaces one for one, so length
        // and positions are kept.
        return text.replace("？", " ").replace("。", " ");
    }

    public static String Base64Encode(String src) {
        // Encodes twice with DEFAULT flags, which add line breaks: "a" → "YQ==\n" → "WVE9PQo=\n".
        // getBytes uses the platform charset.
        byte[] tmp = Base64.encode(Base64.encode(src.getBytes(), Base64.DEFAULT), Base64.DEFAULT);
        return new String(tmp);
    }

    /**
     * Removes both layers added by Base64Encode; its String result must be turned back into bytes
     * first.
     */
    public static byte[] Base64Decode(byte[] srcbyte) {
        return Base64.decode(Base64.decode(srcbyte, Base64.DEFAULT), Base64.DEFAULT);
    }


    /**
     * <p>Joins the elements of the provided array into a single String
     * containing the provided list of elements.</p>
     *
     * <p>No delimiter is added before or after the list.
     * A {@code null} separator is the same as an empty String ("").</p>
     *
     * @param array     the array of values to join together, may be null
     * @param separator the separator character to use
     * @param startIndex the first index to start joining from.  It is
     * an error to pass in an end index past the end of the array
     * @param endIndex the index to stop joining from (exclusive). It is
     * an error to pass in an end index past the end of the array
     * @return the joined String, {@code null} if null array input
     */
    public static String join(Object[] array, String separator, int startIndex, int endIndex) {
        if (array == null) {
            return null;
        }
        if (separator == null) {
            separator = "";
        }

        // endIndex - startIndex > 0:   Len = NofStrings *(len(firstString) + len(separator))
        //           (Assuming that all Strings are roughly equally long)
        int bufSize = (endIndex - startIndex);
        // Returns "" before the array is read when the range is empty or reversed; indexes past
        // the array throw ArrayIndexOutOfBoundsException.
        if (bufSize <= 0) {
            return "";
        }

        bufSize *= ((array[startIndex] == null ? 16 : array[startIndex].toString().length())
                + separator.length());

        StringBuffer buf = new StringBuffer(bufSize);

        for (int i = startIndex; i < endIndex; i++) {
            if (i > startIndex) {
                buf.append(separator);
            }
            // Null elements add nothing but keep their separators: {"a", null, "b"} with "," gives
            // "a,,b".
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }

    /**
     * <p>Joins the elements of the provided array into a single String
     * containing the provided list of elements.</p>
     *
     * <p>No delimiter is added before or after the list.
     * A {@code null} separator is the same as an empty String ("").</p>
     *
     * @param array     the array of values to join together, may be null
     * @param separator the separator character to use
     * @return the joined String, {@code null} if null array input
     */
    public static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        return join(array, separator, 0, array.length);
    }


    public static String join(List<String> data, String sep) {
        // A single element is returned as it is, even null. A null sep is appended by
        // StringBuilder as the text "null", and a null list throws.
        if (data.size() <= 0) return "";
        if (data.size() == 1) return data.get(0);
        StringBuilder builder = new StringBuilder(data.get(0));
        for (int i = 1; i < data.size(); i++) {
            builder.append(sep);
            builder.append(data.get(i));
        }
        return builder.toString();
    }

    /**
     * 判断字符串是否只由数字组成
     */
    public static boolean isNumeric(String str) {

        // Empty string returns true because the loop never runs. Character.isDigit also accepts
        // non-ASCII digits such as full-width ones.
        if (str == null) return false;
        int len = str.length();

        for (int i = 0; i < len; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks ASCII ranges only, so full-width or accented letters fail; empty string returns true.
     */
    public static boolean containsDigitAndAlphaBetaOnly(String str) {

        if (str == null) return false;
        int len = str.length();

        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))) {
                return false;
            }
        }
        return true;
    }

    // Rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
