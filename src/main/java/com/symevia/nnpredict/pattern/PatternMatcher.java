/*
 * Matches a tokenised query against pattern rules and rebuilds the term list with slot tags. load
 * reads the pattern lines into patterns and passes them to the RuleLoader, which has to happen
 * before segment is called. segment normalises the terms and walks them. At each position matchAt
 * builds a text window, gets candidate rules from the RuleLoader and keeps the best one by weight
 * and priority, and buildTerms turns the chosen segments into tagged terms. The merged list then
 * goes through dictionary matching and the TimeNormalizer. matchAt and matchDictionary both
 * rewrite the offset field of the terms they visit.
 */
package com.symevia.nnpredict.pattern;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.symevia.nnpredict.TrioWrap.Model.NluTerm;
import com.symevia.nnpredict.core.nlp.dict.ContactDictionary;
import com.symevia.nnpredict.engine.nlu.pattern.result.MatchResult;
import com.symevia.nnpredict.engine.nlu.pattern.result.PatternInfo;
import com.symevia.nnpredict.rule.RuleLoader;
import com.symevia.nnpredict.pattern.model.PatternDef;
import com.symevia.nnpredict.pattern.model.PatternRule;
import com.symevia.nnpredict.pattern.model.Segment;
import com.symevia.nnpredict.pattern.model.SegmentType;
import com.symevia.nnpredict.time.TimeNormalizer;
import com.symevia.nnpredict.engine.util.WordUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class PatternMatcher {
    private String prefix = "";
    private RuleLoader parser;
    /**
     * Pattern definitions keyed by label, the 1-based order in which each distinct pattern was
     * loaded, as a string.
     */
    private HashMap<String, PatternInfo> patterns;
    private List<PatternDef> patternList;
    private List<PatternDef> pendingList;
    private TimeNormalizer timeNormalizer;

    public PatternMatcher(TimeNormalizer timeNormalizer) {
        parser = new RuleLoader();
        patterns = new HashMap<String, PatternInfo>();
        patternList = new ArrayList<PatternDef>();
        pendingList = new ArrayList<PatternDef>();
        this.timeNormalizer = timeNormalizer;

        slotTypes = new ArrayList<String>();
        slotTypes.add("FILM");
        slotTypes.add("ADDR");
        slotTypes.add("CATER");
        slotTypes.add("HOTEL");
        slotTypes.add("SCENE");
        slotTypes.add("O");
    }


    /**
     * Patterns are loaded first because patternList, which the RuleLoader receives, is filled from
     * them. Each call appends to patternList.
     */
    public void load(boolean fromAssets, String dictDir,
                     Context context, AssetManager assets, String patternFile, String nodeFile, String linkFile, String  themeFile) {


        loadPatterns(fromAssets, context, assets, dictDir, patternFile);

        patternList.addAll(patterns.values());
        parser.load(fromAssets, context, assets, patternList, dictDir, linkFile);

        Log.i("NNPredict", "lexCreate OK");
    }


    ContactDictionary<Integer> lastnameDict;
    /**
     * When null, hasTriggerAt reports a trigger for every match, so useTrigger then has no effect.
     */
    ContactDictionary<String> triggerDict;

    public boolean loadLastnameDict(boolean fromAssets,
                                    Context context, AssetManager assets, String dictDir, String prefix) {
        String dict = "ch_person_lastname.dict";
        lastnameDict = new ContactDictionary<Integer>();
        return lastnameDict.load(fromAssets, context, assets, dictDir, prefix + "/" + dict + ".bin");
    }


    /**
     * 组织规则模板
     * <p/>
     * 1，read from patterns file
     * 2，parse each line into a pattern template
     *
     * @param fromAssets If true, the dict is read from assets,
     *            false, the dict is read from an external file
     */
    @SneakyThrows
    public void loadPatterns(boolean fromAssets, Context context, AssetManager assets, String dictDir, String dict) {
        // The file is opened and closed once so that a missing file fails before parsing. The
        // lines are then read through a ContactDictionary, whose entry keys are the lines.
        // SneakyThrows lets the rethrown checked Exception leave without a throws clause.
        try {
            //check file
            InputStream is;
            if (fromAssets) {
                is = assets.open(dict);
                if (is == null) {
                    throw new Exception(String.format("Asset file %s load error", dict));
                }
            } else {
                is = new FileInputStream(dictDir + "/" + dict);
                if (is == null) {
                    throw new Exception(String.format("External file %s load error", (dictDir + "/" + dict)));
                }
            }
            is.close();

            ContactDictionary<String> cd = new ContactDictionary<String>();
            if (!cd.load(fromAssets, context, assets, dictDir, dict)) {
                throw new Exception(String.format("Asset file %s load error", dict));
            }

            Set<Map.Entry<String, String>> dictSet = cd.entries();
            Set<String> loadedPatterns = new HashSet<String>();

            for (Map.Entry<String, String> entry : dictSet) {
                String line = entry.getKey();

                line = line.trim();
                if (line.length() == 0) continue;
                // skip comment lines
                if (line.startsWith("#")) {

                } else {
                    // The fields are pattern text, slotName, defaultTag, intent, priority, slot
                    // flags and an optional extra. Any other field count throws, and a line with
                    // six fields gets an empty extra.
                    String[] result = line.split("\\s+|\\t+");
                    if (result.length != 7 && result.length != 6) {
                        throw new Exception(String.format("load DA patInfo dict has wrong line %s", line));
                    }
                    String key = result[0];

                    // When two lines share pattern text, the first one read is kept and later ones
                    // are logged and skipped.
                    if (loadedPatterns.contains(key)) {
                        Log.i("NNPredict", String.format("has the pattern{%s} continue it...", key));
                        continue;
                    }
                    // Slot flags must be a non-empty run of 0 and 1. matchAt reads flag i as
                    // whether segment i is optional.
                    if (!binaryPattern.matcher(result[5]).matches()) {
                        throw new Exception(String.format("illegal chunks: %s", line));
                    }
                    PatternInfo patInfo = new PatternInfo(key);
                    patInfo.text = key;
                    patInfo.slotName = result[1];
                    patInfo.defaultTag = result[2];
                    patInfo.intent = result[3];
                    patInfo.priority = Integer.valueOf(result[4]);
                    patInfo.slotFlags = result[5].toCharArray();
                    if (result.length == 7) {
                        patInfo.extra = result[6];
                    } else {
                        patInfo.extra = "";
                    }
                    if (!patInfo.isConsistent()) {
                        throw new Exception(String.format("pattern chunks != slotFillingTrigger:%s", line));
                    }

                    loadedPatterns.add(key);
                    // The label is the count of distinct patterns so far, so the first kept line
                    // gets "1" and the second "2". Skipped duplicates use up no number.
                    patInfo.label = String.valueOf(loadedPatterns.size());
                    patterns.put(patInfo.label, patInfo);
                }
            }
        } catch (Exception e) {
            // The trace is printed here because the rethrown exception carries only the original's
            // text.
            e.printStackTrace();
            throw new Exception(e.toString());
        }
    }

    /**
     * matchAt never picks a pattern whose slotName starts with this prefix.
     */
    private static String slotPrefix = "Slot_";
    private static Pattern binaryPattern = Pattern.compile("^[01]+$");

    /**
     * Marks segment i optional or not. Only T_FUNC segments change further: their tag becomes the
     * numeric value of their text, so 二十 gives tag "20". That case falls into default, which only
     * breaks.
     */
    private void applyElement(PatternRule rule, int i, boolean optional) {
        rule.segments.get(i).optional = optional;

        switch (rule.segments.get(i).type) {
            case T_PAT:
                break;
            case T_POSTAG:
                break;
            case T_NER:
                break;
            case T_WILDC:
                break;
            case T_FUNC:
                rule.segments.get(i).tag = String.valueOf(NumberParser.getInstance().parse(rule.segments.get(i).text));
            default:
                break;
        }
    }

    /**
     * 计算偏移量
     */

    public int countMatches(PatternRule rule, List<NluTerm> window, String query) {
        // Gives each segment its character index in the query, the sum of the earlier segments'
        // text lengths, and counts the segments that are not T_IGN. The result is -1 when a
        // wildcard boundary does not line up with the window's terms, for example when it falls
        // inside a term that has no space before the next one. Otherwise the result is the count.
        // The rule's weight is set as a side effect.
        boolean ignoreSpace = true;
        boolean inWildcard = false;
        double wildcardChars = 0;
        int countMatch = 0;
        int index = 0;
        int tidx2 = 0;
        for (int i = 0; i < rule.segments.size(); ++i) {

            Segment e = rule.segments.get(i);
            e.index = index;
            index = index + e.text.length();

            if (e.type == SegmentType.T_IGN) {
                continue;
            }
            countMatch++;
            for (int j = tidx2; j < window.size(); ++j) {
                if (e.index == window.get(j).offset) {
                    tidx2 = j;
                    break;
                }
                if (e.index > window.get(j).offset) {
                    // The segment starts past the last term's start, that is, inside the final
                    // term. This fails only for a non-empty wildcard or a segment that follows a
                    // wildcard.
                    if (j + 1 == window.size()) {
                        if ((e.type == SegmentType.T_WILDC && e.text.length() > 0) || inWildcard) {
                            ignoreSpace = false;
                            break;
                        }
                    }
                    continue;
                }
                if (e.type == SegmentType.T_WILDC || inWildcard) {
                    if (!window.get(j).prvSpace) {
                        ignoreSpace = false;
                    }
                    break;
                }
                continue;
            }

            if (e.type == SegmentType.T_WILDC) {
                inWildcard = true;
                wildcardChars += e.text.length();
                if (e.text.length() < 1) {
                    // An empty wildcard still counts as 0.1 of a character.
                    wildcardChars += 0.1;
                }

                continue;
            } else {
                inWildcard = false;
            }
        }

        // The weight is the share of the query not covered by wildcards. A 10-character query with
        // a 4-character wildcard gives 0.6, and with an empty wildcard it gives 1 - 0.1/10 = 0.99.
        // matchAt returns before this point when its query is empty.
        rule.weight = (float) (1.0 - wildcardChars / query.length());
        if (ignoreSpace) {
            return countMatch;
        } else {
            return -1;
        }

    }

    /**
     * Applies the same wildcard-based weight formula as countMatches, without the alignment check.
     */
    public void scoreMatch(PatternRule rule, String query) {
        double wildcardChars = 0;
        for (int i = 0; i < rule.segments.size(); ++i) {

            Segment e = rule.segments.get(i);

            if (e.type == SegmentType.T_WILDC) {
                wildcardChars += e.text.length();
                if (e.text.length() < 1) {
                    wildcardChars += 0.1;
                }

                continue;
            }
        }

        rule.weight = (float) (1.0 - wildcardChars / query.length());

    }

    /**
     * The returned list holds only the non-T_IGN segments, in their original order.
     */
    public List<Segment> mergeIgnored(List<Segment> rawlist) {
        List<Segment> merged = new ArrayList<Segment>();
        for (int i = 0; i < rawlist.size(); i++) {
            Segment seg = rawlist.get(i);
            if (seg.type == SegmentType.T_IGN) {
                String ignored = seg.text;
                for (int j = i; j < rawlist.size(); ++j) {
                    Segment seg2 = rawlist.get(j);
                    if (seg2.type == SegmentType.T_IGN) {
                        ignored += seg2.text;
                    } else {
                        break;
                    }
                }
                seg.text = ignored;
            } else {
                merged.add(seg);
            }
        }
        return merged;
    }

    /**
     * A term's length in the query, with the space before it unless it is the window's first term.
     */
    private static int spacedLength(NluTerm term, boolean afterStart) {
        return term.word.length() + (term.prvSpace && afterStart ? 1 : 0);
    }

    /**
     * 组织 terms
     */

    public List<NluTerm> buildTerms(MatchResult res, List<NluTerm> terms, int start) {
        // Rebuilds the terms for a match that starts at terms[start]. The original text from there
        // on is rejoined with its spaces, but with no space before the first term, matching
        // matchAt's offsets. Each result segment becomes either a new tagged term (T_PAT, T_FUNC)
        // or the input terms it covers. Finally, runs of slot terms are joined.
        List<NluTerm> terms2 = new ArrayList<NluTerm>();
        int tidx = start;

        StringBuilder result_ori = new StringBuilder();
        StringBuilder result_norm = new StringBuilder();
        int queryLen = 0;
        for (int i = start; i < terms.size(); i++) {
            NluTerm term = terms.get(i);
            result_norm.append(term.normWord);
            if (!term.prvSpace || i == start) {
                ;
            } else {
                result_ori.append(" ");
            }
            queryLen++;
            result_ori.append(term.word);
        }
        String queryNorm = result_norm.toString();
        String queryOri = result_ori.toString();
        int queryOffset = 0;

        String label = res.domain;
        String deftag = res.defaultTag;
        for (Segment e : res.terms) {
            if (e.type == SegmentType.T_PAT || e.type == SegmentType.T_FUNC) {
                String tag = e.tag.trim();
                // Tag choice, in order: an optional segment in the time, num, ent or taobao
                // domains takes the result's default tag; a T_FUNC segment gets O; otherwise the
                // segment takes the rule's tag if it is not blank, else O.
                if (e.optional && (label.equals("domain:time") || label.equals("domain:num") || label.equals("domain:ent") || label.equals("domain:taobao"))&&!label.equals("REQ_WEATHER")) {
                    tag = deftag;
                } else if (e.type == SegmentType.T_FUNC) {
                    tag = "O";
                } else if (tag.length() > 0) {  // use rule tag as default
                    tag = e.tag;
                } else {
                    tag = "O";
                }
                // The new term's normWord keeps the segment text, while its word is replaced below
                // with the original spelling from the query.
                NluTerm nluTerm = new NluTerm(e.text, tag, e.optional);
                terms2.add(nluTerm);
                terms2.get(terms2.size() - 1).normWord = terms2.get(terms2.size() - 1).word; //assign normWord
                // Copies the original-case surface form from queryOri at a running offset. The
                // segment texts, spaces included, add up along the query, so the offset is the sum
                // of the earlier segments' lengths.
                terms2.get(terms2.size() - 1).word = queryOri.substring(queryOffset, queryOffset + nluTerm.word.length());
                queryOffset += nluTerm.word.length();

                // skip the input terms covered by this segment. The spaces before them are
                // counted, and a space at either end of the segment belongs to no term of it.
                for (int ww_len = 0; ww_len < e.text.trim().length() && tidx < terms.size(); ww_len += spacedLength(terms.get(tidx), tidx > start), tidx++) {
                }

            } else if (e.type == SegmentType.T_WILDC) {
                // Input terms are copied until their length, spaces counted, reaches the trimmed
                // segment length. Suppose an 8-character segment "new york" covers the terms new
                // and york, with a space before york and new as the first term. The count goes 3,
                // then 8, so two terms are taken.
                int ww_len = 0;
                while (ww_len < e.text.trim().length() && tidx < terms.size()) {
                    NluTerm term = terms.get(tidx);
                    ww_len += spacedLength(term, tidx > start);
                    tidx++;
                    terms2.add(term);
                }
                queryOffset += e.text.length();

            } else if (e.type == SegmentType.T_FIX) {
                int ww_len = 0;
                while (ww_len < e.text.trim().length() && tidx < terms.size()) {
                    NluTerm term = terms.get(tidx);
                    if (e.optional) {
                        // An optional fixed segment marks its terms as slots so that the merge
                        // below can join them.
                        term.isSlot = true;
                    }
                    ww_len += spacedLength(term, tidx > start);
                    tidx++;
                    terms2.add(term);
                }
                queryOffset += e.text.length();

            } else {
                Log.e("NNPredict", "should not enter here now!");
                int ww_len = 0;
                while (ww_len < e.text.trim().length() && tidx < terms.size()) {
                    NluTerm term = terms.get(tidx);
                    ww_len += spacedLength(term, tidx > start);
                    tidx++;
                    terms2.add(term);
                }
                queryOffset += e.text.length();

            }
        }

        //  merge the consecutive terms by indicating the same slot
        List<NluTerm> newTerms = new ArrayList<NluTerm>();
        int i = 0;
        // A run starts at a slot term whose ner is not O and takes every following slot term,
        // whatever its ner. The joined word has no spaces and takes the ner of the run's last
        // term, so the slot terms 北京 and 市 become one term, 北京市.
        while (i < terms2.size()) {
            NluTerm term = terms2.get(i);
            if (!term.isSlot || "O".equals(term.ner)) {
                newTerms.add(term);
                i++;
                continue;
            }
            StringBuilder appended = new StringBuilder();
            String ne = "O";
            for (; i < terms2.size(); i++) {
                NluTerm nt = terms2.get(i);
                if (!nt.isSlot) {
                    break;
                }
                appended.append(terms2.get(i).word);
                ne = terms2.get(i).ner;
            }
            NluTerm np = new NluTerm(appended.toString(), ne, true);
            newTerms.add(np);
        }
        return newTerms;
    }


    /**
     * Drops blank terms and lowercases each word into normWord. It also forces a space before a
     * Latin word that follows another Latin word, and before a word starting with http or ftp
     * whose predecessor is non-empty. For example, hello followed by world is rebuilt as hello
     * world.
     */
    public void normalize(List<NluTerm> terms) {

        Iterator<NluTerm> i = terms.iterator();
        while (i.hasNext()) {
            NluTerm val = i.next();
            if (WordUtil.isBlank(val.word)) {
                i.remove();
            }
        }

        int cnt = 0;
        String prvTerm = null;
        Iterator<NluTerm> it = terms.iterator();
        while (it.hasNext()) {
            if (cnt == 0) {
                NluTerm t = it.next();
                t.normWord = t.word.toLowerCase();
                prvTerm = t.word;
                cnt++;
                continue;
            }
            NluTerm term = it.next();
            term.normWord = term.word.toLowerCase();

            if (WordUtil.isLatinWord(prvTerm) && WordUtil.isLatinWord(term.word)) {
                term.prvSpace = true;
            }

            if (!prvTerm.isEmpty() && (term.word.toLowerCase().startsWith("http") || term.word.toLowerCase().startsWith("ftp"))) {
                term.prvSpace = true;
            }
            prvTerm = term.word;
        }
    }


    /**
     * Looks for a dictionary trigger on terms around the match span from bidx up to, but not
     * including, eidx. Each lookup uses the query text from the checked term's offset to the end.
     * With lookup 2, bidx 5 and eidx 7, i = 2 checks terms 3 and 7, and i = 1 checks terms 4 and
     * 8. Indices outside the list are skipped.
     */
    private boolean hasTriggerAt(List<NluTerm> terms, String query, int bidx, int eidx, int lookup) {
        // No trigger dict, we assume that there is trigger
        if (triggerDict == null) {
            return true;
        }
        for (int i = lookup; i >= 1; i--) {
            if (bidx - i >= 0) {
                int sidx = terms.get(bidx - i).offset;
                String term = query.substring(sidx);
                List<Map.Entry<String, String>> triggerData = triggerDict.lookup(term);
                if (triggerData.size() > 0) {
                    //has trigger
                    return true;
                }
            }
            if (eidx + lookup - i < terms.size()) {
                int sidx = terms.get(eidx + lookup - i).offset;
                String term = query.substring(sidx);
                List<Map.Entry<String, String>> triggerData = triggerDict.lookup(term);
                if (triggerData.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 字典匹配
     */
    public List<NluTerm> matchDictionary(List<NluTerm> terms, ContactDictionary<String> dict, boolean useTrigger, int lookup) {
        if (dict == null) return terms;
        List<NluTerm> merged = new ArrayList<NluTerm>();
        String query;
        HashMap<Integer, Integer> offsetMap = new HashMap<Integer, Integer>();

        // Rebuilds the query with its spaces and records each term's offset. offsetMap maps every
        // term boundary to the index of the term that follows it, and the end of the query to
        // terms.size().
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < terms.size(); ++i) {
            // A match ending before the separating space ends at this term, so the map takes the
            // position before the space, while the term's offset points at its first letter.
            offsetMap.put(buffer.length(), i);
            if (terms.get(i).prvSpace) {
                buffer.append(" ");
            }
            terms.get(i).offset = buffer.length();
            buffer.append(terms.get(i).word);
        }
        offsetMap.put(buffer.length(), terms.size());
        query = buffer.toString();

        // Each start term is tried against candidate text of at most six terms, from term i
        // through term i+5. For the last term, that text is just its own word.
        for (int i = 0; i < terms.size(); ++i) {
            int ceix = i + 5;
            if (ceix >= terms.size()) {
                ceix = terms.size() - 1;
            }
            String term = query.substring(terms.get(i).offset, terms.get(ceix).offset);
            // put the last term in include original trailing space
            term += terms.get(ceix).word;

            List<Map.Entry<String, String>> lookupData = dict.lookup(term);
            int bestLen = 0;
            int newIdx = i + 1;
            String entry = null;
            String label = null;
            // Keeps the longest dictionary key whose end lands on a term boundary, and a later key
            // of equal length replaces an earlier one. Example: new at 0, then york at 4 and city
            // at 9 (each after a space), gives offsetMap keys 0, 3, 8 and 13. A key "new york" of
            // length 8 ends at 8, so newIdx becomes 2.
            for (Map.Entry<String, String> m : lookupData) {
                int len = m.getKey().length();
                if (len < bestLen) {
                    continue;
                }
                int endIdx = terms.get(i).offset + len;
                if (!offsetMap.containsKey(endIdx)) {
                    continue;
                }
                bestLen = len;
                entry = m.getKey();
                label = m.getValue();
                newIdx = offsetMap.get(terms.get(i).offset + entry.length());
            }

            // matched slots has a trigger in sentence along with
            NluTerm t = terms.get(i);
            // Only keys longer than one character replace the term. The term takes the key as its
            // word and normWord and the value as its ner, and the covered terms are skipped by
            // resuming at newIdx. A failed trigger check keeps only term i.
            if (entry != null && entry.length() > 1) {
                if (useTrigger && !hasTriggerAt(terms, query, i, newIdx, lookup)) {
                    newIdx = i + 1;
                } else {
                    t.word = entry;
                    t.normWord = entry;
                    t.ner = label;
                }
            }
            merged.add(t);
            i = newIdx - 1;
        }
        return merged;
    }

    /**
     * 父分词
     */

    public List<NluTerm> segment(List<NluTerm> terms, ContactDictionary<String> dict, boolean useTrigger, int lookup) {
        /*  问句正规化 */
        normalize(terms);
        // rlen is the total length of the terms, with one character for each preceding space. cpos
        // tracks how much of it is consumed, and cidx points to the next unconsumed term.
        List<NluTerm> merged = new ArrayList<NluTerm>();
        int cidx = 0;
        int rlen = 0;
        for (NluTerm e : terms) {
            if (e.prvSpace) {
                rlen++;
            }
            rlen += e.word.length();
        }
        for (int cpos = 0; cpos < rlen && cidx < terms.size(); ) {
            MatchResult ps = matchAt(terms, cidx, 20);
            // matchAt gives null on an empty window, and a result without terms when no rule
            // passes its checks. In either case the current term is kept unchanged.
            if (ps == null || ps.terms == null || ps.terms.size() < 1) {
                NluTerm term = terms.get(cidx);
                merged.add(term);
                cidx++;
                if (term.prvSpace) {
                    cpos++;
                }
                cpos += term.word.length();
            } else {
                List<NluTerm> docTerms = buildTerms(ps, terms, cidx);
                int oLen = 0;
                // Emitted terms are added up to the first trailing-wildcard term. Their length,
                // spaces counted, decides how many input terms are consumed.
                for (NluTerm t : docTerms) {
                    // hack, we cannot handle trailing with such
                    if (t.trailingWild) {
                        break;
                    }
                    if (t.prvSpace) {
                        oLen++;
                    }
                    oLen += t.word.length();
                    merged.add(t);
                }
                int pos = 0;
                // Input terms are consumed until their length covers oLen. For example, emitted
                // terms of total length 5 over input terms of lengths 2 and 3 advance cidx by two.
                while (pos < oLen) {
                    NluTerm t = terms.get(cidx);
                    if (t.prvSpace) {
                        pos++;
                    }
                    pos += t.word.length();
                    cidx++;
                }
                cpos = cpos + pos;

            }
        }
        // Dictionary merging runs on the rule-segmented list, and the TimeNormalizer then receives
        // the result.
        List<NluTerm> result = matchDictionary(merged, dict, useTrigger, lookup);
        timeNormalizer.normalise(result);

        return result;
    }


    List<String> slotTypes;

    /**
     * 规则匹配
     */


    public MatchResult matchAt(List<NluTerm> terms, int start, int maxLen /*UB*/) {
        // maxLen is raised to at least 5; segment passes 20.
        if (maxLen < 5 ) maxLen = 5;
        MatchResult result = new MatchResult();
        StringBuffer qb = new StringBuffer();

        List<NluTerm> window = new ArrayList<NluTerm>();
        int vlen = 0;
        int offset = 0;

        // Offsets are reset relative to the window. The first term starts at 0 even if a space
        // preceded it, and each later space adds one. qs is built from normWord with the same
        // spaces.
        for (int i = start; i < terms.size() && i < start + maxLen ; i++) {
            NluTerm t = terms.get(i);
            t.offset = offset;
            if (t.prvSpace) {
                offset += ((i == start) ? 0 : 1);
                qb.append((i == start) ? "" : " ");
                t.offset = offset;
            }
            window.add(t);
            vlen++;
            offset += t.word.length();
            qb.append(t.normWord);
        }
        String qs = qb.toString();
        if (TextUtils.isEmpty(qs)) {
            return null;
        }
        result.query = qs;
        // With no candidate rule, the result is marked unmatched. Otherwise matched is true even
        // if every rule is rejected below, and in that case this method assigns no terms.
        List<PatternRule> rules = parser.parse(qs);
        if (rules.size() < 1) {
            result.matched = false;
            return result;
        }
        result.matched = true;

        // Rules are put in their natural order. Among rules with equal weight and priority, the
        // first one kept wins.
        Collections.sort(rules);

        float bestW = 0.0f;
        int bestPri = 0;
        for (PatternRule pr : rules) {
            // process ignored segments
            pr.segments = mergeIgnored(pr.segments);
            int maxM = 0;
            int maxM_prob = countMatches(pr, window, qs);
            // A count of 0 or -1 rejects the rule.
            if (maxM_prob > maxM) {
                maxM = maxM_prob;
                scoreMatch(pr, qs);

                if (((PatternInfo) pr.template).slotName.startsWith(slotPrefix)) {
                    continue;
                }
                // The count of non-ignored segments must equal the template's element count.
                if (maxM != pr.template.elements.length) {
                    Log.e("NNPredict", String.format("chunk size error query=[%s]", qs));
                    continue;
                }
                // A weight above the best by more than 1e-5 wins outright. A weight within 1e-5 of
                // the best wins only with a higher priority, and a lower weight is skipped.
                // Against a best of 0.8 with priority 3, a rule at 0.8 with priority 5 wins, one
                // at 0.7 loses, and one at 0.9 wins whatever its priority. Both bests start at 0.
                if (Math.abs(bestW - pr.weight) <= 1.0E-5) {   // equal
                    if (bestPri >= pr.template.priority) {
                        continue;
                    }
                } else if (bestW > pr.weight && Math.abs(bestW - pr.weight) > 1.0E-5) {
                    continue;
                }

                result.domain = ((PatternInfo)pr.template).slotName;
                result.defaultTag = ((PatternInfo)pr.template).defaultTag;
                result.intent = ((PatternInfo)pr.template).intent;
                result.extra = ((PatternInfo)pr.template).extra;
                result.patternId = pr.template.text;


                result.terms = new ArrayList<Segment>();
                // Trailing "[W:" elements are dropped from the emitted terms, so a match never
                // ends in a wildcard.
                while (maxM > 0 && maxM <= pr.template.elements.length
                        && pr.template.elements[maxM - 1].startsWith("[W:")) {
                    maxM--;
                }
                // Flag '1' at position i makes segment i optional, and every kept segment is added
                // in order.
                for (int i = 0; i < maxM; ++i) {

                    if (((PatternInfo)pr.template).slotFlags[i] == '1') {
                        applyElement(pr, i, true);
                        result.terms.add(pr.segments.get(i));
                    } else {
                        applyElement(pr, i, false);
                        result.terms.add(pr.segments.get(i));
                    }
                }
                bestW = pr.weight;
                bestPri = pr.template.priority;
            }
        }
        return result;
    }

}
