/*
 * Shows recognition results as cards by loading com.symevia.uimodule.TrioUi at run time; when that
 * class is absent, showCards returns without doing anything. The card style selects either the
 * dialog method, which is given merged word and custom-info lists, or the activity method, which
 * is given the whole result.
 */
package com.symevia.nnpredict.TrioWrap;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.symevia.nnpredict.TrioWrap.Model.NerResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class CardLauncher {
    private static Gson gson = new Gson();

    public static void showCards(Activity activity, NerResult nerResult, Trio.CardStyle style) {
        //反射调用模块方法弹出小贴士
        if (!isUiModuleAvailable()) return;
        // Words and custom info from every result item are merged into two flat lists; an item's
        // null list is skipped.
        List customInfoItems = new ArrayList<>();
        List words = new ArrayList<>();
        Method method;
        for (NerResult.NerResultItem nerResultItem : nerResult.resultItems) {
            if (nerResultItem.customInfoItems != null)
                customInfoItems.addAll(nerResultItem.customInfoItems);
            if (nerResultItem.words != null)
                words.addAll(nerResultItem.words);
        }
        try {
            Class clazz = Class.forName("com.symevia.uimodule.TrioUi");
            Constructor cons = clazz.getConstructor(Context.class);
            // A new TrioUi is built on each call, with the activity as its Context.
            Object object = cons.newInstance(activity);
            if (style == Trio.CardStyle.DIALOG) {
                // Words go first and custom info second, matching the parameter order looked up
                // here.
                method = clazz.getDeclaredMethod("showCards", List.class, List.class);
                if (method != null)
                    method.invoke(object, words, customInfoItems);
            } else if (style == Trio.CardStyle.ACTIVITY) {
                method = clazz.getDeclaredMethod("startCardActivity", NerResult.class);
                // The activity is started only when the result has at least one item.
                if (method != null && nerResult.resultItems != null && !nerResult.resultItems.isEmpty())
                    method.invoke(object, nerResult);
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ClassNotFoundException here means the UI module is not on the classpath.
     */
    private static boolean isUiModuleAvailable() {
        try {
            Class.forName("com.symevia.uimodule.TrioUi");
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
