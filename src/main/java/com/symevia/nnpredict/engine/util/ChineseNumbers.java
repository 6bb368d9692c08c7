package com.symevia.nnpredict.engine.util;

import com.symevia.nnpredict.pattern.NumberParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns Chinese numerals into Arabic digits.
 */
public class ChineseNumbers {
    private static final String DIGITS = "零一二三四五六七八九";
    private static final String FINANCIAL_DIGITS = "〇壹贰叁肆伍陆柒捌玖";
    private static final Pattern UNITS = Pattern.compile("[十拾百佰千仟万亿]");
    private static final Pattern NUMERALS = Pattern.compile("[0-9零〇一二两三四五六七八九十百千万亿壹贰叁肆伍陆柒捌玖拾佰仟]+");

    /**
     * A numeral with units goes through NumberParser ("三十一" gives "31"); one without is read
     * digit by digit ("二零一八" gives "2018"). Other characters are kept.
     */
    public static String toArabic(String text) {
        // '两' is read as '二', so "两点" is handled as "二点".
        text = text.replace('两', '二');
        // A single unit anywhere sends the whole run to NumberParser, digits included.
        if (UNITS.matcher(text).find()) {
            return String.valueOf(NumberParser.getInstance().parse(text));
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int d = DIGITS.indexOf(c);
            if (d < 0) {
                d = FINANCIAL_DIGITS.indexOf(c);
            }
            // Characters that are not numerals are kept, so "2零" gives "20".
            digits.append(d < 0 ? String.valueOf(c) : String.valueOf(d));
        }
        return digits.toString();
    }

    /**
     * Replaces every run of numerals in the text: "下午三点" gives "下午3点".
     */
    public static String toDigits(String text) {
        Matcher m = NUMERALS.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // On the digit-by-digit path, a match holds only NUMERALS characters, so the result
            // has no '$' or '\' for appendReplacement to treat as special.
            m.appendReplacement(out, toArabic(m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
