/*
 * Draws a progress indicator in its own window over an Activity while a request runs, in one of
 * four styles: a top line growing left to right, a top line growing from the middle outward, a
 * circular arc, or expanding rings. Builder fixes style, colour and window size, and setActivity
 * must come next because it supplies the WindowManager the view needs. onStart adds the view to
 * the window, and attaching it animates progress from 0 to FIRST_LEVEL. onEnd carries progress on
 * to 100, fades alpha to 0 and then removes the view. ObjectAnimator drives setProgress and
 * setAlpha, which redraw the view.
 */
package com.symevia.nnpredict;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.symevia.nnpredict.TrioWrap.Trio;

import java.util.ArrayList;
import java.util.List;

public class GeneralProgressBar implements com.symevia.nnpredict.Http.HttpLifecycleListener {

    private static final String TAG = "GeneralProgressBar";
    private ProgressView progressView;
    private Activity mActivity;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    /**
     * Window height in pixels, and also the width for CIRCLE and RADIATION; build overwrites this
     * default with the Builder's value.
     */
    private int mHeight = 7;
    private int mStrokeWidth = 10;
    private int mColor = Color.RED;
    private Trio.ProgressBarMode mStyle;
    public int mCenterX = -1;
    public int mCenterY = -1;
    /**
     * Created with the calling thread's Looper, so the posted window changes run on the thread
     * that built the bar.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept as a float so the fractions in onDraw are not cut to zero by integer division.
     */
    private float mProgress;
    private static final int MAX_PROGRESS = 100;
    private int mAlpha = 255;
    private Animator mAnimator;
    /**
     * Progress reached while the request is still running; onEnd then carries it on to
     * MAX_PROGRESS.
     */
    public static final int FIRST_LEVEL = 40;
    public static final int FIRST_DURATION = 500;
    public static final int SECONT_DURATION = 800;

