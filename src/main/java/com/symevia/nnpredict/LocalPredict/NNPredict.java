/*
 * Analyses sentences locally. The native Friso segmenter splits the text into words, and separator
 * words cut those into clauses. A rule-based PatternMatcher tags each clause using a contact-name
 * dictionary, then each clause's words are merged natively and type prefixes are stripped from the
 * tags. init must run first: on a background thread it loads the time normalizer, rule parser,
 * calendar parser and contact dictionary in that order, shares them through static fields, and
 * sets ready. doPredict runs on the caller's thread. addCalendarItems separately turns time tags
 * in a result into a calendar card.
 */
package com.symevia.nnpredict.LocalPredict;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.gson.Gson;
import com.symevia.nnpredict.Friso.FrisoWrapper;
import com.symevia.nnpredict.Friso.SegMergeWrapper;
import com.symevia.nnpredict.RawContactObserver;
import com.symevia.nnpredict.TrioWrap.InitProgressListener;
import com.symevia.nnpredict.TrioWrap.Model.NERItem;
import com.symevia.nnpredict.TrioWrap.Model.NerResult;
import com.symevia.nnpredict.TrioWrap.Model.NluTerm;
import com.symevia.nnpredict.Utils.PredictUtils;
import com.symevia.nnpredict.Utils.StringUtil;
import com.symevia.nnpredict.model.CustomInfoItem;
import com.symevia.nnpredict.timeparse.TimeParseResult;
import com.symevia.nnpredict.timeparse.TimeParserHolder;
import com.symevia.nnpredict.core.nlp.dict.ContactDictionary;
import com.symevia.nnpredict.pattern.PatternMatcher;
import com.symevia.nnpredict.time.TimeNormalizer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NNPredict {

    private AssetManager assetManager;
    private Context context;

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object.
     */
    private static volatile NNPredict instance = null;
    /**
     * Set by init's background thread once the models and contact dictionary are loaded, before
     * the merger and segmenter checks, so predictions can start before onCompleted fires.
     */
    public volatile boolean ready = false;

    private NNPredict() {
        dataDir = "";
    }

    public static NNPredict getInstance() {

        if (null == instance) {
            synchronized (NNPredict.class) {
                if (null == instance) {
                    instance = new NNPredict();
                }
            }
        }
        return instance;
    }

    public static PatternMatcher ruleParser;
    public static TimeParserHolder calendarLoader;
    private boolean initStarted = false;
    private ExecutorService executor;
    /**
     * Used to post error callbacks to the main thread; init recreates it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static SegMergeWrapper segMerger = new SegMergeWrapper();
    /**
     * Also passed to the native segmenter as its replace flag, not only to the model loaders.
     */
    private boolean loadFromAssets = true;
    private String dataDir = "";

    /**
     * Static and rebuilt by each init; segmentAndTag passes it to the rule parser for every
     * clause.
     */
    public static ContactDictionary contactDict = null;
    RawContactObserver contactObserver;

    private static TimeNormalizer timeNormalizer;

    /**
     * Loads all models on a background thread. Order matters: PatternMatcher and TimeParserHolder
     * both take the TimeNormalizer, so it must load first.
     */
    public void init(final boolean loadFromAssets, final String dataDir, final Context context, final AssetManager assetManager, final InitProgressListener listener) {
        initStarted = true;
        executor = Executors.newFixedThreadPool(1);
        mainHandler = new Handler(Looper.getMainLooper());
        this.loadFromAssets = loadFromAssets;
        // These fields are read later by segmentAndTag, so prediction uses the directory given
        // here.
        this.dataDir = dataDir;
        final long startTimestamp = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    timeNormalizer = TimeNormalizer.getInstance();
                    timeNormalizer.load(loadFromAssets, context, assetManager, dataDir, "rule_model/time_normal.bin");
                    ruleParser = new PatternMatcher(timeNormalizer);
                    ruleParser
                            .load(
                                    NNPredict.this.loadFromAssets,
                                    dataDir,
                                    context,
                                    assetManager,
                                    "rule_model/default.bin",
                                    "rule_model/default.word.dict",
                                    "rule_model/default.igno.dict",
                                    "rule_model/theme.dict");
                    // A missing last-name dictionary is only logged; loading continues without it.
                    if (!ruleParser.loadLastnameDict(NNPredict.this.loadFromAssets, context, assetManager, dataDir, "rule_model/person")) {
                        Log.e("NNPredict", "loadPersonDict rule_model/person/ failed!");
                    }
                    calendarLoader = TimeParserHolder.getInstance();
                    calendarLoader.init(NNPredict.this.loadFromAssets, context, assetManager, dataDir, timeNormalizer, "rule_model/calendar.bin");
                    // Integer division reports whole seconds, so 2500 ms logs as 2.
                    long ruleModelReadyTimeConsuming = (System.currentTimeMillis() - startTimestamp) / 1000;
                    Log.d("NNPredict", "ruleModelTimeConsuming: " + String.valueOf(ruleModelReadyTimeConsuming));
                    instance.assetManager = assetManager;
                    // context must be stored before loadContactDict runs, because that method
                    // reads the field rather than the init parameter.
                    instance.context = context;

                    long nnModelReadyTimeConsuming = (System.currentTimeMillis() - startTimestamp) / 1000;
                    Log.d("NNPredict", "nnModelTimeConsuming: " + String.valueOf(nnModelReadyTimeConsuming));

                    contactDict = loadContactDict();
                    // Registered with descendants enabled, so changes beneath the contacts URI
                    // also notify the observer.
                    contactObserver = new RawContactObserver(context);
                    context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                            contactObserver);

                    long bothModelReadyTimeConsuming = (System.currentTimeMillis() - startTimestamp) / 1000;
                    Log.d("NNPredict", "bothModelReadyTimeConsuming: " + String.valueOf(bothModelReadyTimeConsuming));
                    // From here predict no longer rejects calls, even though the merger and
                    // segmenter have not been checked yet.
                    ready = true;

                    // A failed merger init is only logged; doPredict still calls SegMerge and
                    // keeps the unmerged words whenever it returns null or empty.
                    if (!segMerger.Init(assetManager, NNPredict.this.loadFromAssets, dataDir, "friso")) {
                        Log.e("segMerge", "segmerge init error");
                    }

                    // onCompleted fires after the Friso test below; a failed test calls onError
                    // instead.
                    String[] dividedStr = FrisoWrapper.getInstance().getDividedStringSynchronized(assetManager, NNPredict.this.loadFromAssets, dataDir, "你好");
                    if (dividedStr == null || dividedStr.length <= 0) {
                        throw new Exception("friso init error");
                    }
                    listener.onCompleted();
                } catch (final Exception e) {
                    // Any exception from the loads lands here with code -1, and the listener is
                    // called on this background thread, not posted to the main thread.
                    listener.onError(e.toString(), -1);
                }
            }
        }).start();
    }

    public void predict(String sentence, PredictCallback callback) {
        // Honours the ready flag, unlike doPredict with forceRun set.
        doPredict(sentence, callback, false);
    }

    /**
     * Names of one character or fewer are skipped before the cap is checked, so skipped names do
     * not use up the 1000 slots. With 1500 usable names, only the first 1000 in the set's
     * iteration order are added.
     */
    public ContactDictionary<String> loadContactDict() {
        ContactDictionary<String> ret = new ContactDictionary<>();
        Set<String> phoneNames = PredictUtils.getPhoneNameSet(context);
        int count = 0;
        for (String name : phoneNames) {
            if (name.length() <= 1) {
                continue;
            }
            if (count >= 1000) {
                break;
            }
            count++;
            ret.add(name, "FROM_CONTACT");
        }
        return ret;
    }


    // forceRun 表示不受ready标志控制
    public void doPredict(final String sentence, final PredictCallback callback, boolean forceRun) {
        Log.i("NNPredict", String.format("Start running for %s", sentence));
        // Without forceRun, calls made before ready get an error posted to the main thread and
        // nothing else runs.
        if (!forceRun && !ready) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError("Initialize not finished yet!");
                }
            });
            Log.i("NNPredict", String.format("Initialize not finished yet!"));
            return;
        }

        try {
            ArrayList<ArrayList<NluTerm>> segResult = segmentAndTag(sentence);
            // Null means the segmenter returned nothing for the sentence.
            if (segResult == null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError("Null result");
                    }
                });
                return;
            }
            NerResult finalResult = buildResult(segResult, sentence);

            for (int i = 0; i < finalResult.resultItems.size(); i++) {
                // 合并分词
                List<String> mergedSegResult = segMerger.SegMerge(finalResult.resultItems.get(i).words);
                // Only words are replaced; nerItems keep the unmerged tokens, so the two lists can
                // differ in length after merging.
                if(mergedSegResult != null && mergedSegResult.size() > 0){
                    finalResult.resultItems.get(i).words.clear();
                    finalResult.resultItems.get(i).words.addAll(mergedSegResult);
                }

            }
            Gson gson = new Gson();
            Log.d("NNPredict", "mergedAllResult：" + gson.toJson(finalResult));
            for (NerResult.NerResultItem resultItem : finalResult.resultItems) {
                for (NERItem nerItem: resultItem.nerItems) {
                    // Strips everything up to the first dot, so "TIME.DATE" becomes "DATE"; a tag
                    // with no dot, or one starting with a dot, is left as is.
                    int splitIndex = nerItem.ner.indexOf(".");
                    if(splitIndex > 0){
                        nerItem.ner = nerItem.ner.substring(splitIndex + 1);
                    }
                }
            }
            // Success is delivered synchronously on the calling thread, unlike the errors, which
            // are posted to the main thread.
            callback.onResult(finalResult);
        } catch (Exception e) {
            e.printStackTrace();
            final String message = e.toString();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(message);
                }
            });
        }
    }

    /**
     * Builds one result item per clause, with words kept parallel to nerItems: the nth word is the
     * token of the nth tag.
     */
    private NerResult buildResult(ArrayList<ArrayList<NluTerm>> segResult, String query) {
        NerResult result = new NerResult();
        result.fromRemote = false;
        result.query = query;
        result.resultItems = new ArrayList<NerResult.NerResultItem>();
        for (ArrayList<NluTerm> terms : segResult) {
            NerResult.NerResultItem resultItem = new NerResult.NerResultItem();
            resultItem.words = new ArrayList<String>();
            resultItem.nerItems = new ArrayList<NERItem>();
            for (NluTerm term : terms) {
                NERItem item = new NERItem(term.word, term.ner);
                resultItem.nerItems.add(item);
                resultItem.words.add(item.token);
            }
            result.resultItems.add(resultItem);
        }
        return result;
    }

    /**
     * Groups segmenter words into clauses and tags each one. A clause ends at a word found in
     * StringUtil.splitStr, or at the last word. For example, with "，" in that set, the words 明天 开会
     * ， 打电话 give two clauses: 明天(0) 开会(2) ，(4), then 打电话(0). The separator stays with the clause
     * it ends, and offsets restart at 0 in each clause.
     */
    private ArrayList<ArrayList<NluTerm>> segmentAndTag(String sentence) {
        List<NluTerm> words = new ArrayList<>();
        ArrayList<ArrayList<NluTerm>> segWords = new ArrayList<ArrayList<NluTerm>>();
        long startTimestamp = System.currentTimeMillis();
        // Relies on the assetManager field stored during init.
        String[] frisoStr = FrisoWrapper.getInstance().getDividedStringSynchronized(assetManager, loadFromAssets, dataDir, sentence);
        if (frisoStr == null || frisoStr.length <= 0) {
            return null;
        }

        long frisoEndTimestamp = System.currentTimeMillis();
        Log.d("NNPredict", String.format("getDividedStringSynchronized time %d", (frisoEndTimestamp - startTimestamp) / 1000));
        ArrayList<String> curSegResult = new ArrayList<String>();
        for (int i = 0; i < frisoStr.length; i++) {
            curSegResult.add(frisoStr[i]);
            // The last-index test closes a trailing clause that has no separator, so its words are
            // not dropped.
            if (StringUtil.splitStr.contains(frisoStr[i]) || i == frisoStr.length - 1) {
                int start = 0;
                for (String curWord : curSegResult) {
                    words.add(new NluTerm(curWord, start));
                    start += curWord.length();
                }
                try {
                    // A clause that fails to tag is kept with its words untagged.
                    ArrayList<NluTerm> result = (ArrayList<NluTerm>) ruleParser.segment(words, contactDict, false, 5);
                    segWords.add(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Copies the words because the shared buffer is cleared below for the next
                    // clause.
                    segWords.add(new ArrayList<NluTerm>(words));
                }
                curSegResult.clear();
                words.clear();
            }
        }
        return segWords;
    }

    /**
     * Re-adds the "TIME." prefix that doPredict stripped, so the calendar parser sees DATE, DAY
     * and CLOCK tags in their typed form. Clauses whose parse returns null are skipped. The break
     * after adding a card leaves the outer loop, so a whole result gets at most one calendar card,
     * attached to the first clause that parses and has a time tag.
     */
    public void addCalendarItems(NerResult result) {
        for (NerResult.NerResultItem resultItem : result.resultItems) {
            List<NluTerm> items = new ArrayList<>();
            for (NERItem nerItem : resultItem.nerItems) {
                String type = nerItem.ner;
                if (nerItem.ner.equalsIgnoreCase("DATE") || nerItem.ner.equalsIgnoreCase("DAY") || nerItem.ner.equalsIgnoreCase("CLOCK")) {
                    type = "TIME." + nerItem.ner;
                }
                NluTerm nluTerm = new NluTerm(nerItem.token, type);
                items.add(nluTerm);
            }
            TimeParseResult parserResult = calendarLoader.parse(items);
            if (null == parserResult) {
                continue;
            }
            NERItem dateItem = null;
            for (NERItem nerItem : resultItem.nerItems) {
                if (nerItem.ner.equalsIgnoreCase("DATE") || nerItem.ner.equalsIgnoreCase("DAY") || nerItem.ner.equalsIgnoreCase("CLOCK")) {
                    dateItem = nerItem;
                    break;
                }
            }
            if (dateItem != null) {
                if (resultItem.customInfoItems == null) {
                    resultItem.customInfoItems = new ArrayList<>();
                }
                CustomInfoItem customInfoItem = new CustomInfoItem();
                customInfoItem.viewId = "ui_tpl_35";
                customInfoItem.type = "GENERAL";
                customInfoItem.data = new CustomInfoItem.CustomItemData();
                customInfoItem.data.title = new CustomInfoItem.CustomItemData.CustomItemDataTitle();
                customInfoItem.data.subTitles = new ArrayList<>();
                customInfoItem.data.buttons = new ArrayList<>();
                customInfoItem.data.title.content = parserResult.timeInfo.theme;
                CustomInfoItem.CustomItemData.CustomItemDataSubTitle subTitle = new CustomInfoItem.CustomItemData.CustomItemDataSubTitle();
                Date startTime = new Date(parserResult.timeInfo.startMillis);
                // The end time is fixed at one hour after the start, so a start at 09:30 gives a
                // subtitle ending "09:30-10:30".
                Date endTime = new Date(parserResult.timeInfo.startMillis + 3600 * 1000);
                // SimpleDateFormat uses the device's default locale and time zone, so the shown
                // times follow the device settings.
                SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日 HH:mm");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                String stimeStr = dateFormat.format(startTime);
                String etimeStr = timeFormat.format(endTime);
                subTitle.content = stimeStr + "-" + etimeStr;
                customInfoItem.data.subTitles.add(subTitle);
                CustomInfoItem.CustomItemData.CustomItemDataButton btn = new CustomInfoItem.CustomItemData.CustomItemDataButton();
                btn.content = "添加到日历";
                customInfoItem.data.buttons.add(btn);
                resultItem.customInfoItems.add(customInfoItem);
                break;
            }
        }
    }
}
