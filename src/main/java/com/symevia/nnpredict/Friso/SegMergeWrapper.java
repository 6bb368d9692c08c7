/*
 * Exposes a native word-merging library: Init runs once at startup before SegMerge rewrites word
 * lists.
 */
package com.symevia.nnpredict.Friso;

import android.content.res.AssetManager;

import java.util.List;

public class SegMergeWrapper {

    static {
        System.loadLibrary("SegMerge");
    }

    public native boolean Init(AssetManager assetManager, boolean replace, String dataDir, String confPath);

    public native List<String> SegMerge(List<String> parts);
}
