/*
 * Static helpers that read colors and per-type drawables from a Context's resources. An icon
 * lookup maps an item type to a drawable resource name in the checked or unchecked map, resolves
 * that name to an id in the app's own package, and loads it. A type that is absent from its map
 * yields null.
 */
package com.symevia.uimodule;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Utils {

    private static Map<String, String> uncheckedTypeToIconMap = new HashMap<>();
    private static Map<String, String> checkedTypeToIconMap = new HashMap<>();
    private static Set<String> supportedNerTypes = new HashSet<>();

    public static int getColor(Context mContext, int color) {
        return mContext.getResources().getColor(color);
    }

    public static Drawable getCheckedIcon(Context mContext, String itemType) {
        if (checkedTypeToIconMap.containsKey(itemType)) {
            String resourceName = checkedTypeToIconMap.get(itemType);
            // getIdentifier returns 0 when this package has no drawable of that name, and
            // getDrawable then throws Resources.NotFoundException instead of returning null.
            int resId = mContext.getResources().getIdentifier(resourceName, "drawable", mContext.getPackageName());
            return mContext.getResources().getDrawable(resId);
        } else {
            return null;
        }
    }

    public static Drawable getUnCheckedIcon(Context mContext, String itemType) {
        if (uncheckedTypeToIconMap.containsKey(itemType)) {
            String resourceName = uncheckedTypeToIconMap.get(itemType);
            int resId = mContext.getResources().getIdentifier(resourceName, "drawable", mContext.getPackageName());
            return mContext.getResources().getDrawable(resId);
        } else {
            return null;
        }
    }

    public static boolean isSupportedType(String category) {
        return supportedNerTypes.contains(category);
    }
}
