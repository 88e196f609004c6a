/*
 * Adds a bottom offset, in pixels, to every item of a RecyclerView.
 */
package com.belbevel.android.payment.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a fixed space below each item of a grid or list.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public ItemSpacingDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is set, so the last item also gets the space and no side spacing is
        // added.
        outRect.bottom = space;
    }
}
