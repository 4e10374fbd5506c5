package com.dalvevio.PicMessages.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Add spacing around items in a {@link RecyclerView}. Half the spacing is added to the left and right,
 * the full spacing to the bottom, and to the top of the first item, or of the first three items
 * when the edge is included.
 *
 */
public class SpacingItemDecoration extends  RecyclerView.ItemDecoration {

    private final int spacing;
    private final boolean includeEdge;


    public SpacingItemDecoration(final int spacing,final boolean includeEdge) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;

    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                               final RecyclerView.State state) {


        // Neighbours each add half, so the gap between two columns comes to the full spacing.
        outRect.left = spacing / 2;
        outRect.right = spacing / 2;
        outRect.bottom = spacing;

        // Add top margin only for the first item to avoid double space between items,
        // or for the first three items when the edge is included
        if(includeEdge && (parent.getChildAdapterPosition(view) <=2)) {
            outRect.top = spacing;

        }else if(parent.getChildAdapterPosition(view) ==0){

            outRect.top = spacing;
        }

    }
}
