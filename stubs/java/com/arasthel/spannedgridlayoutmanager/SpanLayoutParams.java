package com.arasthel.spannedgridlayoutmanager;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the spanned grid library, which no registry serves: an item's layout params with
 * its span; SpannedGridLayoutManager sizes the item from it.
 */
public class SpanLayoutParams extends RecyclerView.LayoutParams {
    public final SpanSize spanSize;

    public SpanLayoutParams(SpanSize spanSize) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.spanSize = spanSize;
    }
}
