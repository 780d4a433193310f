package com.arasthel.spannedgridlayoutmanager;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the spanned grid library, which no registry serves. Lays items out on a grid of
 * square cells, the given number of columns wide: each item covers its span of columns and rows
 * and takes the first free place that fits, row by row. The grid scrolls vertically.
 */
public class SpannedGridLayoutManager extends RecyclerView.LayoutManager {

    public enum Orientation { VERTICAL }

    private final int columns;
    private final List<Rect> cells = new ArrayList<>();
    private boolean itemOrderIsStable;
    private int rows;
    private int scroll;

    public SpannedGridLayoutManager(Orientation orientation, int columns) {
        this.columns = columns;
    }

    /**
     * With a stable order, the places found at the last layout are kept while the item count stays.
     */
    public void setItemOrderIsStable(boolean itemOrderIsStable) {
        this.itemOrderIsStable = itemOrderIsStable;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new SpanLayoutParams(new SpanSize(1, 1));
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof SpanLayoutParams;
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return lp instanceof SpanLayoutParams ? (SpanLayoutParams) lp : generateDefaultLayoutParams();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (!itemOrderIsStable || cells.size() != state.getItemCount() || state.didStructureChange()) {
            place(recycler, state.getItemCount());
        }
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        fill(recycler);
    }

    /**
     * Finds each item's cells: the first free row and column, in reading order, where its span fits.
     */
    private void place(RecyclerView.Recycler recycler, int itemCount) {
        cells.clear();
        List<boolean[]> taken = new ArrayList<>();
        rows = 0;
        for (int position = 0; position < itemCount; position++) {
            View view = recycler.getViewForPosition(position);
            SpanSize span = spanOf(view);
            recycler.recycleView(view);
            int width = Math.max(1, Math.min(span.width, columns));
            int height = Math.max(1, span.height);
            Rect cell = null;
            for (int row = 0; cell == null; row++) {
                for (int column = 0; column + width <= columns && cell == null; column++) {
                    if (isFree(taken, row, column, width, height)) {
                        cell = new Rect(column, row, column + width, row + height);
                    }
                }
            }
            for (int row = cell.top; row < cell.bottom; row++) {
                while (taken.size() <= row) {
                    taken.add(new boolean[columns]);
                }
                for (int column = cell.left; column < cell.right; column++) {
                    taken.get(row)[column] = true;
                }
            }
            rows = Math.max(rows, cell.bottom);
            cells.add(cell);
        }
    }

    private static boolean isFree(List<boolean[]> taken, int row, int column, int width, int height) {
        for (int r = row; r < row + height && r < taken.size(); r++) {
            for (int c = column; c < column + width; c++) {
                if (taken.get(r)[c]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static SpanSize spanOf(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp instanceof SpanLayoutParams ? ((SpanLayoutParams) lp).spanSize : new SpanSize(1, 1);
    }

    private int cellSize() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / Math.max(1, columns);
    }

    private int maxScroll() {
        return Math.max(0, rows * cellSize() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    /**
     * Lays out the items that show in the scrolled window; the others go back to the recycler.
     */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int size = cellSize();
        int visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        Rect insets = new Rect();
        for (int position = 0; position < cells.size(); position++) {
            Rect cell = cells.get(position);
            int top = getPaddingTop() + cell.top * size - scroll;
            int bottom = getPaddingTop() + cell.bottom * size - scroll;
            if (bottom <= getPaddingTop() || top >= getPaddingTop() + visibleHeight) {
                continue;
            }
            View view = recycler.getViewForPosition(position);
            addView(view);
            calculateItemDecorationsForChild(view, insets);
            int left = getPaddingLeft() + cell.left * size;
            int right = getPaddingLeft() + cell.right * size;
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, right - left - insets.left - insets.right), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, bottom - top - insets.top - insets.bottom), View.MeasureSpec.EXACTLY));
            layoutDecorated(view, left, top, right, bottom);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = Math.max(-scroll, Math.min(dy, maxScroll() - scroll));
        scroll += scrolled;
        fill(recycler);
        return scrolled;
    }
}
