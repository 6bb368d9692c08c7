/*
 * Builds a trie of rule slots from pattern definitions and matches text against it by depth-first
 * backtracking. addRule turns each rule element into a fixed-text slot or a pattern slot obtained
 * from getPattern, and shares trie nodes with earlier rules that have the same prefix. parse
 * starts matchNode at the root, and each non-root node is handed to five matchers. Each matcher
 * pushes a segment and advances sentence.pos, recurses, then undoes both. A labelled node reached
 * with the finished flag set and the whole text consumed yields a PatternRule. registerFunc,
 * definePattern and addStopWord fill the tables and the stop term that this class holds.
 */
package com.symevia.nnpredict.rule;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.symevia.nnpredict.core.nlp.rule.trie.TrieNode;
import com.symevia.nnpredict.pattern.match.Recognizer;
import com.symevia.nnpredict.pattern.match.impl.EntityRecognizer;
import com.symevia.nnpredict.pattern.model.PatternDef;
import com.symevia.nnpredict.pattern.model.PatternRule;
import com.symevia.nnpredict.pattern.model.Segment;
import com.symevia.nnpredict.pattern.model.SegmentType;
import com.symevia.nnpredict.pattern.model.Sentence;
import com.symevia.nnpredict.pattern.model.Slot;
import com.symevia.nnpredict.pattern.model.Term;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PatternMatcher {
    /**
     * Collects stop words as features tagged with the T_IGN type string through addStopWord.
     */
    private Term stopPattern;
    /**
     * The root's data is the string "Root", not a Slot, so matchNode checks isRoot before casting
     * node data.
     */
    private TrieNode root;
    /**
     * Maps pattern text to its Term, filled by definePattern and lazily by getPattern, so each key
     * maps to one shared Term instance.
     */
    private HashMap<String, Term> patternDefs;
    /**
     * Maps a registered name to its recognizer; matchFunc tries every entry against each function
     * slot.
     */
    private HashMap<String, Recognizer> funcMatchers;
    /**
     * Maps a rule label to its definition, which becomes the template of each produced
     * PatternRule; a later rule with the same label replaces the earlier one.
     */
    private HashMap<String, PatternDef> ruleMap;

    PatternMatcher() {
        root = new TrieNode("Root");
        patternDefs = new HashMap<>();
        funcMatchers = new HashMap<>();
        stopPattern = new Term("stop", SegmentType.T_IGN);
        ruleMap = new HashMap<>();
    }

    /**
     * Returns the text between the first ':' and the first ']', so "[postag:ns]" gives "ns"; a
     * string without ']' makes substring throw.
     */
    private String extractName(String str) {
        return str.substring(str.indexOf(":") + 1, str.indexOf("]"));
    }

    /**
     * Walks from the root and reuses any child whose term text equals the slot's, so rules with a
     * common prefix share nodes. A node reached with a labelled slot takes that label, so the
     * later of two rules ending on the same node wins.
     */
    public void addRule(PatternDef rule) {

        TrieNode parent = root;
        List<Slot> slots = new ArrayList<>();
        for (String element : rule.elements) {
            // A bracketed element with a colon after the first character names a pattern and must
            // contain exactly one colon, so "[a:b:c]" throws. Anything else is kept as fixed text.
            if (element.startsWith("[") && element.endsWith("]") && (element.indexOf(":") > 0)) {
                if (element.split(":").length != 2) {
                    System.out.println("lexPattern format error " + element + " "
                            + rule.elements);
                    Log.e("NNPredict", String.format("lexPattern format error %s", element));
                    throw new IllegalArgumentException("bad pattern");
                }
                slots.add(new Slot(getPattern(element), ""));
            } else {
                slots.add(new Slot(element, SegmentType.T_FIX));
            }
        }
        // Only the final slot carries the rule label, which marks where the rule is accepted; an
        // empty element list makes this get(-1) throw.
        slots.get(slots.size() - 1).label = rule.label;
        ruleMap.put(rule.label, rule);
        for (Slot slot : slots) {
            // Children are compared by term text, not identity, so equal text from separate Term
            // objects still merges into one node.
            TrieNode node = findChild(slot, parent);
            if (node == null) {
                node = new TrieNode(slot);
                parent.addChild(node);
            } else if (slot.label.length() > 0) {
                ((Slot) node.getData()).label = slot.label;
            }
            parent = node;
        }
    }

    /**
     * Tries every registered recognizer at sentence.pos and turns each positive match length into
     * a T_FUNC segment whose value is that recognizer's key. Each recognizer receives this slot's
     * own name along with the sentence. Nothing runs once finished is set, so an accepting
     * recursion never consumes more text.
     */
    public void matchFunc(Sentence sentence, TrieNode node) {
        Slot slot = (Slot) node.getData();
        if (slot.term.type == SegmentType.T_FUNC && !sentence.finished) {
            // text format is [func:func_name]
            String funcName = slot.term.text.split(":")[1];
            // Drops the trailing ']' so that "[F:num]" yields "num".
            funcName = funcName.substring(0, funcName.length() - 1);
            Iterator<Map.Entry<String, Recognizer>> itor = funcMatchers.entrySet().iterator();
            while (itor.hasNext()) {
                Map.Entry<String, Recognizer> funcMatcher = itor.next();
                int matchedLength = funcMatcher.getValue().match(sentence, funcName);
                if (matchedLength > 0) {
                    Segment segment = new Segment();
                    segment.text = sentence.text.substring(sentence.pos, sentence.pos + matchedLength);
                    segment.type = SegmentType.T_FUNC;
                    segment.value = funcMatcher.getKey();
                    // When this node ends a rule, the method recurses on the same node with
                    // finished set, so matchNode only tests acceptance there. pos, the queue and
                    // finished are restored afterwards so the sibling alternatives see the
                    // original state.
                    if (node.isLeaf() || slot.label.length() > 0) {
                        sentence.pos += matchedLength;
                        sentence.queue.add(segment);
                        sentence.finished = true;
                        matchNode(sentence, node);
                        sentence.finished = false;
                        sentence.pos -= matchedLength;
                        sentence.queue.removeLast();
                    }
                    // The method also continues into every child, so a longer rule sharing this
                    // prefix can still match. The same segment is pushed and popped around each
                    // child.
                    Enumeration<TrieNode> e = node.children();
                    while (e.hasMoreElements()) {
                        TrieNode next = e.nextElement();
                        sentence.pos += matchedLength;
                        sentence.queue.add(segment);
                        matchNode(sentence, next);
                        sentence.pos -= matchedLength;
                        sentence.queue.removeLast();
                    }
                }
            }
        }
    }

    /**
     * Matches the segment that segmentAt returns for pos when its attribute equals the slot's
     * name, so "[postag:ns]" matches a token with attribute "ns". The token's whole text length is
     * consumed.
     */
    public void matchPosTag(Sentence sentence, TrieNode node) {
        Slot slot = (Slot) node.getData();
        if (slot.term.type == SegmentType.T_POSTAG && !sentence.finished) {
            Segment token = sentence.segmentAt(sentence.pos);
            if (token != null && token.attribute.equals(extractName(slot.getValue()))) {
                Segment seg = new Segment();
                seg.text = token.text;
                seg.type = slot.term.type;
                seg.value = slot.getValue();
                if (node.isLeaf() || slot.label.length() > 0) {
                    sentence.pos += token.text.length();
                    sentence.queue.add(seg);
                    sentence.finished = true;
                    matchNode(sentence, node);
                    sentence.finished = false;
                    sentence.pos -= token.text.length();
                    sentence.queue.removeLast();
                }
                Enumeration<TrieNode> e = node.children();
                while (e.hasMoreElements()) {
                    TrieNode next = e.nextElement();
                    sentence.pos += token.text.length();
                    sentence.queue.add(seg);
                    matchNode(sentence, next);
                    sentence.pos -= token.text.length();
                    sentence.queue.removeLast();
                }
            }
        }
    }

    /**
     * Matches the group at pos whose first segment key is the begin prefix plus the slot's name,
     * such as "B-loc" for "[ner:loc]". The texts of all segments in the group are joined, and that
     * combined length is consumed.
     */
    public void matchNer(Sentence sentence, TrieNode node) {
        Slot slot = (Slot) node.getData();
        if (slot.term.type == SegmentType.T_NER && !sentence.finished) {
            List<Segment> tokens = sentence.groupAt(sentence.pos);
            if (tokens != null) {
                if (tokens.size() > 0 && tokens.get(0).key.equals(RuleLoader.beginPrefix + extractName(slot.getValue()))) {
                    StringBuffer builder = new StringBuffer();
                    for (Segment token : tokens) {
                        builder.append(token.text);
                    }
                    String nerText = builder.toString();

                    Segment seg = new Segment();
                    seg.text = nerText;
                    seg.type = slot.term.type;
                    seg.value = slot.getValue();
                    if (node.isLeaf() || slot.label.length() > 0) {
                        sentence.pos += nerText.length();
                        sentence.queue.add(seg);
                        sentence.finished = true;
                        matchNode(sentence, node);
                        sentence.finished = false;
                        sentence.pos -= nerText.length();
                        sentence.queue.removeLast();
                    }
                    Enumeration<TrieNode> e = node.children();
                    while (e.hasMoreElements()) {
                        TrieNode next = e.nextElement();
                        sentence.pos += nerText.length();
                        sentence.queue.add(seg);
                        matchNode(sentence, next);
                        sentence.pos -= nerText.length();
                        sentence.queue.removeLast();
                    }
                }
            }
        }
    }

    /**
     * Reads a length range from text like "[W:1-3]": start is the text after the three-character
     * prefix up to '-', giving 1, and end is the text between '-' and ']', giving 3. Non-numeric
     * bounds make Integer.valueOf throw. Each length in the range is a separate alternative, tried
     * shortest first.
     */
    public void matchWildcard(Sentence sentence, TrieNode node) {
        Slot slot = (Slot) node.getData();
        if (slot.term.type == SegmentType.T_WILDC && !sentence.finished) {
            int start = Integer.valueOf(slot.term.text.substring(3, slot.term.text.indexOf("-")));
            int end = Integer.valueOf(slot.term.text.substring(slot.term.text.indexOf("-") + 1, slot.term.text.indexOf("]")));
            for (int len = start; len <= end; ++len) {
                // Lengths that would run past the end of the text are skipped, while the loop
                // still tries the remaining ones.
                if (sentence.pos <= sentence.text.length() && sentence.pos + len <= sentence.text.length()) {
                    Segment token = new Segment();
                    // This is only reachable with len 0, because at the end of the text any
                    // positive len fails the bounds test; the token is then empty.
                    if (sentence.pos == sentence.text.length()) {
                        token.text = "";
                    } else {
                        token.text = sentence.text.substring(sentence.pos, sentence.pos + len);
                    }
                    token.type = slot.term.type;
                    token.value = slot.getValue();
                    if (node.isLeaf() || slot.label.length() > 0) {
                        sentence.pos += len;
                        sentence.queue.add(token);
                        sentence.finished = true;
                        matchNode(sentence, node);
                        sentence.finished = false;
                        sentence.queue.removeLast();
                        sentence.pos -= len;
                    }
                    Enumeration<TrieNode> e = node.children();
                    while (e.hasMoreElements()) {
                        TrieNode next = e.nextElement();
                        sentence.pos += len;
                        sentence.queue.add(token);
                        matchNode(sentence, next);
                        sentence.queue.removeLast();
                        sentence.pos -= len;
                    }
                }
            }
        }
    }

    /**
     * Runs for every non-root node whatever its term type and asks the term for pairs found in the
     * rest of the text. The first string of each pair is the matched text and its length is
     * consumed. The term's own tag, when set, overrides the pair's second string.
     */
    public void matchRegex(Sentence sentence, TrieNode node) {
        Slot slot = (Slot) node.getData();
        String rest = sentence.text.substring(sentence.pos);
        if (!sentence.finished) {
            for (Pair<String, String> p : slot.term.getFeaturePairs(rest)) {
                Segment s = new Segment();
                s.text = p.first;
                if (slot.term.getTag() != null) {
                    s.tag = slot.term.getTag();
                } else {
                    s.tag = p.second;
                }
                s.value = slot.getValue();
                s.type = slot.term.type;
                if (node.isLeaf() || slot.label.length() > 0) {
                    sentence.queue.add(s);
                    sentence.pos += p.first.length();
                    sentence.finished = true;
                    matchNode(sentence, node);
                    sentence.finished = false;
                    sentence.queue.removeLast();
                    sentence.pos -= p.first.length();
                }
                Enumeration<TrieNode> e = node.children();
                while (e.hasMoreElements()) {
                    TrieNode next = e.nextElement();
                    sentence.queue.add(s);
                    sentence.pos += p.first.length();
                    matchNode(sentence, next);
                    sentence.queue.removeLast();
                    sentence.pos -= p.first.length();
                }
            }
        }
    }

    /**
     * Null or empty text returns null. Otherwise a fresh Sentence gathers every accepted path, so
     * one text can produce several PatternRules.
     */
    public List<PatternRule> parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Sentence sentence = new Sentence();
        sentence.text = text;
        matchNode(sentence, root);
        return sentence.patterns;
    }

    /**
     * Acceptance needs a labelled non-root node, the finished flag and pos at or past the end of
     * the text; the queue's segments are then copied in order into a new rule. A labelled node
     * revisited with finished set but text left over falls to the else branch, where every matcher
     * returns at once, so that path is dropped. The root only fans out to its children.
     */
    public void matchNode(Sentence sentence, TrieNode node) {
        if (!node.isRoot() && ((Slot) node.getData()).label.length() > 0 && sentence.finished && sentence.pos >= sentence.text.length()) {
            Slot slot = (Slot) node.getData();

            List<String> pattern = new ArrayList<>();
            PatternRule rule = new PatternRule();
            rule.patId = slot.label;
            rule.template = ruleMap.get(slot.label);
            for (Segment seg : sentence.queue) {
                pattern.add("[" + seg.text + ":" + seg.type + "]");
                rule.segments.add(seg);
            }
            sentence.patterns.add(rule);
        } else {
            if (node.isRoot()) {
                Enumeration<TrieNode> e = node.children();
                while (e.hasMoreElements()) {
                    matchNode(sentence, e.nextElement());
                }
            } else {
                matchFunc(sentence, node);
                matchPosTag(sentence, node);
                matchNer(sentence, node);
                matchWildcard(sentence, node);
                matchRegex(sentence, node);
            }
        }
    }

    /**
     * Scans the children linearly by term text. A null result tells addRule to create a new node.
     */
    private TrieNode findChild(Slot slot, TrieNode node) {
        Enumeration<TrieNode> e = node.children();
        while (e.hasMoreElements()) {
            TrieNode child = e.nextElement();
            if (((Slot) child.getData()).term.text.equals(slot.term.text)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Only "[F:num]" is stored, with an EntityRecognizer; any other name leaves funcMatchers
     * unchanged.
     */
    public void registerFunc(String name) {
        if (name.equals("[F:num]")) {
            funcMatchers.put(name, new EntityRecognizer());
        }
    }

    public void addStopWord(String word) {
        stopPattern.addFeature(word, SegmentType.T_IGN.toString());
    }

    public void definePattern(String key, Term term) {
        patternDefs.put(key, term);
    }

    /**
     * A key already defined, for example one loaded from a rule file, is returned first. An
     * undefined key is created and cached by its prefix: "[W:" wildcard, "[F:" function,
     * "[postag:" POS tag or "[ner:" entity. The length check rejects bare "[W:]" and "[F:]". Any
     * other key throws IllegalArgumentException, which RuleLoader.addRules rethrows.
     */
    public Term getPattern(String key) {
        if (patternDefs.containsKey(key)) {
            return patternDefs.get(key);
        }
        if (key.length() > 4 && key.startsWith("[W:") && key.endsWith("]")) {
            Term wildcard = new Term(key, SegmentType.T_WILDC);
            patternDefs.put(key, wildcard);
            return wildcard;
        }
        if (key.length() > 4 && key.startsWith("[F:") && key.endsWith("]")) {
            Term funcTerm = new Term(key, SegmentType.T_FUNC);
            patternDefs.put(key, funcTerm);
            return funcTerm;
        }
        if (key.startsWith("[postag:") && key.endsWith("]")) {
            Term posTagTerm = new Term(key, SegmentType.T_POSTAG);
            patternDefs.put(key, posTagTerm);
            return posTagTerm;
        }
        if (key.startsWith("[ner:") && key.endsWith("]")) {
            Term nerTerm = new Term(key, SegmentType.T_NER);
            patternDefs.put(key, nerTerm);
            return nerTerm;
        }
        throw new IllegalArgumentException("dict name not exist:" + key);
    }

}
