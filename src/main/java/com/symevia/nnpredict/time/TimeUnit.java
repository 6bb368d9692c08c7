package com.symevia.nnpredict.time;

/**
 * Ordered from the coarsest field to the finest; TimeNormalizer relies on this order.
 */
public enum TimeUnit {
    YEAR,
    MONTH,
    DAY,
    HOUR,
    MIN,
    /**
     * Order matters: WEEK comes after MIN, not between MONTH and DAY.
     */
    WEEK,
    OTHER2
}
