package com.symevia.nnpredict.engine.nlu.pattern.result;

import com.symevia.nnpredict.pattern.model.Segment;

import java.util.List;

/**
 * The best pattern found at one position, with the segments it emits.
 */
public class MatchResult {
    public String query;
    /**
     * False when no pattern matched at the position.
     */
    public boolean matched;
    public String domain;
    public String defaultTag;
    public String intent;
    public String extra;
    public String patternId;
    public List<Segment> terms;
}
