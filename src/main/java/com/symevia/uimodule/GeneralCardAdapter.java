/*
 * Binds a list of TrioCard to list rows: each row gets the title, one TextView per subtitle and
 * one Button per button text. The list is held by reference, not copied. getView inflates a new
 * row on every call without reusing convertView, so added views never pile up across rebinds.
 */
package com.symevia.uimodule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.trio.nnpredict.R;

import java.util.List;

/**
 * One row per card: the title, then a line per subtitle, then a button per button text.
 */
public class GeneralCardAdapter extends BaseAdapter {
    private Context mContext;
    private List<TrioCard> mCards;

    public GeneralCardAdapter(Context context, List<TrioCard> cards) {
        mContext = context;
        mCards = cards;
    }

    @Override
    public int getCount() {
        return mCards.size();
    }

    @Override
    public Object getItem(int position) {
        return mCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids don't follow a card when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrioCard card = mCards.get(position);
        View view = LayoutInflater.from(mContext).inflate(R.layout.card_item, parent, false);
        ((TextView) view.findViewById(R.id.card_title)).setText(card.title);
        LinearLayout subTitles = view.findViewById(R.id.card_sub_titles);
        // TrioCard starts both lists empty, so a card without subtitles or buttons just adds none.
        for (String subTitle : card.subTitles) {
            TextView textView = new TextView(mContext);
            textView.setText(subTitle);
            subTitles.addView(textView);
        }
        LinearLayout buttons = view.findViewById(R.id.card_buttons);
        for (String text : card.buttons) {
            Button button = new Button(mContext);
            button.setText(text);
            buttons.addView(button);
        }
        return view;
    }
}
