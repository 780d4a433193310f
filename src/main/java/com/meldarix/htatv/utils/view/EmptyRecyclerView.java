/*
 * RecyclerView that toggles two caller-supplied views. It shows a loading view while no adapter is
 * set or loading is flagged; otherwise it shows an empty view whenever the adapter has no items.
 * An adapter observer reruns checkSize after each change, and setAdapter and setLoading also run
 * it directly. The views are only shown or hidden here, so callers must place them in the layout
 * themselves.
 */
package com.meldarix.htatv.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Extension of the original RecyclerView to display an empty state when the list is empty
 * */
public class EmptyRecyclerView extends RecyclerView {

    /**
     * Starts true, so the loading view stays visible until a caller passes false to setLoading.
     */
    private boolean loading = true;

    private View loadingView;

    private View emptyView;

    /**
     * Each kind of adapter change ends in checkSize, so the empty view follows the current item
     * count.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            checkSize();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            checkSize();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            checkSize();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            checkSize();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            checkSize();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            checkSize();
        }
    };

    public EmptyRecyclerView(@NonNull Context context) {
        super(context);
    }

    public EmptyRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is detached from the old adapter so that adapter's later changes no longer
        // toggle these views.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(observer);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        checkSize();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;

        checkSize();
    }

    /**
     * Only stored; visibility changes on the next checkSize, for example after setLoading or an
     * adapter change.
     */
    public void setLoadingView(@Nullable View loadingView) {
        this.loadingView = loadingView;
    }

    public void setEmptyView(@Nullable View emptyView) {
        this.emptyView = emptyView;
    }

    protected void checkSize() {
        // A missing adapter counts as loading, which also keeps the item count below from being
        // read on a null adapter.
        boolean loading = getAdapter() == null || this.loading;

        if (loading) {
            if (loadingView != null) {
                loadingView.setVisibility(VISIBLE);
            }
        } else {
            if (loadingView != null) {
                loadingView.setVisibility(GONE);
            }

            // The loading view is hidden even when no empty view is set; with one set, 0 items
            // shows it and 3 items hide it.
            if (emptyView != null) {
                int itemCount = getAdapter().getItemCount();
                emptyView.setVisibility(itemCount > 0 ? GONE : VISIBLE);
            }
        }
    }
}
