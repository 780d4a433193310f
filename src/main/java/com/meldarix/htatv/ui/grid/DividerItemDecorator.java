package com.meldarix.htatv.ui.grid;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Decorates the channels recyclerView to add margins between channels
 */
public class DividerItemDecorator extends RecyclerView.ItemDecoration {

    private final int marginPx;

    public DividerItemDecorator(int marginPx) {
        super();
        this.marginPx = marginPx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int childAdapterPosition = parent.getChildAdapterPosition(view);
        TileAdapter adapter = (TileAdapter) parent.getAdapter();
        int columnCount = adapter.getColumnCount();
        int columnIndex = adapter.getColumnFor(childAdapterPosition);

        // determine the position of the item inside the adapter
        boolean isLeftColumn = columnIndex == 0;
        // In the top row while the spans of the items before it don't fill a row.
        int spansBefore = 0;
        for (int i = 0; i < childAdapterPosition; i++) {
            spansBefore += adapter.getItem(i).columnSpan;
        }
        boolean isTopRow = spansBefore < columnCount;
        // True when the item's span reaches the last column, e.g. with 3 columns an item at column
        // 1 spanning 2 gives 1 + 2 = 3.
        boolean isRightColumn = columnIndex + adapter.getItem(childAdapterPosition).columnSpan == columnCount;

        // No top margin for a full-width item in the top row
        // Add malus margins when item is on a side
        outRect.left = isLeftColumn && isRightColumn ? 0 : (isLeftColumn ? marginPx * 2 : marginPx);
        outRect.top = isTopRow && isLeftColumn && isRightColumn ? 0 : marginPx;
        outRect.right = isLeftColumn && isRightColumn ? 0 : (isRightColumn ? marginPx * 2 : marginPx);
        outRect.bottom = marginPx;
    }
}
