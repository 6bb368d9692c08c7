/*
 * Row of five star images that shows a rating from 0 to 5 in half-star steps. Every constructor
 * runs init, which adds the five stars empty, and setProgress then redraws each star as empty,
 * half or full according to the band the value falls in. Bands are half a unit wide and offset by
 * 0.3, so a star turns half at 0.3 past the previous whole number and full at 0.8 past it.
 */
package com.symevia.uimodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.trio.nnpredict.R;

/**
 * LinearLayout's default horizontal orientation lays the stars side by side.
 */
public class CustomRatingBar extends LinearLayout {

    /**
     * Each constructor delegates to the matching LinearLayout one and then adds the stars, so
     * inflation from XML and creation in code give the same five-star row.
     */
    public CustomRatingBar(Context context) {
        super(context);
        init(context);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CustomRatingBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {

        // setProgress addresses children 0 to 4 by index, so these five must stay the only
        // children and keep this order.
        for (int i = 0; i < 5; i++) {
            ImageView imageView = new ImageView(context);
            // Sizes and margins are raw pixels: 5 stars of 30 plus 4 gaps of 15 give a row 210
            // pixels wide on any density.
            LayoutParams layoutParams = new LayoutParams(30, 30);
            // Only stars after the first get a left margin, so gaps fall between stars and none
            // comes before the row.
            if (i != 0) {
                layoutParams.setMargins(15, 0, 0, 0);
            }
            imageView.setLayoutParams(layoutParams);
            // Starting empty matches what setProgress shows for any value below 0.3.
            imageView.setImageResource(R.drawable.ic_star_border);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView);

        }

    }

    /**
     * Checks bands in ascending order, and each band sets all five stars. For 2.5, the band [2.3,
     * 2.8) gives two full stars, a half third star and two empty ones. 3.3 gives three full stars
     * and a half fourth, 2.8 moves up to three full, and anything from 4.8 through 5.0 fills every
     * star.
     */
    public void setProgress(float progress) {
        // Negative values land here and show all stars empty. A value above 5.0, or NaN, fails
        // every comparison, so no branch runs and the stars keep their previous images.
        if (progress < 0.3f) {
            ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(1)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(2)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(3)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(4)).setImageResource(R.drawable.ic_star_border);
        } else if (progress >= 0.3f && progress < 0.8f) {
            ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_star_half);
            ((ImageView) getChildAt(1)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(2)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(3)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(4)).setImageResource(R.drawable.ic_star_border);
        } else if (progress >= 0.8f && progress < 1.3f) {
            ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(1)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(2)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(3)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(4)).setImageResource(R.drawable.ic_star_border);
        } else if (progress >= 1.3f && progress < 1.8f) {
            ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(1)).setImageResource(R.drawable.ic_star_half);
            ((ImageView) getChildAt(2)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(3)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(4)).setImageResource(R.drawable.ic_star_border);
        } else if (progress >= 1.8f && progress < 2.3f) {
            ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(1)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(2)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(3)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(4)).setImageResource(R.drawable.ic_star_border);
        } else if (progress >= 2.3f && progress < 2.8f) {
            ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(1)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(2)).setImageResource(R.drawable.ic_star_half);
            ((ImageView) getChildAt(3)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(4)).setImageResource(R.drawable.ic_star_border);
        } else if (progress >= 2.8f && progress < 3.3f) {
            ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(1)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(2)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(3)).setImageResource(R.drawable.ic_star_border);
            ((ImageView) getChildAt(4)).setImageResource(R.drawable.ic_star_border);
        } else if (progress >= 3.3f && progress < 3.8f) {
            ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(1)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(2)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(3)).setImageResource(R.drawable.ic_star_half);
            ((ImageView) getChildAt(4)).setImageResource(R.drawable.ic_star_border);
        } else if (progress >= 3.8f && progress < 4.3f) {
            ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(1)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(2)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(3)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(4)).setImageResource(R.drawable.ic_star_border);
        } else if (progress >= 4.3f && progress < 4.8f) {
            ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(1)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(2)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(3)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(4)).setImageResource(R.drawable.ic_star_half);
        } else if (progress >= 4.8f && progress <= 5.0f) {
            ((ImageView) getChildAt(0)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(1)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(2)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(3)).setImageResource(R.drawable.ic_star_yellow);
            ((ImageView) getChildAt(4)).setImageResource(R.drawable.ic_star_yellow);
        }
    }
}
