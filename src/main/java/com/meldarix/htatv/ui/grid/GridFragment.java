/*
 * Shows the tile grid for one channel type, fetched from the content API and displayed through a
 * TileAdapter. onViewCreated restores the type from the fragment arguments, wires pull-to-refresh,
 * the empty and loading views and the margin decoration, then starts the first load. Each load
 * cancels any earlier request. Success and failure both end in onGridRetrieved, which stops the
 * loading state and either fills the adapter or clears it. Taps come back through
 * OnTileClickListener: channels open the live player, and ads go to AdHelper.
 */
package com.meldarix.htatv.ui.grid;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager;
import com.meldarix.htatv.R;
import com.meldarix.htatv.core.ads.AdHelper;
import com.meldarix.htatv.core.api.Content;
import com.meldarix.htatv.core.data.grid.Ad;
import com.meldarix.htatv.core.data.grid.Channel;
import com.meldarix.htatv.core.data.grid.ChannelType;
import com.meldarix.htatv.core.data.grid.Grid;
import com.meldarix.htatv.core.data.grid.OrientationType;
import com.meldarix.htatv.ui.player.LiveChannelActivity;
import com.meldarix.htatv.utils.view.EmptyRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class GridFragment extends Fragment implements OnTileClickListener {

    public static final String TAG = "GridFragment";
    /**
     * Prefixed with TAG so the key stays distinct from other argument keys in the bundle.
     */
    private static final String ARG_CHANNEL_TYPE = TAG + ".ARG_CHANNEL_TYPE";

    private EmptyRecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private TileAdapter adapter;
    private Disposable loadTask;
    /**
     * Null until onViewCreated reads the arguments; loadGrid and onChannelClick both depend on it.
     */
    private ChannelType type;

    /**
     * Only the ordinal is stored, and onViewCreated turns it back into the constant by indexing
     * ChannelType.values().
     */
    public static Fragment newInstance(ChannelType type) {
        Fragment frag = new GridFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CHANNEL_TYPE, type.ordinal());
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the fragment was built through newInstance; without arguments, getArguments()
        // returns null and this line throws.
        type = ChannelType.values()[getArguments().getInt(ARG_CHANNEL_TYPE)];
        swipeLayout = view.findViewById(R.id.grid_swipe);
        // A pull-to-refresh runs the same load, and the request it replaces is disposed inside
        // loadGrid.
        swipeLayout.setOnRefreshListener(this::loadGrid);
        swipeLayout.setColorSchemeResources(R.color.picton_blue, R.color.burnt_sienna);

        adapter = new TileAdapter(this);
        recyclerView = view.findViewById(R.id.grid_recycler);
        recyclerView.setEmptyView(view.findViewById(R.id.grid_empty));
        recyclerView.setLoadingView(view.findViewById(R.id.grid_loading));
        recyclerView.setHasFixedSize(true);
        // The decorator casts the recycler's adapter to TileAdapter, so the adapter set on the
        // next line must stay a TileAdapter.
        recyclerView.addItemDecoration(new DividerItemDecorator(getResources().getDimensionPixelSize(R.dimen.channel_item_margin)));
        // No layout manager is set yet; loadAdapterWith creates one once a grid and its column
        // count arrive.
        recyclerView.setAdapter(adapter);

        loadGrid();
    }

    @Override
    public void onDestroyView() {
        // Disposing here stops a late result from touching views that no longer exist.
        super.onDestroyView();
        if (loadTask != null) {
            loadTask.dispose();
        }
    }

    private void loadGrid() {
        // The current screen orientation is sent with the request along with the channel type
        // value.
        OrientationType orientation = OrientationType.from(getResources().getConfiguration().orientation);
        // The request runs on the io scheduler and results arrive on the main thread, because both
        // callbacks update views. A refresh replaces a request that is still running.
        if (loadTask != null) {
            loadTask.dispose();
        }
        loadTask = Content.contentApi(getContext())
                .getGrid(type.getValue(), orientation.getValue())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onGridRetrieved, this::onRequestError);
    }

    /**
     * A null grid arrives only from the error path and clears the list; the refresh spinner is
     * stopped only if a swipe started it.
     */
    private void onGridRetrieved(Grid grid)  {
        recyclerView.setLoading(false);
        loadAdapterWith(grid);
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    private void onRequestError(Throwable e)  {
        Log.e(TAG, e.toString());
        e.printStackTrace();
        // After the toast, the error is turned into a null grid, so a failed refresh empties the
        // list rather than keeping old tiles.
        Toast.makeText(getContext(), R.string.grid_api_error, Toast.LENGTH_LONG).show();
        onGridRetrieved(null);
    }

    private void loadAdapterWith(Grid grid) {
        if (grid == null) {
            adapter.clear();
        } else {
            adapter.update(grid);
            // A new manager is built for every grid because each grid carries its own column
            // count.
            SpannedGridLayoutManager manager = new SpannedGridLayoutManager(
                    SpannedGridLayoutManager.Orientation.VERTICAL,
                    grid.columnCount);
            manager.setItemOrderIsStable(true);
            recyclerView.setLayoutManager(manager);
        }
    }

    @Override
    public void onChannelClick(Channel channel) {
        // Passes every channel tile of the grid, in grid order, together with the id of the tapped
        // one.
        LiveChannelActivity.show(getContext(), type, adapter.getChannels(), channel.id);
    }

    @Override
    public void onAdClick(Ad ad) {
        AdHelper.clickOn(ad, getContext());
    }
}
