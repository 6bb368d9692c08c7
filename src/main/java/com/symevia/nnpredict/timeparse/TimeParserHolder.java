/*
 * Keeps one shared parser and normaliser behind a lazily created singleton; parse runs the
 * normaliser on the terms and then hands them to the parser. init must run before parse, because
 * the parser made by the constructor has no dictionary loaded.
 */
package com.symevia.nnpredict.timeparse;

import android.content.Context;
import android.content.res.AssetManager;

import com.symevia.nnpredict.TrioWrap.Model.NluTerm;
import com.symevia.nnpredict.time.TimeNormalizer;

import java.util.List;

public class TimeParserHolder {
    private static class Singleton {
        public static TimeParserHolder INSTANCE = new TimeParserHolder();
    }

    public static TimeParserHolder getInstance() {
        return Singleton.INSTANCE;
    }

    private TimeParserHolder() {
        parser = new TimeParser();
        preprocessor = TimeNormalizer.getInstance();
    }

    private TimeParser parser;
    private TimeNormalizer preprocessor;

    /**
     * Replaces both the parser and the normaliser, discarding the ones made by the constructor;
     * load errors surface from here.
     */
    public void init(boolean bOnAsset, Context context, AssetManager assetManager, String path, TimeNormalizer normalizer, String timeParseDict) {
        parser = new TimeParser();
        preprocessor = normalizer;
        parser.load(bOnAsset, context, assetManager, path, timeParseDict);
    }

    public TimeParseResult parse(List<NluTerm> terms) {
        preprocessor.normalise(terms);
        return parser.parse(terms);
    }
}
