package com.symevia.nnpredict.time;

/**
 * OFFSET moves a date by an amount, SPECIFIC sets fields; OTHER1 is neither and is never pushed.
 */
public enum TimeKind {
    OFFSET,
    SPECIFIC,
    /**
     * This is the kind of a new TimeExpression.
     */
    OTHER1
}
