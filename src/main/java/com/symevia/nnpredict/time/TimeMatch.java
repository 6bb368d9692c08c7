package com.symevia.nnpredict.time;

/**
 * A dictionary term found at the start of a text, with its expression.
 */
public class TimeMatch {
    /**
     * The matched term is a prefix of the text.
     */
    public String term;
    public TimeExpression expression;
}
