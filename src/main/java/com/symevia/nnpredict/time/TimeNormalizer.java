/*
 * Resolves Chinese date and time phrases in a list of NluTerm tokens into calendar fields and
 * attaches them to each token's timestamp. load fills a dictionary that maps terms to relative
 * offsets, week markers, clock words and holidays, and matchTerm picks the longest matching key.
 * normalise sends each tagged token to parseDateExpression, which splits off year, month and day
 * parts and passes any remainder to the weekday, holiday and clock parsers. Every resolved piece
 * goes through pushExpression onto a shared stack, where missing fields come from the entry below
 * or from the current date and time, so later tokens in one call build on earlier ones. The stack
 * and the afternoon and week-offset flags are reset at the start of each normalise call, and load
 * must run first for any dictionary term to match.
 */
package com.symevia.nnpredict.time;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.symevia.nnpredict.TrioWrap.Model.NluTerm;
import com.symevia.nnpredict.core.nlp.dict.ContactDictionary;
import com.symevia.nnpredict.engine.util.ChineseNumbers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * All callers of getInstance share this one object, so the stack and flags left by one normalise
 * call stay in place until the next call resets them.
 */
public class TimeNormalizer {
    private final boolean verbose = false;
    private final boolean enabled = true;
    private final int YEAR_INDEX = 1;
    private final int MONTH_INDEX = 2;

    private final String NER_YEAR = "TIME" + ".YEAR";
    private final String NER_MONTH = "TIME" + ".MONTH";
    private final String NER_DAY = "TIME" + ".DAY";
    private final String NER_WEEK = "TIME" + ".WEEK";
    private final String NER_CLOCK = "TIME" + ".CLOCK";
    private final String NER_DATE = "TIME" + ".DATE";
    private final String NER_TIME_OTHER = "TIME" + ".TIME_OTHER";

    /**
     * Term-to-expression dictionary filled by load. Lookups go through matchTerm, which keeps the
     * longest matching key.
     */
    private ContactDictionary<TimeExpression> trie;
    /**
     * Resolved expressions, with coarser units lower and finer ones higher. pushExpression pops
     * entries that cannot serve as a base before it pushes, and normalise attaches the top entry's
     * fields to a token.
     */
    private Stack<TimeExpression> dateStack;

    // 星期的偏移量是否已经计入
    private boolean weekOffsetApplied;

    // 标记是否为下午，为真时12点以内的小时数加12
    private boolean afternoon;

    /**
     * Creates an empty trie and stack. No term matches until load fills the trie.
     */
    private TimeNormalizer() {
        if (null != trie) {
            trie = null;
        }
        if (null != dateStack) {
            dateStack.clear();
            dateStack = null;
        }

        trie = new ContactDictionary<>();
        dateStack = new Stack<>();
    }

    /**
     * Holder idiom: the class loader creates INSTANCE the first time getInstance touches this
     * nested class.
     */
    private static class SingletonHolder {
        public static TimeNormalizer INSTANCE = new TimeNormalizer();
    }

    public static TimeNormalizer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 返回时间点是星期几，
     *
     * @param year  年
     * @param month 月
     * @param day   日
     * @return 星期
     */
    private int dayOfWeek(int year, int month, int day) {
        /*
         1月和2月按上一年的13月和14月计算
         W=(D+2*M+3*(M+1)/5+Y+Y/4-Y/100+Y/400)mod7+1
         */
        int iYear, iMonth, iDay, W;
        // Sunday gives 7, which is the numbering parseWeekday uses for wk. Example 2024-01-01:
        // January becomes month 13 of 2023, so W = (1 + 26 + 8 + 2023 + 505 - 20 + 5) % 7 + 1 =
        // 2548 % 7 + 1 = 1, a Monday. Each division is an integer division, as the formula needs.
        iYear = year;
        iMonth = month;
        iDay = day;
        if (iMonth == 1 || iMonth == 2) {
            iYear = year - 1;
            iMonth = iMonth + 12;
        }
        W = (iDay + 2 * iMonth + 3 * (iMonth + 1) / 5
                + iYear + iYear / 4 - iYear / 100
                + iYear / 400) % 7 + 1;
        return W;    // 返回1时，是星期一。
    }

    // 农历数据，下标为农历年份减1901
    private int[] lunarData = {306771, 677704, 5580477, 861776, 890180, 4631225, 354893, 634178, 2404022, 306762, 6966718,
            675154, 861510, 6116026, 742478, 879171, 2714935, 613195, 7642049, 300884, 674632, 5973436, 435536, 447557,
            4905656, 177741, 612162, 2398135, 300874, 6703934, 870993, 959814, 5690554, 372046, 177732, 3749688, 601675,
            8165055, 824659, 870984, 7185723, 742735, 354885, 4894137, 154957, 601410, 2921910, 693578, 8080061, 445009,
            742726, 5593787, 318030, 678723, 3484600, 338764, 9082175, 955730, 436808, 7001404, 701775, 308805, 4871993,
            677709, 337474, 4100917, 890185, 7711422, 354897, 617798, 5549755, 306511, 675139, 5056183, 861515, 9261759,
            742482, 748103, 6909244, 613200, 301893, 4869049, 674637, 11216322, 435540, 447561, 7002685, 702033, 603974,
            5543867, 300879, 412484, 3581239, 959818, 8827583, 371795, 702023, 5846716, 601680, 824901, 5065400, 870988,
            894273, 2468534, 354889, 8039869, 154962, 601415, 6067642, 693582, 739907, 4937015, 709962, 9788095, 309843,
            678728, 6630332, 338768, 693061, 4672185, 436812, 709953, 2415286, 308810, 6903613, 675409, 861766, 6198074,
            873293, 371267, 3585335, 617803, 11841215, 306515, 675144, 7153084, 861519, 873028, 6138424, 744012, 355649,
            2403766, 301898, 8014782, 674641, 697670, 5984954, 447054, 711234, 3496759, 603979, 8689601, 300883, 412488,
            6726972, 959823, 438852, 4896312, 699980, 601666, 3970869, 824905, 8211133, 870993, 894277, 5614266, 354894,
            683331, 4533943, 339275, 9082303, 693587, 739911, 7034171, 709967, 350789, 4873528, 678732, 338754, 3838902,
            430921, 7809469, 436817, 709958, 5561018, 308814, 677699, 4532024, 861770, 9343806, 873042, 895559, 6731067,
            355663, 306757, 4869817, 675148, 857409, 2986677};

