/*
 * Bottom-sheet dialog that lists the given cards through a GeneralCardAdapter. The constructor
 * builds the adapter before createView inflates the layout and binds it, so the sheet is complete
 * once constructed. The list's own measure lets every row show inside the sheet's scrolling.
 */
package com.symevia.uimodule.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.example.trio.nnpredict.R;
import com.symevia.uimodule.GeneralCardAdapter;
import com.symevia.uimodule.TrioCard;

import java.util.List;

public class CustomBottomSheetDialog extends BottomSheetDialog {
    private Context context;
    private BaseAdapter cardListAdapter;
    private List<TrioCard> mCards;
    private NestViewEmbeddedListView listView;

    public CustomBottomSheetDialog(@NonNull Context context, List<TrioCard> cards) {

        super(context);
        this.context = context;
        this.mCards = cards;
        cardListAdapter = new GeneralCardAdapter(context, cards);
        createView();
    }

    private void createView() {
        View contentView = getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
        setContentView(contentView);
        // The inflated view's parent is the sheet container only after setContentView, so this
        // must follow it. The peek height is in pixels, so how much of the sheet it shows depends
        // on screen density.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) contentView.getParent());
        behavior.setPeekHeight(730);
        ((View) contentView.getParent()).setBackgroundColor(context.getResources().getColor(R.color.transparent));

        listView = contentView.findViewById(R.id.card_list_view);
        listView.setAdapter(cardListAdapter);

    }


    public static class NestViewEmbeddedListView extends ListView {
        public NestViewEmbeddedListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // AT_MOST with a huge size lets the list measure to the full height of all its rows
            // instead of a single row. Shifting right by 2 keeps the size clear of the two mode
            // bits a MeasureSpec stores at the top.
            int expandSpec = View.MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }
}