    /**
     * Gravity TOP|LEFT makes x and y offsets from the window's top-left corner, which setClickPos
     * relies on.
     */
    private GeneralProgressBar(){
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION);
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
    }

    public void setActivity(Activity activity){
        mActivity = activity;
        // The WindowManager is set before the view is built, because the view's constructor reads
        // the screen width through it.
        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        progressView = new ProgressView(mActivity);
        // Resets the alpha that a previous fade-out left at 0, so a reused bar is visible again.
        mAlpha = 255;
        if(progressView != null){
            progressView.invalidate();
        }
    }

    public void onProgress(int progress, int total) {
    }

    @Override
    public void onStart() {
        // Relies on setActivity having run, since mActivity and mWindowManager come only from
        // there.
        if(progressView == null){
            progressView = new ProgressView(mActivity);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The attached flag keeps a second onStart from adding the same view twice.
                if(!progressView.isAttached()){
                    mWindowManager.addView(progressView, mLayoutParams);
                    Log.i(TAG, "run: onstart");
                }
            }
        });

    }

    @Override
    public void onEnd() {
        mHandler.post(mSecondLevelRunnable);

    }

    /**
     * Only CIRCLE and RADIATION windows are moved, so the square window is centred on the click; a
     * click at (540, 900) with height 250 gives x 415 and y 775. The position is read when onStart
     * adds the view, so call this before onStart.
     */
    public void setClickPos(int x, int y){
        mCenterX = x;
        mCenterY = y;
        if(mStyle == Trio.ProgressBarMode.CIRCLE || mStyle == Trio.ProgressBarMode.RADIATION){
            mLayoutParams.x =  mCenterX - mHeight/2;
            mLayoutParams.y =  mCenterY - mHeight/2;
        }

    }

    private void applySize(){
        mLayoutParams.height = mHeight;
        if(mStyle == Trio.ProgressBarMode.CIRCLE || mStyle == Trio.ProgressBarMode.RADIATION){
            mLayoutParams.width = mHeight;
        }else{
            mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Cancels a running first-level animation so it stops writing progress, then starts the remove
     * sequence.
     */
    private Runnable mSecondLevelRunnable = new Runnable() {
        @Override
        public void run() {
            if(mAnimator != null){
                if(mAnimator.isRunning()){
                    mAnimator.cancel();
                }
            }
            mAnimator = buildRemoveAnimator();
            mAnimator.start();
        }
    };

    /**
     * Draws the current style from the bar's mProgress and mAlpha; for RADIATION it keeps its own
     * ring lists and redraws every frame.
     */
    private class ProgressView extends View {

        private Paint strokePaint;
        private int screenWidth;
        private RectF arcBounds;
        private boolean attached;
        /**
         * Parallel lists: entry i holds the alpha of ring i and how far it has grown beyond the
         * base radius of 100.
         */
        private List<Integer> alphas = new ArrayList<>();
        private List<Integer> radii = new ArrayList<>();
        private Paint radiationPaint;

        public ProgressView(Context context) {
            super(context);

            strokePaint = new Paint();
            strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG); // 设置抗锯齿
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(mColor);
            strokePaint.setStrokeWidth(mStrokeWidth);
            screenWidth = getScreenWidth();
            // mStyle is read here, so the view must be built after build has set the style; only
            // RADIATION seeds the first ring.
            if(mStyle == Trio.ProgressBarMode.RADIATION){
                radiationPaint = new Paint();
                radiationPaint.setAntiAlias(true);
                alphas.add(50);
                radii.add(0);
            }
        }

        private int getScreenWidth() {
            DisplayMetrics outMetrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
            return outMetrics.widthPixels;
        }

        private boolean isAttached(){
            return attached;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if(mStyle == Trio.ProgressBarMode.TOP_LEFT_TO_RIGHT){
                // Example: progress 40 on a 1080-pixel screen ends the line at 432.
                int right = (int) ((mProgress / MAX_PROGRESS) * screenWidth);
                strokePaint.setAlpha(mAlpha);
                canvas.drawLine(0, mHeight /2, right, mHeight /2, strokePaint);
            }else if(mStyle == Trio.ProgressBarMode.TOP_MIDDLE_TO_SIDES){
                // The line spreads evenly from the centre; at progress 40 on 1080 pixels it runs
                // from 324 to 756.
                int right = (int) ((screenWidth /2) + (((mProgress / MAX_PROGRESS) * screenWidth)/2));
                int left = (int) ((screenWidth /2) - (((mProgress / MAX_PROGRESS) * screenWidth)/2));
                strokePaint.setAlpha(mAlpha);
                canvas.drawLine(left, mHeight /2, right, mHeight /2, strokePaint);
            }else if(mStyle == Trio.ProgressBarMode.CIRCLE){
                // The arc starts at 180 degrees, the left side, and sweeps clockwise; progress 40
                // sweeps 144 degrees.
                strokePaint.setStyle(Paint.Style.STROKE);
                int start = 180;
                int sweep = (int) ((mProgress / MAX_PROGRESS) * 360);
                int halfStroke=mStrokeWidth/2;
                // Bounds are inset by half the stroke so the stroke stays inside the view, and are
                // computed once on the first draw, when the view has its size.
                if(arcBounds == null){
                    arcBounds = new RectF(halfStroke,halfStroke,getWidth()-halfStroke,getHeight()-halfStroke);
                }

                canvas.drawArc(arcBounds, start, sweep, false, strokePaint);
            }else if(mStyle == Trio.ProgressBarMode.RADIATION){
                // This colour has zero alpha bits; the setAlpha call below supplies each ring's
                // alpha.
                radiationPaint.setColor(0xff0000);
                for(int i=0;i<alphas.size();i++){
                    Integer alpha = alphas.get(i);
                    radiationPaint.setAlpha(alpha);
                    Integer radius = radii.get(i);
                    int start = 100;
                    int end=300;
                    radiationPaint.setStyle(Paint.Style.STROKE); //空心圆
                    radiationPaint.setStrokeWidth(5f);
                    // Rings are centred at mHeight/2, the middle of the square window.
                    canvas.drawCircle(mHeight/2,mHeight/2,start+radius,radiationPaint);
                    if(alpha>0&&start+radius<end){
                        // Alpha falls as the ring grows: at a drawn radius of 150 it is
                        // 255*(1-150/300) = 127, and each frame the ring grows 3 pixels until it
                        // reaches 300.
                        int cAlpha = (int) (255*(1-(start+radius)*1.0f/end));
                        alphas.set(i,cAlpha);
                        radii.set(i,radius+3);
                    }else if(start+radius>=end){
                        radii.remove(i);
                        alphas.remove(i);
                    }
                }
                // A new ring starts once the newest has grown to 15, five frames after it began
                // (0, 3, 6, 9, 12, 15).
                if(radii.get(radii.size()-1)==15){
                    alphas.add(255);
                    radii.add(0);
                }
                // Requests the next frame at once, so RADIATION animates continuously while
                // attached, independent of mProgress.
                invalidate();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached = true;
            // Progress runs from 0 to FIRST_LEVEL over FIRST_DURATION ms from the moment the
            // window appears.
            mAnimator = buildProgressAnimator(0, FIRST_LEVEL);
            mAnimator.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            attached = false;
        }
    }

    /**
     * Progress runs from its current value to MAX_PROGRESS over SECONT_DURATION ms and then alpha
     * fades; the listener is on the fade alone, so the view is removed only once fully
     * transparent, about 900 ms after onEnd.
     */
    private Animator buildRemoveAnimator(){
        AnimatorSet animatorSet = new AnimatorSet();
        Animator progressAnimator = buildProgressAnimator((int)mProgress, MAX_PROGRESS);
        progressAnimator.setDuration(SECONT_DURATION);
        Animator alphaAnimator = buildAlphaAnimator();
        alphaAnimator.addListener(mAnimatorListener);
        animatorSet.play(alphaAnimator).after(progressAnimator);
        return animatorSet;
    }

    private Animator buildProgressAnimator(int start, int end){
        // ObjectAnimator finds setProgress(int) through the property name progress, so that
        // method's name and int parameter must stay as they are.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", start, end);
        animator.setDuration(FIRST_DURATION);
        return animator;
    }

    private Animator buildAlphaAnimator(){
        // Drives setAlpha(int) in the same way, from opaque to clear in 100 ms.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "alpha", 255, 0);
        animator.setDuration(100);
        return animator;
    }

    public void setProgress(int progress){
        mProgress = progress;
        progressView.invalidate();
    }

    public void setAlpha(int alpha){
        mAlpha = alpha;
        progressView.invalidate();
    }

    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Removes the view only if it is still attached, so a view already gone is not removed
            // again.
            if(progressView.isAttached()){
                mWindowManager.removeViewImmediate(progressView);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * build copies these settings into a new bar; a strokeWidth left at 0 keeps the bar's default
     * of 10.
     */
    public static class Builder{
        int height = 5;
        int color = Color.RED;
        int strokeWidth;
        Trio.ProgressBarMode style = Trio.ProgressBarMode.TOP_LEFT_TO_RIGHT;

        public Builder setColor(int color){
            this.color = color;
            return this;
        }

        /**
         * Also resets colour to red and picks the height for the style, so setColor must come
         * after setStyle to have effect.
         */
        public Builder setStyle(Trio.ProgressBarMode style){
            this.style = style;
            color = Color.RED;
            if(style == Trio.ProgressBarMode.TOP_LEFT_TO_RIGHT){
                height = 5;
            }else if(style == Trio.ProgressBarMode.CIRCLE){
                height = 250;
            }else if(style == Trio.ProgressBarMode.RADIATION){
                height = 1000;
            }else if(style == Trio.ProgressBarMode.TOP_MIDDLE_TO_SIDES){
                height = 5;
            }
           return this;
        }

        public GeneralProgressBar build(){
            GeneralProgressBar progressBar = new GeneralProgressBar();
            progressBar.mHeight = height;
            progressBar.mColor = color;
            progressBar.mStyle = style;
            progressBar.applySize();
            if(strokeWidth != 0){
                progressBar.mStrokeWidth = strokeWidth;
            }
            return progressBar;
        }
    }
}
