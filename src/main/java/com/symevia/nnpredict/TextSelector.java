/*
 * Reads the text the user selects in a WebView and sends it on for entity recognition. attach
 * registers a JavaScript bridge and a touch listener. A press held for a second runs a script that
 * reads the page selection and calls the bridge, which rewrites spaces and asks Trio to show a
 * dialog card with a RADIATION progress bar at the press point.
 */
package com.symevia.nnpredict;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.symevia.nnpredict.TrioWrap.Trio;

public class TextSelector {

    private WebView webView;
    private int touchX;
    private int touchY;
    private String selectedText = "";

    public void attach(WebView webView){
        this.webView = webView;
        // JavaScript must be on for the injected script and the bridge to run; the bridge is
        // exposed to page scripts under JSInterface, the name the script calls.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.addJavascriptInterface(new JsBridge(this.webView), "JSInterface");
        this.webView.setOnTouchListener(touchListener);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The press point is kept in window coordinates and passed on later to place
                    // the progress bar.
                    touchX = toWindowPoint(event).x;
                    touchY = toWindowPoint(event).y;
                    // A press held for 1000 ms reads the selection; lifting or a cancelled
                    // gesture earlier cancels it.
                    webView.postDelayed(longPressRunnable, 1000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    webView.removeCallbacks(longPressRunnable);
                    break;
            }

            // Returning false leaves the touch to the WebView, so it still handles the press and
            // can make its own text selection.
            return false;
        }
    };

    private Point toWindowPoint(MotionEvent event){
        int[] location = new int[2];
        webView.getLocationInWindow(location);
        // Example: a WebView at window position (0, 200) touched at (50, 30) gives (50, 230).
        int x = (int) (event.getX()+ location[0]);
        int y = (int) (event.getY()+ location[1]);
        return new Point(x,y);
    }
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            onLongPress();
        }
    };

    private void onLongPress() {
         injectSelectionScript();
    }

    private void injectSelectionScript(){
        // The script passes the text of the node where the first range ends, along with that
        // range's start offset.
        final String js = "(function getSelectedText() {" +
                "var selection = window.getSelection();" +
                "var ranges = [];" +
                "for(var i = 0; i < selection.rangeCount; i++) {" +
                "ranges[i] = selection.getRangeAt(i);" +
                "}" +
                "JSInterface.selectCallBack(ranges[0].endContainer.data, ranges[0].startOffset);" +
                "})()";
        // evaluateJavascript exists from KitKat on; older versions run the script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:" + js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    private class JsBridge {

        WebView webView;
        JsBridge(WebView webView){
            this.webView = webView;
        }
        @JavascriptInterface
        public void selectCallBack(String text, int startOffset){
            selectedText = text;
            StringBuilder builder = new StringBuilder();
            // Each space becomes 。, so "New York" is sent as "New。York".
            for(int i=0;i<text.length();i++){
                char c = text.charAt(i);
                if(c==' '){
                    builder.append("。");
                }else{
                    builder.append(""+c);
                }
            }
            // The WebView's context must be an Activity, or this cast throws ClassCastException.
            Trio.with((Activity) TextSelector.this.webView.getContext()).showCard(Trio.CardStyle.DIALOG)
                    .withProgress(Trio.ProgressBarMode.RADIATION, new Point(touchX, touchY))
                    .requestNERInfo(builder.toString(), null);
        }

    }
}
