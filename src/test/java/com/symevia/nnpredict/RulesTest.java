/*
 * Robolectric tests of the rule layer under local tagging, each run on a TimeNormalizer loaded in
 * setUp from the bundled time_normal.bin asset. Test inputs are written to a TemporaryFolder and
 * loaded with the first argument false and a directory. Bundled models are loaded with true and an
 * empty directory. The tests check that malformed pattern lines fail the load, prefix lookup in
 * ContactDictionary, Chinese numerals turned into digits, and dates, clocks and relative spans
 * normalised against the current clock. They also cover lunar holidays, theme picking for calendar
 * entries, spaced-word matching and a set of library helpers.
 */
package com.symevia.nnpredict;

import android.app.Application;
import android.os.Looper;

import com.symevia.nnpredict.Friso.FrisoWrapper;
import com.symevia.nnpredict.Requests.RequestCallback;
import com.symevia.nnpredict.TrioWrap.Model.NluTerm;
import com.symevia.nnpredict.Utils.StringUtil;
import com.symevia.nnpredict.buffer.ByteReader;
import com.symevia.nnpredict.core.nlp.dict.ContactDictionary;
import com.symevia.nnpredict.core.nlp.dict.SortKey;
import com.symevia.nnpredict.engine.util.ChineseNumbers;
import com.symevia.nnpredict.pattern.NumberParser;
import com.symevia.nnpredict.pattern.PatternMatcher;
import com.symevia.nnpredict.search.BinarySearch;
import com.symevia.nnpredict.time.DateFields;
import com.symevia.nnpredict.time.TimeNormalizer;
import com.symevia.nnpredict.timeparse.TimeParseResult;
import com.symevia.nnpredict.timeparse.TimeParserHolder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under local tagging: pattern loading, prefix lookup, numerals, time normalisation and
 * span picking, plus the library calls open to callers.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // TimeNormalizer is a shared instance, reloaded from the bundled rules before every test,
        // which matters because lunarHolidaysBecomeSolarDates loads it from a file.
        TimeNormalizer.getInstance().load(true, app, app.getAssets(), "", "rule_model/time_normal.bin");
    }

    @Test
    public void badPatternLinesAbortTheLoad() throws Exception {
        // Each line breaks one field rule, and the loader must throw rather than skip the line.
        String[] bad = {
                "[D:date_rel][W:0-9]\tdomain:time\tTIME.DATE\tdate\t1",          // too few fields
                "[D:date_rel][W:0-9]\tdomain:time\tTIME.DATE\tdate\t1\t02",      // flags not 0/1
                "[D:date_rel][W:0-9]\tdomain:time\tTIME.DATE\tdate\t1\t010",     // one flag too many
                "[D:date_rel][W:0-9]\tdomain:time\tTIME.DATE\tdate\tone\t00"};   // priority not a number
        for (String line : bad) {
            File file = folder.newFile();
            Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8));
            try {
                new PatternMatcher(TimeNormalizer.getInstance()).loadPatterns(false, app, app.getAssets(),
                        file.getParent(), file.getName());
                fail(line);
            } catch (Exception expected) {
            }
        }
        try {
            // A missing asset must throw as well.
            new PatternMatcher(TimeNormalizer.getInstance()).loadPatterns(true, app, app.getAssets(), "", "rule_model/none.bin");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void lookupGivesEveryStoredPrefixOfTheText() throws Exception {
        // add, put and insert all store an entry, and putting 北京 again replaces 2 with 22 rather
        // than adding a second entry.
        ContactDictionary<Integer> dict = new ContactDictionary<>();
        dict.add("北京大学", 3);
        dict.put("北", 1);
        dict.insert("北京", 2);
        dict.put("北京", 22);
        // lookup returns every stored key that is a prefix of the text, shortest first: 北, 北京,
        // 北京大学.
        List<Map.Entry<String, Integer>> found = dict.lookup("北京大学在哪");
        assertEquals(3, found.size());
        assertEquals("北", found.get(0).getKey());
        assertEquals(Integer.valueOf(22), found.get(1).getValue());
        assertEquals("北京大学", found.get(2).getKey());
        assertTrue(dict.matchPrefixes("南京").isEmpty());
        assertTrue(dict.find("京").isEmpty());

        File file = folder.newFile();
        // The file holds a one-word line, an empty line and a line with a space. The two non-empty
        // lines give two entries, and the space stays inside the key "a b".
        Files.write(file.toPath(), "b\n\na b\n".getBytes(StandardCharsets.UTF_8));
        ContactDictionary<String> loaded = new ContactDictionary<>();
        assertTrue(loaded.load(false, app, app.getAssets(), file.getParent(), file.getName()));
        assertEquals(2, loaded.entries().size());
        assertEquals("a b", loaded.getEntries().iterator().next().getKey());
        // A missing file makes load return false rather than throw.
        assertFalse(loaded.load(false, app, app.getAssets(), file.getParent(), "missing"));
    }

    @Test
    public void numeralsBecomeDigits() {
        // toArabic reads digit by digit when there is no unit (二零一八 gives 2018) and by units
        // otherwise (三十一 gives 31). toDigits converts the numerals inside a phrase and keeps the
        // other characters.
        assertEquals("31", ChineseNumbers.toArabic("三十一"));
        assertEquals("2018", ChineseNumbers.toArabic("二零一八"));
        assertEquals("2", ChineseNumbers.toArabic("两"));
        assertEquals("下午3点15分", ChineseNumbers.toDigits("下午三点十五分"));
        assertEquals("12月5日", ChineseNumbers.toDigits("十二月五日"));
        // NumberParser handles 零 gaps and the 万 unit, as in 三十万 = 30 × 10000 = 300000. It returns
        // 0 when the text holds a non-numeral such as 只.
        assertEquals(105, NumberParser.getInstance().parse("一百零五"));
        assertEquals(300000, NumberParser.getInstance().parse("三十万"));
        assertEquals(3010, NumberParser.getInstance().parse("三千零十"));
        assertEquals(0, NumberParser.getInstance().parse("三只"));
    }

    /**
     * Normalises one term with the given label and returns the DateFields it gets, which may be
     * null.
     */
    private static DateFields normalise(String word, String ner) {
        List<NluTerm> terms = new ArrayList<>(Arrays.asList(new NluTerm(word, ner)));
        TimeNormalizer.getInstance().normalise(terms);
        return terms.get(0).timestamp;
    }

    private static void assertDate(Calendar expected, DateFields actual) {
        assertEquals(expected.get(Calendar.YEAR), actual.getYear());
        assertEquals(expected.get(Calendar.MONTH) + 1, actual.getMonth());
        assertEquals(expected.get(Calendar.DAY_OF_MONTH), actual.getDay());
    }

    @Test
    public void datesAndClocksAreNormalised() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertDate(day, normalise("后天", "TIME.DATE"));

        DateFields date = normalise("十二月五日", "TIME.DATE");
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), date.getYear());
        assertEquals(12, date.getMonth());
        assertEquals(5, date.getDay());
        assertEquals(5, normalise("5号", "TIME.DAY").getDay());

        // 1 is Monday and 7 Sunday, as TimeNormalizer counts
        Calendar wednesday = Calendar.getInstance();
        // DAY_OF_WEEK counts Sunday as 1. The expression (d + 5) % 7 + 1 maps Sunday 1 to 7 and
        // Monday 2 to 1, so adding 3 - dow lands on this week's Wednesday, moving backwards if it
        // has passed.
        int dow = (wednesday.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        wednesday.add(Calendar.DAY_OF_MONTH, 3 - dow);
        assertDate(wednesday, normalise("周三", "TIME.DATE"));
        wednesday.add(Calendar.DAY_OF_MONTH, 7);
        // 下星期三 is seven days after the Wednesday that 周三 gives.
        assertDate(wednesday, normalise("下星期三", "TIME.DATE"));

        // Afternoon words add 12 to the hour, so 下午3点半 gives 15:30, while 上午 keeps 3.
        DateFields clock = normalise("下午3点半", "TIME.CLOCK");
        assertEquals(15, clock.getHour());
        assertEquals(30, clock.getMinute());
        clock = normalise("上午三点十五分", "TIME.CLOCK");
        assertEquals(3, clock.getHour());
        assertEquals(15, clock.getMinute());
        clock = normalise("15:30", "TIME.CLOCK");
        assertEquals(15, clock.getHour());
        assertEquals(30, clock.getMinute());
        assertEquals(20, normalise("晚上八点", "TIME.CLOCK").getHour());
        assertEquals(15, normalise("下午3", "TIME.CLOCK").getHour());
        // 零点 is midnight, hour 0.
        assertEquals(0, normalise("零点", "TIME.CLOCK").getHour());

        // a week word alone keeps today's weekday
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        assertDate(nextWeek, normalise("下周", "TIME.DATE"));
    }

    private static DateFields normaliseLater(String word) {
        // A span followed by the term 后 counts forward from now.
        List<NluTerm> terms = new ArrayList<>(Arrays.asList(new NluTerm(word, "TIME.TIME_OTHER"), new NluTerm("后", "O")));
        TimeNormalizer.getInstance().normalise(terms);
        return terms.get(0).timestamp;
    }

    @Test
    public void relativeTimesCountFromNow() {
        long inTenMinutes = System.currentTimeMillis() + 10 * 60 * 1000;
        // Ten minutes from now is checked with two minutes of slack, since the clock moves between
        // the two calls.
        assertTrue(Math.abs(normaliseLater("十分钟").toMillis() - inTenMinutes) < 2 * 60 * 1000);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 14);
        assertDate(day, normaliseLater("两周"));
        // 半天 gets no timestamp at all.
        assertNull(normaliseLater("半天"));
    }

    @Test
    public void lunarHolidaysBecomeSolarDates() throws Exception {
        // numerals are turned into digits before the lookup, so the entry is spelt 腊8
        File file = folder.newFile();
        Files.write(file.toPath(), "腊8\tspecific\t1-12-8\n".getBytes(StandardCharsets.UTF_8));
        TimeNormalizer.getInstance().load(false, app, app.getAssets(), file.getParent(), file.getName());
        String[][] cases = {{"1973年腊八", "1973-12-31"}, {"1992年腊八", "1992-12-31"},
                {"2011年腊八", "2012-01-01"}, {"2024年腊八", "2025-01-07"}};
        for (String[] c : cases) {
            // The solar date depends on the year, so the same holiday can fall in that year or the
            // next. The phrase doubles as the failure message.
            assertEquals(c[0], c[1] + " 00:00:00", normalise(c[0], "TIME.DATE").format());
        }
    }

    private static TimeParseResult parse(String... wordsAndTypes) {
        List<NluTerm> terms = new ArrayList<>();
        for (int i = 0; i < wordsAndTypes.length; i += 2) {
            terms.add(new NluTerm(wordsAndTypes[i], wordsAndTypes[i + 1]));
        }
        return TimeParserHolder.getInstance().parse(terms);
    }

    @Test
    public void theNearestThemeToAFutureTimeIsPicked() {
        // The calendar rules are loaded as an asset before parse picks a theme.
        TimeParserHolder.getInstance().init(true, app, app.getAssets(), "", TimeNormalizer.getInstance(), "rule_model/calendar.bin");
        // The FROM_CONTACT word 张三 gives the 联系 theme, and the start is tomorrow at 15:00 with
        // seconds and milliseconds zeroed.
        TimeParseResult result = parse("明天", "TIME.DATE", "下午三点", "TIME.CLOCK", "找", "O", "张三", "FROM_CONTACT",
                "去", "O", "吃饭", "O");
        assertEquals("联系：张三", result.timeInfo.theme);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 15);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        assertEquals(start.getTimeInMillis(), result.timeInfo.startMillis);

        // With the same words in another order 吃饭 gives the 聚餐 theme, so the choice depends on
        // where the words stand, not only on which are present.
        result = parse("约", "O", "张三", "FROM_CONTACT", "明天", "TIME.DATE", "下午三点", "TIME.CLOCK", "吃饭", "O");
        assertEquals("聚餐：吃饭", result.timeInfo.theme);

        // the second 五点 takes the place of the range end
        result = parse("明天", "TIME.DATE", "下午三点", "TIME.CLOCK", "到", "O", "五点", "TIME.CLOCK", "，", "O",
                "五点", "TIME.CLOCK", "前", "O", "到", "O", "公司", "O", "开会", "O");
        assertEquals("会议：开会", result.timeInfo.theme);
        assertEquals(start.getTimeInMillis(), result.timeInfo.startMillis);
        // 15:00 plus two hours gives 17:00, so the bare 五点 is read in the afternoon like the
        // start.
        assertEquals(start.getTimeInMillis() + 2 * 3600 * 1000, result.timeInfo.endMillis);

        // a time that has passed, a day without a clock, or no theme give no result
        assertNull(parse("昨天", "TIME.DATE", "下午三点", "TIME.CLOCK", "开会", "O"));
        assertNull(parse("明天", "TIME.DATE", "开会", "O"));
        assertNull(parse("明天", "TIME.DATE", "下午三点", "TIME.CLOCK", "散步", "O"));
    }

    private static List<NluTerm> words(String... words) {
        List<NluTerm> terms = new ArrayList<>();
        for (String word : words) {
            NluTerm term = new NluTerm(word, "O");
            term.normWord = word;
            // prvSpace marks a space before every word but the first, as in spaced text, and
            // normWord is set so matching uses the word as given.
            term.prvSpace = !terms.isEmpty();
            terms.add(term);
        }
        return terms;
    }

    @Test
    public void spacedWordsAreMatchedOnce() throws Exception {
        // Dictionary files sit under rule_model/bin, and the words in [D@@act].ACT.bin come out
        // labelled ACT for the [D:act] slot.
        File bin = new File(folder.getRoot(), "rule_model/bin");
        assertTrue(bin.mkdirs());
        Files.write(new File(bin, "[D@@act].ACT.bin").toPath(), "turn\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(bin, "[D@@dev].DEVICE.bin").toPath(), "tv\n".getBytes(StandardCharsets.UTF_8));
        Files.write(folder.newFile("patterns").toPath(),
                "[D:act][W:1-20][D:dev]\tdomain:home\tO\thome\t1\t000\n".getBytes(StandardCharsets.UTF_8));
        folder.newFile("stop");
        PatternMatcher matcher = new PatternMatcher(TimeNormalizer.getInstance());
        // Loads from the folder root, using the patterns file and the empty stop file.
        matcher.load(false, folder.getRoot().getPath(), app, app.getAssets(), "patterns", null, "stop", null);
        // Only the two dictionary words take labels, the words between them keep O, and each word
        // appears once in the result.
        List<NluTerm> result = matcher.segment(words("turn", "on", "the", "tv"), null, false, 5);
        List<String> found = new ArrayList<>();
        for (NluTerm term : result) {
            found.add(term.word + "/" + term.ner);
        }
        assertEquals(Arrays.asList("turn/ACT", "on/O", "the/O", "tv/DEVICE"), found);

        ContactDictionary<String> places = new ContactDictionary<>();
        places.put("new york", "LOC");
        // The spaced words new and york join into one term "new york" labelled LOC, so four words
        // become three terms.
        result = matcher.matchDictionary(words("fly", "to", "new", "york"), places, false, 5);
        assertEquals(3, result.size());
        assertEquals("new york", result.get(2).word);
        assertEquals("LOC", result.get(2).ner);
    }

    @Test
    public void libraryCalls() throws Exception {
        final String[][] divided = {null};
        FrisoWrapper.getInstance().getDividedString(app.getAssets(), "明天开会。你好", new RequestCallback<String[]>() {
            @Override
            public void onSuccess(String[] event) {
                divided[0] = event;
            }

            @Override
            public void onError(String errorMsg) {
            }
        });
        // Division answers on another thread, so the loop sleeps and idles the main looper up to
        // 100 times, about two seconds, until the callback sets the result.
        for (int i = 0; i < 100 && divided[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(new String[]{"明天", "开会", "。", "你好"}, divided[0]);

        // getSentenceList splits after each 。 or ？ and keeps the mark with its sentence.
        assertEquals(Arrays.asList("a。", "b？", "c"), StringUtil.getSentenceList("a。b？c"));
        assertEquals("中文 text", new String(StringUtil.Base64Decode(StringUtil.Base64Encode("中文 text").getBytes())));
        // join writes null as empty, giving two commas in a row.
        assertEquals("a,,c", StringUtil.join(new Object[]{"a", null, "c"}, ","));
        assertEquals("a-b", StringUtil.join(Arrays.asList("a", "b"), "-"));
        assertTrue(StringUtil.isNumeric("2026"));
        assertFalse(StringUtil.containsDigitAndAlphaBetaOnly("a-1"));

        SortKey[] keys = {new SortKey('a'), new SortKey('c'), new SortKey('e')};
        assertEquals(1, BinarySearch.binarySearch(keys, 'c'));
        // A missing key returns -(insertion point) - 1, and d belongs at index 2, so the result is
        // -3.
        assertEquals(-3, BinarySearch.binarySearch(keys, new SortKey('d')));

        ByteReader reader = new ByteReader(new byte[]{0, 0, 1, 2, 0x4e, 0x2d});
        // readInt reads four bytes big-endian, 0x00000102 = 1 × 256 + 2 = 258, and readChar then
        // reads the next two bytes as one char.
        assertEquals(258, reader.readInt());
        assertEquals('中', reader.readChar());

        Dependency.getInstance().start();
        // Two get calls for the background looper return the same object, so it is created once
        // and shared.
        assertSame(Dependency.get(Dependency.backgroundLooper), Dependency.get(Dependency.backgroundLooper));
    }
}
