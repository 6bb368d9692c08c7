/*
 * Prepares a PatternMatcher in a fixed order. Binary pattern dictionaries are defined first,
 * because rule elements that name a loaded pattern must already be defined when addRule calls
 * getPattern. Rules are added next, then stop words are read and function recognizers registered.
 * All sources come from app assets or from an external directory depending on isAsset, and parse
 * simply forwards to the matcher. Loading failures are rethrown as checked exceptions without
 * being declared.
 */
package com.symevia.nnpredict.rule;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.symevia.nnpredict.core.nlp.dict.ContactDictionary;
import com.symevia.nnpredict.pattern.model.PatternDef;
import com.symevia.nnpredict.pattern.model.PatternRule;
import com.symevia.nnpredict.pattern.model.SegmentType;
import com.symevia.nnpredict.pattern.model.Term;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class RuleLoader {
    private PatternMatcher matcher;
    /**
     * Marks the first segment of an entity group; PatternMatcher.matchNer compares a group's first
     * key against this prefix plus the slot name.
     */
    public static String beginPrefix = "B-";
    public static String insidePrefix = "I-";

    public RuleLoader() {
        matcher = new PatternMatcher();
    }

    /**
     * registerFunc is called for eleven names, but the matcher stores a recognizer only for
     * "[F:num]".
     */
    public void load(boolean isAsset, Context context, AssetManager asset, List<PatternDef> rules, String externalModelDataDir, String stopFilename) {
        loadRuleFiles(isAsset, context, asset, externalModelDataDir);
        addRules(rules);
        loadStopWords(isAsset, context, asset, externalModelDataDir, stopFilename);
        matcher.registerFunc("[F:num]");
        matcher.registerFunc("[F:yearnum]");
        matcher.registerFunc("[F:daynum]");

        matcher.registerFunc("[F:digit_year_num]");
        matcher.registerFunc("[F:new_num]");
        matcher.registerFunc("[F:clock_num]");
        matcher.registerFunc("[F:express_num]");
        matcher.registerFunc("[F:express_num_digit]");
        matcher.registerFunc("[F:express_num_ems]");
        matcher.registerFunc("[F:train_num]");
        matcher.registerFunc("[F:tb_num]");
    }

    public List<PatternRule> parse(String text) {
        return matcher.parse(text);
    }

    /**
     * Stops at the first bad rule, and rules added before it stay in the trie. The
     * IllegalArgumentException's text is wrapped in a checked Exception that is thrown undeclared.
     */
    public void addRules(List<PatternDef> rules) {
        try {
            for (PatternDef rule : rules) {
                matcher.addRule(rule);
            }
        } catch (IllegalArgumentException e) {
            throw sneakyThrow(new Exception(e.toString()));
        }
    }

    /**
     * Builds one pattern term per file in rule_model/bin, loads its features from that file into
     * its own ContactDictionary and registers it under the decoded text. An empty listing throws.
     * For a missing external directory File.list returns null, so files.length throws
     * NullPointerException, which is caught and wrapped like every other failure.
     */
    private void loadRuleFiles(boolean isAsset, Context context, AssetManager asset, String externalModelDataDir) {
        try {
            String[] files;
            if (isAsset) {
                files = asset.list("rule_model/bin");
                if (files.length < 1) {
                    throw new Exception("Get rule_model/bin file list error");
                }
            } else {
                File file = new File(externalModelDataDir + "/rule_model/bin");
                files = file.list();
                if (files.length < 1) {
                    throw new Exception("Get file list error" + externalModelDataDir + "/rule_model/bin");
                }
            }
            for (String filename : files) {
                // Names look like "<pattern text>].<tag>.bin". For example, "[D@@city].loc.bin"
                // gives the text "[D:city]" and the tag "loc".
                int startPos = filename.indexOf("].");
                int endPos = filename.indexOf(".bin", startPos);
                // A name without "]." or a later ".bin" is logged and skipped instead of failing
                // the load.
                if (startPos == -1 || endPos == -1) {
                    Log.e("NNPredict", "fileName format error " + filename);
                    continue;
                }
                String text = filename.substring(0, startPos + 1).replace("@@", ":");
                String tag = filename.substring(startPos + 2, endPos);
                Term pattern = new Term(text, tag, SegmentType.T_PAT);
                ContactDictionary<String> dict = new ContactDictionary<>();
                dict.load(isAsset, context, asset, externalModelDataDir, "rule_model/bin/" + filename);
                pattern.setFeatures(dict);
                // A second file that decodes to the same text replaces the earlier term in the
                // matcher's definitions.
                matcher.definePattern(pattern.text, pattern);
            }
        } catch (Exception e) {
            throw sneakyThrow(new Exception("load binary triedict failed:" + e.toString()));
        }
    }

    /**
     * Reads one stop word per line from a file resolved under the assets or under
     * externalModelDataDir. Empty lines and lines starting with '#' are skipped. Only IOException
     * is caught and rethrown here.
     */
    private void loadStopWords(boolean isAsset, Context context, AssetManager asset, String externalModelDataDir, String stopFilename) {
        try {
            InputStream is;
            if (isAsset) {
                is = asset.open(stopFilename);
                if (is == null) {
                    throw sneakyThrow(new Exception("Load asset file error:" + stopFilename));
                }
            } else {
                is = new FileInputStream(externalModelDataDir + "/" + stopFilename);
                if (is == null) {
                    throw sneakyThrow(new Exception("Load external file error:" + externalModelDataDir + "/" + stopFilename));
                }
            }
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                if ((line.length() == 0) || line.startsWith("#")) {
                    continue;
                }
                matcher.addStopWord(line);
            }
            reader.close();
            is.close();
        } catch (IOException e) {
            throw sneakyThrow(new Exception(e.toString()));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the original throwable is thrown unchanged.
        // Callers write "throw sneakyThrow(...)" only to satisfy the compiler, because this method
        // never returns.
        throw (T) thrown;
    }
}