    // 用于计算农历
    private int[] cumulativeDays = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};

    // 农历日期换算为公历日期
    // lDate：农历日期
    private DateFields lunarToSolar(DateFields lDate) {
        // Each lunarData entry is read as packed bit fields. The low five bits minus one, plus 31
        // when bits 5–6 read 2, give the solar-year offset that lDay is added to. The bit 0x80000
        // >> (j - 1) gives month j's length: set means 30 days, clear means 29. Bits 20–23 give
        // the leap month. The index is lYear - 1901, so a year outside the table throws
        // ArrayIndexOutOfBoundsException. cumulativeDays holds the days before each month of a
        // common year.
        int lYear, lMonth, lDay;
        DateFields sDate;
        int lYearSpan;    // 农历年距1901年的数目
        int lYearDay;    // 距公历年首的天数
        int sYear, sMonth, sDay;        // 公历的年月日
        int i, j;
        int lFlag;        // 闰月所在的月份，0表示没有闰月
        lYear = lDate.getYear();
        lMonth = lDate.getMonth();
        lDay = lDate.getDay();
        sDate = new DateFields();
        // 首先计算出农历年份与1901相距的年数，位置为农历的年份-1901
        lYearSpan = lYear - 1901;
        lYearDay = (lunarData[lYearSpan] & 0x1f) - 1;    //计算出天
        if (((lunarData[lYearSpan] & 0x60) >> 5) == 2) {
            lYearDay += 31;
        }
        // 这一步计算是累加非闰月的月、天数
        for (j = 1; j < lMonth; j++) {
            if ((lunarData[lYearSpan] & (0x80000 >> (j - 1))) == 0)    // 月为小月

            {
                lYearDay += 29;
            } else                            // 月为大月
            {
                lYearDay += 30;
            }
        }
        /*
         * 累加当月的天数
         */
        lYearDay += lDay;
        // 这一步如果是润年则要加上闰月
        lFlag = (lunarData[lYearSpan] & 0xf00000) >> 20;
        // When the year's leap month falls at or before lMonth, one more month is counted. Its 29
        // or 30 days are read from lMonth's own bit.
        if (lFlag != 0)            // 表示有闰月

        {
            if ((lMonth > lFlag) || (lMonth == lFlag)) {
                if ((lunarData[lYearSpan] & (0x80000 >> (lMonth - 1))) == 0)    // 月为小月

                {
                    lYearDay += 29;
                } else                            // 月为大月
                {
                    lYearDay += 30;
                }
            }
        }

        // When the day count runs past the end of the solar year, the date rolls into the next
        // year, less the length of the year it leaves. The leap test here is only "% 4", so
        // century years are treated as leap.
        if (lYearDay > 366 || lYear % 4 != 0 && lYearDay == 366) {
            sYear = lYear + 1;
            if (lYear % 4 == 0) {
                lYearDay = lYearDay - 366;
            } else {
                lYearDay = lYearDay - 365;
            }
        } else {
            sYear = lYear;
        }

        // 计算公历的月份
        sMonth = lMonth;
        // This finds the first month whose cumulative end reaches lYearDay. cumulativeDays has no
        // leap February, so in leap years (by the same "% 4" test) the months from February on
        // end one day later.
        int leapDay = (sYear % 4 == 0) ? 1 : 0;
        for (i = 1; i <= 13; i++) {
            if (cumulativeDays[i] + (i >= 2 ? leapDay : 0) >= lYearDay) {
                sMonth = i;
                break;
            }
        }

        // Example: sYear 2023 (leapDay 0) with lYearDay 40 stops the loop at i 2 because 59 >= 40,
        // so sDay = 40 - 31 = 9, which is February 9. In a leap year, lYearDay 61 fails at i 2
        // (60) and stops at i 3, so sDay = 61 - 59 - 1 = 1, which is March 1.
        sDay = lYearDay - cumulativeDays[sMonth - 1] - (sMonth > 2 ? leapDay : 0);
        sDate.setDay(sDay);
        sDate.setMonth(sMonth);
        sDate.setYear(sYear);
        return sDate;
    }

    /**
     * Reads a tab-separated word list through ContactDictionary and stores one TimeExpression per
     * line under its term. It also resets the stack and both flags. The trie is not cleared, so a
     * second load adds to the entries already present.
     */
    public void load(boolean internalRes, Context context, AssetManager am, String cmpPath, String file) {
        dateStack = new Stack<>();
        // 初始化状态信息
        weekOffsetApplied = false;
        afternoon = false;

        // The stream is opened only to confirm that the asset or file exists and is closed at
        // once. A missing file throws here and ends up in the catch below.
        try {
            InputStream is;
            if (internalRes) {
                is = am.open(file);
                if (null == is) {
                    throw new Exception("Load asset file error:" + file);
                }
            } else {
                is = new FileInputStream(cmpPath + "/" + file);
                if (null == is) {
                    throw new Exception("Load external file error:" + cmpPath + "/" + file);
                }
            }
            is.close();
            ContactDictionary<String> pattern = new ContactDictionary<>();
            pattern.load(internalRes, context, am, cmpPath, file);
            // We go through the words and put them in the trie
            for (Map.Entry<String, String> entry : pattern.getEntries()) {
                String key = entry.getKey().trim();
                if (key.isEmpty()) {
                    continue;
                }
                String info[] = key.split("\t");
                if (info.length != 3) {
                    continue;
                }
                String key_term = info[0];
                String key_text = info[1];
                String key_value = info[2];
                TimeExpression te = new TimeExpression();
                te.setKind(TimeKind.OFFSET);

                // A non-specific line becomes an OFFSET. Its value is the amount, which is 0 with
                // a printed stack trace when it is not an integer. The texts "week", "hour" and
                // "day_clock" pick the unit, and any other text leaves the unit as TimeExpression
                // set it.
                if (!key_text.equals("specific")) {
                    int amount = 0;
                    try {
                        amount = Integer.parseInt(key_value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    te.setAmount(amount);
                    te.setText(key_text);
                    if (key_text.equals("week")) {
                        te.setUnit(TimeUnit.WEEK);
                    }
                    if (key_text.equals("hour")) {
                        te.setUnit(TimeUnit.HOUR);
                    }
                    if (key_text.equals("day_clock")) {
                        te.setUnit(TimeUnit.HOUR);
                    }
                } else {
                    // A "specific" value is parsed as a date. For example, "5-1" gives month 5,
                    // day 1 and year 0, because 5 is at most 12, while "1-1-15" stores year 1,
                    // which parseHoliday treats as a lunar date. The text "holiday" is how
                    // parseHoliday recognizes these entries.
                    DateFields fields = new DateFields();
                    parseDate(key_value, fields);

                    int year = fields.getYear();
                    int month = fields.getMonth();
                    int day = fields.getDay();

                    te.getFields().setYear(year);
                    te.getFields().setMonth(month);
                    te.getFields().setDay(day);
                    te.setKind(TimeKind.SPECIFIC);
                    te.setText("holiday");
                }
                trie.put(key_term, te);
            }
        } catch (Exception e) {
            // Any failure is rethrown through sneakyThrow as a new Exception carrying only the
            // original's toString text, so load declares no checked exception.
            throw sneakyThrow(new Exception(e.toString()));
        }
    }

    /**
     * 辅助功能计算相关时间
     *
     * @param year 年
     * @return 闰年
     */
    private boolean isLeapYear(int year) {
        // Gregorian rule: 2000 is leap, while 1900 and 2023 are not. addDays uses it, but
        // lunarToSolar applies its own "% 4" test instead.
        if (year % 400 == 0) {
            return true;
        } else {
            return year % 4 == 0 && year % 100 != 0;
        }
    }

    private void addYears(DateFields df, int n) {
        df.setYear(df.getYear() + n);
    }

    /**
     * Carries at most one year, so the month returns to 1..12 only when n lies between -12 and 12.
     * Example: month 11 plus 3 gives 14, which becomes month 2 of the next year.
     */
    private void addMonths(DateFields df, int n) {
        df.setMonth(df.getMonth() + n);
        if (df.getMonth() > 12) {
            df.setYear(df.getYear() + 1);
            df.setMonth(df.getMonth() - 12);
        } else if (df.getMonth() <= 0) {
            df.setYear(df.getYear() - 1);
            df.setMonth(df.getMonth() + 12);
        }
    }

    /**
     * Carries at most one month, and the month must be 1..12 to index dof. The leap test uses the
     * year before any carry. Example: 2024-02-28 plus 3 gives day 31, over February's 29, so the
     * result is day 2 of month 3. Going back, 2024-03-01 minus 1 gives day 0, moves to February
     * and adds its 29 days, giving 2024-02-29.
     */
    private void addDays(DateFields df, int n) {
        df.setDay(df.getDay() + n);
        int[] dof = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        if (isLeapYear(df.getYear())) {
            dof[2] = 29;
        }
        if (df.getDay() > dof[df.getMonth()]) {
            df.setDay(df.getDay() - dof[df.getMonth()]);
            addMonths(df, 1);
        } else if (df.getDay() <= 0) {
            addMonths(df, -1);
            df.setDay(df.getDay() + dof[df.getMonth()]);
        }
    }

    /**
     * Only a sum of 24 or more is carried, and only once, into the next day; a negative sum is
     * left as it is. Example: hour 22 plus 5 gives 27, so the hour becomes 3 and one day is added.
     */
    private void addHours(DateFields df, int n) {
        df.setHour(df.getHour() + n);

        if (df.getHour() >= 24) {
            df.setHour(df.getHour() - 24);
            addDays(df, 1);
        }
    }

    /**
     * Same single forward carry as addHours. Example: minute 50 plus 20 gives 70, so the minute
     * becomes 10 and one hour is added.
     */
    private void addMinutes(DateFields df, int n) {
        df.setMinute(df.getMinute() + n);

        if (df.getMinute() >= 60) {
            df.setMinute(df.getMinute() - 60);
            addHours(df, 1);
        }
    }

    /**
     * 辅助功能，检测字符串中的数字、字符。判断'/','-'
     *
     * @return 日期之后的位置；没有分隔符时返回0，数值越界时返回-1
     */
    private int parseDate(String time, DateFields fields) {
        // Only text before the first space is scanned. The separator is the first '-' or, failing
        // that, '/', and the same character must split off a third part. Examples: "2024-05-06"
        // gives 2024, 5 and 6 and returns 10. "5/6号" gives month 5, day 6 and year 0 and returns
        // 4. "2024-5" gives year 2024 and month 5 and leaves the day unset.
        int s1, s2;
        int next = -1;
        s1 = time.indexOf(' ');
        if (s1 < 0) {
            next = time.length();
        } else {
            next = s1 + 1;
        }
        s2 = -1;
        s1 = time.indexOf(' ');

        if (s1 < 0) {
            s1 = time.length();
        }

        String dval = "";
        String all = time.substring(0, s1);
        s1 = all.indexOf('-');
        // 没找到 '-'
        if (s1 < 0) {
            s1 = all.indexOf('/');
            s2 = '/';
            if (s1 < 0) {
                return 0;
            }
        } else {
            s2 = '-';
        }

        int year = 0;
        int month = 0;
        int day = 0;
        try {
            year = Integer.parseInt(all.substring(0, s1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        dval = all.substring(s1 + 1);
        s1 = dval.indexOf(s2);
        // 没找到'-'或者'/'
        if (s1 < 0) {
            // With two parts, a first number up to 12 is read as month and the second as day; a
            // larger first number is read as year and the second as month. The second part only
            // needs leading digits, so "6号" reads as 6.
            int v1 = year;
            try {
                day = Integer.parseInt(dval.substring(0, digitPrefixLength(dval)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (v1 <= 12) {
                fields.setYear(0);
                fields.setMonth(v1);
                if (day > 31) {
                    return -1;
                }
                fields.setDay(day);
            } else {
                fields.setYear(v1);
                fields.setMonth(day);
                if (day > 12) {
                    return -1;
                }
            }
            return next;
        }
        try {
            month = Integer.parseInt(dval.substring(0, s1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        dval = dval.substring(s1 + 1);
        try {
            // The third part must be all digits. "2024-05-06号" fails to parse here and leaves day
            // 0 with a printed stack trace.
            day = Integer.parseInt(dval);
        } catch (Exception e) {
            e.printStackTrace();
        }
        fields.setDay(day);
        fields.setYear(year);
        fields.setMonth(month);

        return next;
    }

    /**
     * Returns null for empty text, no match, or a missing trie. Among the entries trie.lookup
     * returns, the one with the longest key wins, and among equal lengths the first is kept.
     */
    private TimeMatch matchTerm(String text) {
        TimeMatch tm = new TimeMatch();
        if (text.isEmpty()) {
            return null;
        }
        if (null != trie) {
            List<Map.Entry<String, TimeExpression>> found = trie.lookup(text);
            if (found.size() > 0) {
                int max = 0;
                for (int i = 1; i < found.size(); i++) {
                    if (found.get(i).getKey().length() > found.get(max).getKey().length()) {
                        max = i;
                    }
                }
                tm.term = found.get(max).getKey();
                tm.expression = found.get(max).getValue();
                return tm;
            }
        } else {
            Log.e("NNPredict", "trie dict is null");
        }
        return null;
    }

    /**
     * Copies each field of source into df when df's field is 0 or less and unit is declared at or
     * after that field's unit, since enum compareTo compares ordinals. Example: with unit DAY, an
     * empty df takes year, month and day but keeps hour and minute. Because 0 counts as missing, a
     * real zero is overwritten, which is why pushExpression narrows the unit for specific hours.
     */
    private void fillMissing(DateFields df, DateFields source, TimeUnit unit) {
        if ((df.getYear() <= 0) && (unit.compareTo(TimeUnit.YEAR) >= 0)) {
            df.setYear(source.getYear());
        }
        if ((df.getMonth() <= 0) && (unit.compareTo(TimeUnit.MONTH) >= 0)) {
            df.setMonth(source.getMonth());
        }
        if ((df.getDay() <= 0) && (unit.compareTo(TimeUnit.DAY) >= 0)) {
            df.setDay(source.getDay());
        }
        if ((df.getHour() <= 0) && (unit.compareTo(TimeUnit.HOUR) >= 0)) {
            df.setHour(source.getHour());
        }

        if ((df.getMinute() <= 0) && (unit.compareTo(TimeUnit.MIN) >= 0)) {
            df.setMinute(source.getMinute());
        }
    }

    /**
     * Shifts the expression's own fields by its amount in its unit. Any kind other than OFFSET
     * gives -1 and changes nothing. A WEEK unit, or any unit outside the five handled here, also
     * changes nothing but still returns 1, which is why normalise turns weeks into days.
     */
    private int applyOffset(TimeExpression expression) {
        if (expression.getKind() != TimeKind.OFFSET) {
            return -1;
        }
        // Apply offset types
        if (expression.getUnit() == TimeUnit.YEAR) {
            addYears(expression.getFields(), expression.getAmount());
        }

        if (expression.getUnit() == TimeUnit.MONTH) {
            addMonths(expression.getFields(), expression.getAmount());
        }

        if (expression.getUnit() == TimeUnit.DAY) {
            addDays(expression.getFields(), expression.getAmount());
        }

        if (expression.getUnit() == TimeUnit.HOUR) {
            addHours(expression.getFields(), expression.getAmount());
        }

        if (expression.getUnit() == TimeUnit.MIN) {
            addMinutes(expression.getFields(), expression.getAmount());
        }
        return 1;
    }

    /**
     * 将时间词压入栈中，缺少的字段由栈顶的时间或当前时间补全
     */
    private int pushExpression(TimeExpression expression) {
        // Returns -1 without touching the stack for an OTHER1 kind or an OTHER2 unit; otherwise it
        // always returns 1.
        if ((expression.getKind() == TimeKind.OTHER1) || (expression.getUnit() == TimeUnit.OTHER2)) {
            return -1;
        }
        String current_date;
        DateFields date_ref;
        DateFields date_now;
        date_ref = new DateFields();
        date_now = new DateFields();
        current_date = currentDate();
        parseDate(current_date, date_ref);
        //Get the current time
        date_now.setYear(date_ref.getYear());
        date_now.setMonth(date_ref.getMonth());
        date_now.setDay(date_ref.getDay());
        // date_now combines today's date with the current hour and minute. It is the base used
        // when the stack holds no suitable entry.
        Calendar now = Calendar.getInstance();
        date_now.setHour(now.get(Calendar.HOUR_OF_DAY));
        date_now.setMinute(now.get(Calendar.MINUTE));
        // Examine the stack
        TimeUnit unit = expression.getUnit();
        // Pops until the top can serve as a base. An offset needs a top of the same unit, so a day
        // offset builds on the last day entry. A specific value needs the unit just coarser than
        // its own, so a day needs a month and an hour needs a day. If nothing qualifies, the stack
        // empties.
        while (!dateStack.empty()) {
            TimeUnit top_unit = dateStack.peek().getUnit();
            if ((expression.getKind() == TimeKind.OFFSET) && (top_unit == unit)) {
                break;
            }
            if ((expression.getKind() == TimeKind.SPECIFIC) && (top_unit.ordinal() + 1 == unit.ordinal())) {
                break;
            }
            dateStack.pop();
        }

        // A specific hour is always given by its text, even when it is 0 (零点), so only the
        // fields above it are filled.
        TimeUnit fillUnit = (expression.getKind() == TimeKind.SPECIFIC && unit == TimeUnit.HOUR)
                ? TimeUnit.DAY : unit;
        // Texts accumulate, so the top entry's text is the whole phrase resolved so far. Fields
        // are filled before the offset is applied, so the offset moves a complete date rather than
        // a partial one.
        if (!dateStack.empty()) {
            // Prepend the string
            expression.setText(dateStack.peek().getText() + expression.getText());
            fillMissing(expression.getFields(), dateStack.peek().getFields(), fillUnit);
            applyOffset(expression);
            dateStack.push(expression);
        } else {
            fillMissing(expression.getFields(), date_now, fillUnit);
            applyOffset(expression);
            dateStack.push(expression);
        }
        return 1;
    }

    /**
     * Reads a week term plus at most one following character and resolves it against the nearest
     * day entry or today. It then pushes year, month and day entries for the result and returns
     * the number of characters used, or -1 when no WEEK term matches. Example: from 2024-01-01
     * (dow 1), a term with amount 1 followed by "3" gives wk 3 + 7 = 10, so 9 days are added,
     * giving 2024-01-10.
     */
    private int parseWeekday(String text) {
        int number_char = 0;
        int wk = 0;
        TimeExpression er1;
        TimeExpression er2;
        TimeExpression er3;
        String cd;
        TimeMatch match = matchTerm(text);
        if (match == null) {
            return -1;
        }
        if (match.term.length() < 0) {
            return -1;
        }
        if (match.expression.getUnit() != TimeUnit.WEEK) {
            return -1;
        }
        // A following character that is not a digit, "日" or "天" leaves wk at 0 with a printed
        // stack trace. That adds -dow days, which lands on the Sunday before the reference week.
        number_char = (text.length() > match.term.length()) ? 1 : 0;
        // Takes the one character after the week term. "日" or "天" means Sunday (7) and digits
        // 1–6 stand for themselves. If nothing follows the term, the reference day's own weekday
        // is kept, so "下周" alone is the same day next week.
        String dval = text.substring(match.term.length(), match.term.length() + number_char);
        if (dval.equals("日") || dval.equals("天")) {
            wk = 7;
        } else if (number_char > 0) {
            try {
                wk = Integer.parseInt(dval);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Pop everything above the last day entry
        while (!dateStack.empty()) {
            if (dateStack.peek().getUnit() != TimeUnit.DAY) {
                dateStack.pop();
            } else {
                break;
            }
        }
        // If there is something on the stack, then form the specific from it
        int year = 0;
        int month = 0;
        int day = 0;
        DateFields refDate;
        if (!dateStack.empty()) {
            year = dateStack.peek().getFields().getYear();
            month = dateStack.peek().getFields().getMonth();
            day = dateStack.peek().getFields().getDay();
        } else {
            cd = currentDate();
            refDate = new DateFields();
            parseDate(cd, refDate);
            year = refDate.getYear();
            month = refDate.getMonth();
            day = refDate.getDay();
        }
        // Now we just need to find the corresponding weekday in this week
        DateFields refd = new DateFields(year, month, day);
        // Determine the current day of week
        int dow = dayOfWeek(year, month, day);
        if (number_char == 0) {
            wk = dow;
        }
        // Only the first week term in a normalise call adds its week offset. A later weekday is
        // computed from the day entry that the first one left, so it stays in the week already
        // chosen.
        if (!weekOffsetApplied) {
            wk += 7 * match.expression.getAmount();
            weekOffsetApplied = true;
        }
        // Now add the right number of days to initial date to get the correct weekday
        addDays(refd, wk - dow);
        // Now set the date on the year, month, day, and push
        er1 = new TimeExpression(TimeKind.SPECIFIC, TimeUnit.YEAR);
        er2 = new TimeExpression(TimeKind.SPECIFIC, TimeUnit.MONTH);
        er3 = new TimeExpression(TimeKind.SPECIFIC, TimeUnit.DAY);
        er3.setText(text.substring(0, match.term.length() + number_char));
        // Each new entry takes its fields from refd up to its own unit. Pushing them in year,
        // month, day order lets each one find the previous entry as its base.
        fillMissing(er1.getFields(), refd, er1.getUnit());
        fillMissing(er2.getFields(), refd, er2.getUnit());
        fillMissing(er3.getFields(), refd, er3.getUnit());
        pushExpression(er1);
        pushExpression(er2);
        pushExpression(er3);
        return match.term.length() + number_char;
    }


    /**
     * Pushes a month entry and a day entry carrying the holiday's stored month and day; the year
     * comes from the stack or from today. Returns the term length, or -1 when the longest match is
     * not a holiday entry.
     */
    private int parseHoliday(String text) {
        TimeExpression er1;
        TimeExpression er2;
        TimeMatch match = matchTerm(text);
        if (match == null) {
            return -1;
        }
        if (match.term.length() <= 0) {
            return -1;
        }
        if (!match.expression.getText().equals("holiday")) {
            return -1;
        }
        er1 = new TimeExpression(TimeKind.SPECIFIC, TimeUnit.MONTH);
        er2 = new TimeExpression(TimeKind.SPECIFIC, TimeUnit.DAY);
        er1.getFields().setMonth(match.expression.getFields().getMonth());
        er2.getFields().setDay(match.expression.getFields().getDay());
        er2.setText(text);
        pushExpression(er1);
        pushExpression(er2);

        // 如果是农历的假期
        if (match.expression.getFields().getYear() == 1) {
            // For a lunar holiday, er2 becomes a lunar date built from the resolved year and the
            // stored month and day, which lunarToSolar converts. Both entries are then pushed
            // again so the stack ends at the solar date.
            er2.getFields().setYear(dateStack.peek().getFields().getYear());
            er2.getFields().setMonth(dateStack.peek().getFields().getMonth());
            er2.setFields(lunarToSolar(er2.getFields()));
            er1.getFields().setMonth(er2.getFields().getMonth());
            pushExpression(er1);
            pushExpression(er2);
        }
        return match.term.length();
    }

    /**
     * Parses one date-like token in three steps: a numeric form with '-' or '/', then parts ending
     * in 年, 月 and a day marker, then any remainder as a weekday, holiday or clock phrase. Returns
     * 1, -1 for an out-of-range month or day, or parseTimeExpression's result when clock text
     * remains. Example: "2024年5月6日下午3点" splits into "2024年", "5月", "6日" and the remainder "下午3点".
     */
    private int parseDateExpression(String text) {
        int lunit = 0;
        int marker_pos = -1;
        int YEAR_PLACE = 0;
        int MONTH_PLACE = 1;

        int year_pos = -1;
        int vIndex = -1;
        int dc_sz = 5;
        DateFields df = new DateFields();
        if (text == null || text.isEmpty()) {
            return -1;
        }
        lunit = parseDate(text, df);
        int y = df.getYear();
        int m = df.getMonth();
        int d = df.getDay();

        TimeExpression er1 = new TimeExpression();
        TimeExpression er2 = new TimeExpression();
        TimeExpression er3 = new TimeExpression();

        // er1 ends with the finest unit present and that number as its text, with all given fields
        // set. For example, "2024-05-06" leaves unit DAY and text "6". The text after parseDate's
        // returned position is then scanned for markers.
        if (lunit > 0) {
            er1.setKind(TimeKind.SPECIFIC);
            er2.setKind(TimeKind.SPECIFIC);
            er3.setKind(TimeKind.SPECIFIC);
            if (y > 0) {
                er1.getFields().setYear(y);
                er1.setUnit(TimeUnit.YEAR);
                er1.setText(String.valueOf(y));
            }

            if (m > 0) {
                er1.getFields().setMonth(m);
                er1.setUnit(TimeUnit.MONTH);
                er1.setText(String.valueOf(m));
            }

            if (d > 0) {
                er1.getFields().setDay(d);
                er1.setUnit(TimeUnit.DAY);
                er1.setText(String.valueOf(d));
            }
            pushExpression(er1);
            pushExpression(er2);
            pushExpression(er3);
            text = text.substring(lunit);
        }
        String dc_array[] = {"年", "月", "日", "号", "天"};
        String er_y = "";
        String er_m = "";
        String er_d = "";
        int start = 0;
        year_pos = text.indexOf(dc_array[YEAR_PLACE]);
        start = dc_array[YEAR_PLACE].length();

        // A marker at position 0 is not taken, so each part needs at least one character before
        // its 年 or 月.
        if (year_pos > 0) {
            er_y = text.substring(0, year_pos + start);
            text = text.substring(year_pos + start);
        }

        marker_pos = text.indexOf(dc_array[MONTH_PLACE]);
        start = dc_array[MONTH_PLACE].length();

        if (marker_pos > 0) {
            er_m = text.substring(0, marker_pos + start);
            text = text.substring(er_m.length());
        }

        // Tries 日, 号 and 天 in turn and stops at the first one found after position 0. A skipped 周日
        // stays in the remainder for parseWeekday.
        marker_pos = -1;
        vIndex = 2;
        while (vIndex < dc_sz) {
            if (text.isEmpty()) {
                break;
            }
            marker_pos = text.indexOf(dc_array[vIndex]);
            if (vIndex == 2) {
                // “周日”中的“日”不作为日期
                if (marker_pos > 0 && text.substring(marker_pos - 1, marker_pos).equals("周")) {
                    marker_pos = -1;
                } else {
                    start = dc_array[vIndex].length();
                    if (marker_pos > 0) {
                        break;
                    }
                }
            } else {
                start = dc_array[vIndex].length();
                if (marker_pos > 0) {
                    break;
                }
            }
            vIndex++;
            marker_pos = -1;
        }

        if (marker_pos > 0 && !text.isEmpty()) {
            er_d = text.substring(0, marker_pos + start);
            text = text.substring(er_d.length());
        } else {
            // With no day marker, leading digits after a month part become the day, so "5月6"
            // yields "6".
            if (er_m.length() > 0) {
                int dlen = digitPrefixLength(text);
                if (dlen > 0) {
                    er_d = text.substring(0, dlen);
                    text = text.substring(er_d.length());
                }
            }
        }

        int digit_len = 0;
        // Determine what was set (Y or M), and handle relative cases
        if (er_y.length() > 0) {
            digit_len = digitPrefixLength(er_y);
            er1.setUnit(TimeUnit.YEAR);
            if (digit_len > 0) {
                er1.getFields().setYear(Integer.parseInt(er_y.substring(0, digit_len)));
                er1.setKind(TimeKind.SPECIFIC);
            } else {
                // Relative date information
                TimeMatch rm = matchTerm(er_y);
                if ((rm != null) && (rm.term.length() > 0)) {
                    er1.setAmount(rm.expression.getAmount());
                    er1.setKind(TimeKind.OFFSET);
                }
            }
            er1.setText(er_y);
            // Push on the stack
            pushExpression(er1);
        }

        if (er_m.length() > 0) {
            digit_len = digitPrefixLength(er_m);
            er2.setUnit(TimeUnit.MONTH);
            if (digit_len > 0) {
                int v1 = Integer.parseInt(er_m.substring(0, digit_len));
                if (v1 >= 0 && v1 <= 12) {
                    er2.getFields().setMonth(v1);
                    er2.setKind(TimeKind.SPECIFIC);
                } else {
                    return -1;
                }
            } else {
                TimeMatch rm = matchTerm(er_m);
                if ((rm != null) && (rm.term.length() > 0)) {
                    er2.setAmount(rm.expression.getAmount());
                    er2.setKind(TimeKind.OFFSET);
                }
            }
            er2.setText(er_m);
            // Push on the stack
            pushExpression(er2);
        }

        if (er_d.length() > 0) {
            digit_len = digitPrefixLength(er_d);
            er3.setUnit(TimeUnit.DAY);
            if (digit_len > 0) {
                int v1 = Integer.parseInt(er_d.substring(0, digit_len));
                if (v1 >= 0 && v1 <= 31) {
                    er3.getFields().setDay(v1);
                    er3.setKind(TimeKind.SPECIFIC);
                } else {
                    return -1;
                }
            } else {
                TimeMatch rm = matchTerm(er_d);
                if (rm != null) {
                    if (rm.term.length() > 0) {
                        er3.setAmount(rm.expression.getAmount());
                        er3.setKind(TimeKind.OFFSET);
                    }
                }
            }
            er3.setText(er_d);
            // Push on the stack
            pushExpression(er3);
        }

        // The remainder goes to parseWeekday first, then to parseHoliday. Whatever neither uses
        // goes to parseTimeExpression, and its result is returned.
        if (text.length() > 0) {
            // 如果不为空，可能是星期，也可能是假日
            lunit = parseWeekday(text);
            if (lunit < 0) {
                // 检测是否是假期
                lunit = parseHoliday(text);
            }

            if (lunit > 0) {
                text = text.substring(lunit);
            }

            if (text.length() > 0) {
                return parseTimeExpression(text);
            }
        }
        // afternoon is cleared only on this path. The clock path above returns before this point
        // and leaves the flag as it was.
        afternoon = false;
        return 1;
    }

    /**
     * Turns a clock phrase into an hour entry and an optional minute entry, pushing each so they
     * build on the current day entry. A leading dictionary term supplies a preset hour and sets
     * afternoon when that hour is above 12. Returns -1 for an hour over 24, a minute over 60, or
     * leftover text that is neither digits nor "半".
     */
    private int parseTimeExpression(String time_text) {
        if (time_text == null || time_text.length() <= 0) {
            return -1;
        }
        int amount = 0;
        TimeExpression time_exp_hour = new TimeExpression(TimeKind.SPECIFIC, TimeUnit.HOUR);
        TimeExpression time_exp_min = new TimeExpression(TimeKind.SPECIFIC, TimeUnit.MIN);
        String tp_text = "";
        String tstr = time_text;
        TimeMatch rm = matchTerm(time_text);
        if (rm != null) {
            String txt = rm.expression.getText();
            // When the term's text has a '-' after position 0, the part before it, prefixed with
            // the input's first character, is parsed as a date phrase first. The clock then
            // resolves against that date.
            int indx = txt.indexOf('-');
            if (indx > 0) {
                tp_text = time_text.substring(0, 1) + txt.substring(0, indx);
                parseDateExpression(tp_text);
            }

            amount = rm.expression.getAmount();
            time_exp_hour.setText(time_text.substring(0, rm.term.length()));
            time_exp_hour.getFields().setHour(amount);
            tstr = time_text.substring(rm.term.length());
            afternoon = (amount > 12);
        }
        if (tstr.length() <= 0) {
            pushExpression(time_exp_hour);
            return 1;
        }
        String sep_array[] = {"点", "时", ":"};
        int dc_sz = sep_array.length;
        int sep_len = -1;
        int sep_pos = -1;
        // The loop stops at the first separator found after position 0. When none is found,
        // sep_len stays at the length of ":", which is 1.
        for (int i = 0; i < dc_sz; i++) {
            sep_pos = tstr.indexOf(sep_array[i]);
            sep_len = sep_array[i].length();
            if (sep_pos > 0) {
                break;
            }
        }
        int frag_indx = -1;
        int digit_len = digitPrefixLength(tstr);
        if (digit_len > 0) {
            int v1 = Integer.parseInt(tstr.substring(0, digit_len));
            if (v1 >= 0 && v1 <= 24) {
                time_exp_hour.getFields().setHour(v1);
            } else {
                return -1;
            }
            // 如果小于等于12，且标记为下午
            if ((time_exp_hour.getFields().getHour() <= 12)) {
                int hour;
                int i = afternoon ? 1 : 0;

                //v1<=12, 且是下午时
                hour = time_exp_hour.getFields().getHour() + 12 * i;

                if (hour <= 24 && hour >= 0) {
                    time_exp_hour.getFields().setHour(hour);
                } else {
                    return -1;
                }
            }
            // This assumes that one separator character follows the digits. If it does not, the
            // character after the number is consumed; a bare number at the end, as in "下午3",
            // takes nothing more.
            frag_indx = Math.min(digit_len + sep_len, tstr.length());
            time_exp_hour.setText(time_exp_hour.getText() + tstr.substring(0, frag_indx));
            pushExpression(time_exp_hour);
            tstr = tstr.substring(frag_indx);
        }
        if (tstr.length() == 0) {
            return 1;
        }
        // Whatever follows the hour is the minute part. Leading digits such as "30分" give 30, and
        // exactly "半" also gives 30. Anything else returns -1 after the hour has already been
        // pushed.
        time_exp_min.setText(tstr);
        digit_len = digitPrefixLength(tstr);
        time_exp_min.setText(tstr);
        if (digit_len > 0) {
            int v1 = Integer.parseInt(tstr.substring(0, digit_len));
            if (v1 >= 0 && v1 <= 60) {
                time_exp_min.getFields().setMinute(v1);
            } else {
                return -1;
            }
        } else {
            if (tstr.equals("半")) {
                time_exp_min.getFields().setMinute(30);
            } else {
                return -1;
            }
        }
        pushExpression(time_exp_min);
        return 1;
    }

    /**
     * parseDate splits this "yyyy-MM-dd" text on '-'. The formatter uses the default time zone.
     */
    private String currentDate() {
        Date dt = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(dt);
    }

    /**
     * Counts leading characters that Character.isDigit accepts. It gives 0 for an empty string or
     * a non-digit start; for example, "15分" gives 2.
     */
    private int digitPrefixLength(String time) {
        int i;
        for (i = 0; i < time.length(); i++) {
            char c = time.charAt(i);
            if (!Character.isDigit(c)) {
                return i;
            }
        }
        return time.length();
    }

    /**
     * Walks the tokens in order and writes a timestamp into each token it resolves. DATE, DAY and
     * CLOCK tags go through parseDateExpression, and TIME_OTHER tags count only as relative
     * offsets. The stack persists across tokens within the call. Returns the status of the last
     * token that was parsed, or 0 if none was.
     */
    public int normalise(List<NluTerm> arr) {
        if (dateStack == null) {
            Log.e("NNPredict", "time normalise is not init");
            return 0;
        }
        if (!dateStack.isEmpty()) {
            dateStack.clear();
        }
        // 重置状态
        afternoon = false;
        weekOffsetApplied = false;
        int status = 0;
        // Normalise
        for (int i = 0; i < arr.size(); i++) {
            // 如果是日期
            if (arr.get(i).ner.equals(NER_DATE) || arr.get(i).ner.equals(NER_DAY)) {
                // 处理中文相关转换
                String wc = ChineseNumbers.toDigits(arr.get(i).word);
                // 处理日期序列
                status = parseDateExpression(wc);
                // Only a non-negative status assigns the top entry's fields. A token that fails
                // keeps whatever timestamp it already had.
                if (status >= 0) {
                    if (!dateStack.isEmpty()) {
                        arr.get(i).timestamp = dateStack.peek().getFields();
                    }
                }
            }
            // 处理时间点
            else if (arr.get(i).ner.equals(NER_CLOCK)) {
                // 处理中文相关转换
                String wc = ChineseNumbers.toDigits(arr.get(i).word);
                // 处理日期序列
                status = parseDateExpression(wc);
                if (status >= 0) {
                    if (!dateStack.isEmpty()) {
                        arr.get(i).timestamp = dateStack.peek().getFields();
                    }
                }
            } else if (arr.get(i).ner.equals(NER_TIME_OTHER)) {
                // A duration counts only when it is preceded by 再, 再过, 再有 or 过, or followed by 后.
                // For example, "再过" then "3天" means three days from the base.
                boolean relative = false;
                if (i > 0) {
                    if (arr.get(i - 1).word.equals("再") ||
                            arr.get(i - 1).word.equals("再过") ||
                            arr.get(i - 1).word.equals("再有") ||
                            arr.get(i - 1).word.equals("过")) {
                        relative = true;
                    }
                }
                if (i + 1 < arr.size()) {
                    if (arr.get(i + 1).word.equals("后")) {
                        relative = true;
                    }
                }
                if (!relative) {
                    continue;
                }
                String wc = ChineseNumbers.toDigits(arr.get(i).word);
                int frag_indx = digitPrefixLength(wc);
                // The leading digits give the amount. A term with no digits, such as 半天, is
                // skipped like a term that is not relative.
                if (frag_indx == 0) {
                    continue;
                }
                TimeExpression offset_exp = new TimeExpression();
                offset_exp.setUnit(TimeUnit.HOUR);
                // The unit defaults to HOUR, and each suffix test below can override it. Example:
                // "2周" gives unit DAY and amount 2 × 7 = 14, while "3天" gives DAY and 3.
                int scale = 1;
                if (wc.endsWith("天")) {
                    offset_exp.setUnit(TimeUnit.DAY);
                }
                if (wc.endsWith("分钟")) {
                    offset_exp.setUnit(TimeUnit.MIN);
                }
                // Weeks are counted as 7 days, since applyOffset has no week step.
                if (wc.endsWith("周") || wc.endsWith("星期")) {
                    offset_exp.setUnit(TimeUnit.DAY);
                    scale = 7;
                }
                if (wc.endsWith("月")) {
                    offset_exp.setUnit(TimeUnit.MONTH);
                }
                if (wc.endsWith("年")) {
                    offset_exp.setUnit(TimeUnit.YEAR);
                }
                // A digit run too long for an int makes Integer.valueOf throw
                // NumberFormatException out of normalise.
                offset_exp.setAmount(Integer.valueOf(wc.substring(0, frag_indx)) * scale);
                offset_exp.setKind(TimeKind.OFFSET);
                status = pushExpression(offset_exp);
                // pushExpression returns 1 for this OFFSET, so the stack is not empty here.
                arr.get(i).timestamp = dateStack.peek().getFields();
            }
        }
        return status;
    }

    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so any
        // Throwable, checked or not, leaves without a throws clause. The RuntimeException return
        // type lets callers write throw sneakyThrow(...) so the path visibly ends.
        throw (T) thrown;
    }
}
