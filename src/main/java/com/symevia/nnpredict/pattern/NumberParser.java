/*
 * Converts Chinese numerals, in both plain and financial characters, to a long through one shared
 * instance whose constructor fills the static character-to-value table. A string of digits only is
 * parsed directly. Otherwise the characters are read left to right, with each digit held until a
 * unit multiplies it, and a character missing from the table gives 0.
 */
package com.symevia.nnpredict.pattern;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class NumberParser {

    private final static HashMap<String, Integer> numerals = new HashMap<>();
    /**
     * The instance must be created after numerals is set, because its constructor fills that map
     * and static fields initialise in textual order.
     */
    private final static NumberParser instance = new NumberParser();

    public static NumberParser getInstance() {
        return instance;
    }

    private NumberParser() {
        numerals.put("零", 0);
        numerals.put("一", 1);
        numerals.put("壹", 1);
        numerals.put("二", 2);
        numerals.put("贰", 2);
        numerals.put("三", 3);
        numerals.put("叁", 3);
        numerals.put("四", 4);
        numerals.put("肆", 4);
        numerals.put("五", 5);
        numerals.put("伍", 5);
        numerals.put("六", 6);
        numerals.put("陆", 6);
        numerals.put("七", 7);
        numerals.put("柒", 7);
        numerals.put("八", 8);
        numerals.put("捌", 8);
        numerals.put("九", 9);
        numerals.put("玖", 9);
        numerals.put("十", 10);
        numerals.put("拾", 10);
        numerals.put("百", 100);
        numerals.put("佰", 100);
        numerals.put("千", 1000);
        numerals.put("仟", 1000);
        numerals.put("万", 10000);
        numerals.put("亿", 100000000);
    }

    /**
     * 将中文字符类型转化成阿拉伯数字
     *
     * @param str
     * @return 返回对应的阿拉伯数字，若出错，返回 0
     */

    public long parse(String str) {
        // Plain digit strings go straight to Long.valueOf. An empty string is left to the loop
        // below, which gives 0.
        if (!str.isEmpty() && TextUtils.isDigitsOnly(str)) {
            return Long.valueOf(str);
        }
        // sum is the total below the current 亿 group and pval the pending digit. pval starts at 1,
        // so a bare 十 reads as 10: 十二 adds 1 times 10, then returns 10 plus 2. dval holds the part
        // already scaled by 亿, and uval the value of the last character read.
        long sum = 0;
        long pval = 1;
        long dval = 0;
        long uval = 1;
        int increase = 0; // 指针移动步幅
        for (int i = 0; i < str.length(); ) {
            String key = null; // 汉语数字字符
            for (Map.Entry<String, Integer> entry : numerals.entrySet()) {
                if (str.indexOf(entry.getKey(), i) == i) {
                    key = entry.getKey();
                    increase = key.length();
                    break;
                }
            }
            if (key == null || key.equals("")) {
                return 0;
            }
            // Zero characters are skipped and reset the pending digit. Example: 一百零五 gives 100
            // plus 5, which is 105, and 三千零十 gives 3000 plus 10, which is 3010.
            if (numerals.get(key) == 0) {
                pval = 1;
                i += increase;
                continue;
            }
            if (numerals.get(key) < 10) {
                pval = numerals.get(key);
                // A digit in the last position is added as units: 三百二 gives 300 plus 2, which is
                // 302.
                if (i == str.length() - increase) {
                    return sum + pval + dval;
                }
            } else if (numerals.get(key) >= 10000) { // 亿，万
                // After 十, 百 or 千 the pending digit is already in sum, so the whole sum is scaled:
                // 三十万 gives 30 times 10000, which is 300000. Otherwise the digit is added first,
                // so 三万 gives (0+3) times 10000.
                if (sum != 0 && uval % 10 == 0) {
                    sum *= numerals.get(key);
                } else {
                    sum = (sum + pval) * numerals.get(key);
                }

                // 亿 closes a group, moving its total to dval and restarting sum, so 一亿五千 gives
                // 100000000 plus 5000.
                if (numerals.get(key) == 100000000) {
                    dval = sum;
                    sum = 0;
                }
            } else { // 百,十
                sum += pval * numerals.get(key);
            }
            i += increase;
            uval = numerals.get(key);
        }
        return sum + dval;
    }
}
