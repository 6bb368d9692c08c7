/*
 * Defines the tag strings an entity can carry, plus two fixed sets for checking a tag. One set
 * holds every defined tag; the smaller one holds the four tags for phone numbers, dates, days and
 * clock times. Both sets are filled once in the static initializer and afterwards only read
 * through isValidNer and isValidLocalNer.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.symevia.nnpredict.model.SerializableModel;

import java.util.HashSet;
import java.util.Set;

public class NERType extends SerializableModel {
    public static final String OTHER = "O";
    public static final String ADDR = "ADDR";
    public static final String ADMIN = "ADMIN";
    public static final String SCENE = "SCENE";
    public static final String STATION = "STATION";
    public static final String SCHOOL = "SCHOOL";
    public static final String CATER = "CATER";
    public static final String HOTEL = "HOTEL";
    public static final String FILM = "FILM";
    public static final String TV = "TV";
    public static final String TV_SHOW = "TV_SHOW";
    public static final String PERSON_NAME = "PERSON_NAME";
    public static final String TAOBAO_PROD_ID = "TAOBAO_PROD_ID";
    public static final String FLIGHT_NUM = "FLIGHT_NUM";
    public static final String TRAIN_NUM = "TRAIN_NUM";
    public static final String URL = "URL";
    public static final String DATE = "DATE";
    public static final String DAY = "DAY";
    public static final String CLOCK = "CLOCK";
    public static final String PHONE_NUM = "PHONE_NUM";
    public static final String STOCK_NAME = "STOCK_NAME";
    public static final String EXPRESS_CODE = "EXPRESS_CODE";
    public static final String APP_NAME = "APP_NAME";

    /**
     * Holds all 23 constants; only the static block writes to it.
     */
    private static Set<String> supportedNerTypes = new HashSet<>();
    /**
     * Subset of supportedNerTypes: each of its four tags is also added there.
     */
    private static Set<String> localSupportedNerTypes = new HashSet<>();

    static {
        // A new tag must be added to supportedNerTypes to pass isValidNer; adding it here alone
        // affects only isValidLocalNer.
        localSupportedNerTypes.add(PHONE_NUM);
        localSupportedNerTypes.add(DATE);
        localSupportedNerTypes.add(DAY);
        localSupportedNerTypes.add(CLOCK);

        supportedNerTypes.add(OTHER);
        supportedNerTypes.add(ADDR);
        supportedNerTypes.add(STATION);
        supportedNerTypes.add(ADMIN);
        supportedNerTypes.add(SCHOOL);
        supportedNerTypes.add(SCENE);
        supportedNerTypes.add(CATER);
        supportedNerTypes.add(HOTEL);
        supportedNerTypes.add(FILM);
        supportedNerTypes.add(TV);
        supportedNerTypes.add(TV_SHOW);
        supportedNerTypes.add(PERSON_NAME);
        supportedNerTypes.add(TAOBAO_PROD_ID);
        supportedNerTypes.add(FLIGHT_NUM);
        supportedNerTypes.add(TRAIN_NUM);
        supportedNerTypes.add(URL);
        supportedNerTypes.add(DATE);
        supportedNerTypes.add(DAY);
        supportedNerTypes.add(CLOCK);
        supportedNerTypes.add(PHONE_NUM);
        supportedNerTypes.add(STOCK_NAME);
        supportedNerTypes.add(EXPRESS_CODE);
        supportedNerTypes.add(APP_NAME);
    }

    /**
     * Exact, case-sensitive lookup: "addr" returns false while ADDR returns true, and null returns
     * false because the set holds no null.
     */
    public static boolean isValidNer(String ner) {
        return supportedNerTypes.contains(ner);
    }

    /**
     * True only for PHONE_NUM, DATE, DAY and CLOCK; every tag that passes here also passes
     * isValidNer.
     */
    public static boolean isValidLocalNer(String ner) {
        return localSupportedNerTypes.contains(ner);
    }
}
