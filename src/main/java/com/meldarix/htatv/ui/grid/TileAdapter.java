/*
 * Feeds a RecyclerView with the tile list and column count of one Grid, and gives each tile a
 * columnSpan by rowSpan cell size through SpanLayoutParams at bind time. update and clear replace
 * the whole list and report a full data change. Channel tiles show a logo, a background color and
 * a title. Ad tiles show the ads targeted to the context, and when there are several they rotate
 * every five seconds with a fade. Empty tiles get a holder that stays invisible and only takes up
 * space. getColumnCount and getColumnFor let the margin decoration place each tile.
 */
package com.meldarix.htatv.ui.grid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.arasthel.spannedgridlayoutmanager.SpanLayoutParams;
import com.arasthel.spannedgridlayoutmanager.SpanSize;
import com.meldarix.htatv.R;
import com.meldarix.htatv.core.data.grid.Ad;
import com.meldarix.htatv.core.data.grid.Channel;
import com.meldarix.htatv.core.data.grid.Grid;
import com.meldarix.htatv.core.data.grid.Tile;
import com.meldarix.htatv.core.data.grid.TileType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TileAdapter extends RecyclerView.Adapter<TileAdapter.ViewHolder> {

    private static final String TAG = "TileAdapter";

    /**
     * Holders call this field through TileAdapter.this.listener when a tile is clicked.
     */
    private OnTileClickListener listener;
    private List<Tile> tiles = new ArrayList<>();
    /**
     * Zero while the list is empty; getColumnFor uses it as a modulus, so it must be positive
     * whenever tiles exist.
     */
    private int columnCount;

    public TileAdapter(OnTileClickListener listener) {
        super();
        this.listener = listener;
        this.columnCount = 0;
    }

    public void clear() {
        columnCount = 0;
        tiles.clear();
        notifyDataSetChanged();
    }

    public void update(Grid grid) {
        columnCount = grid.columnCount;
        tiles.clear();
        // The adapter keeps its own list and copies the grid's tiles into it.
        tiles.addAll(grid.tiles);
        notifyDataSetChanged();
    }

    public ArrayList<Channel> getChannels() {
        // Only CHANNEL tiles are kept, in grid order; ad and empty tiles are skipped, so indexes
        // here differ from adapter positions.
        ArrayList<Channel> channels = new ArrayList<>();
        for (Tile t : tiles) {
            if (t.getType() == TileType.CHANNEL) {
                channels.add(t.channel);
            }
        }
        return channels;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public Tile getItem(int position) {
        return tiles.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the TileType ordinal; onCreateViewHolder maps the EMPTY ordinal to
        // EmptyViewHolder, and every other type shares ViewHolder.
        return tiles.get(position).getType().ordinal();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.channel_item, parent, false);
        if (viewType == TileType.EMPTY.ordinal()) {
            return new EmptyViewHolder(view);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(tiles.get(position), listener);
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Stops the holder's ad rotation and any pending fade-in image load before the view is
        // reused.
        holder.recycle();
    }

    @Override
    public int getItemCount() {
        return tiles == null ? 0 : tiles.size();
    }

    /**
     * Return the column in which an item is placed based on all grid items before
     *
     * @param index index of the item in grid list
     * @return column index, between 0 and column count - 1
     */
    public int getColumnFor(int index) {
        // Adds the spans of all tiles before index, wrapping at columnCount. For example, with 3
        // columns and spans 2,1,1,2, index 1 gives 2, index 2 gives (2+1)%3 = 0, and index 3 gives
        // 1.
        int columnIndex = 0;
        for (int i=0; i < tiles.size() && i != index; i++) {
            columnIndex = (columnIndex + tiles.get(i).columnSpan) % columnCount;
        }
        return columnIndex;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Both the delay before the first switch and the time each later ad stays on screen.
         */
        private static final int AD_DURATION_IN_SECONDS = 5;

        private final ViewGroup container;
        private final ImageView picture;
        private final TextView title;
        /**
         * Only started when a tile has more than one ad.
         */
        private Disposable adsTask;
        /**
         * Shared by the click listener and the rotation, so a tap opens whichever ad is on screen.
         */
        private int currentAdIndex;
        // Picasso holds targets weakly, so the holder keeps the one of the ad being loaded.
        private Target adTarget;

        ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.channel_item_container);
            picture = itemView.findViewById(R.id.channel_item_picture);
            title = itemView.findViewById(R.id.channel_item_title);
        }

        void bind(Tile tile, OnTileClickListener listener) {
            // Replaced on every bind so a reused view takes the span of its new tile.
            itemView.setLayoutParams(new SpanLayoutParams(new SpanSize(tile.columnSpan, tile.rowSpan)));
            // Reset because binding an empty ad list hides the container, and the holder may be
            // reused for another tile.
            container.setVisibility(View.VISIBLE);
            if (tile.getType() == TileType.CHANNEL) {
                bindChannel(tile.channel);
            } else {
                bindAds(tile.getTargetedAds(itemView.getContext()));
            }
        }

        void recycle() {
            itemView.setOnClickListener(null);
            if (adsTask != null) {
                adsTask.dispose();
            }
            if (adTarget != null) {
                Picasso.get().cancelRequest(adTarget);
            }
        }

        private void bindChannel(Channel channel) {
            // Click listener
            itemView.setOnClickListener(v -> TileAdapter.this.listener.onChannelClick(channel));

            // Display picture
            container.setBackgroundColor(channel.backgroundColor == null ? Color.TRANSPARENT : Color.parseColor(channel.backgroundColor));
            Picasso.get()
                    .load(channel.logoUrl)
                    .into(picture);

            // Display the channel name
            title.setText(channel.title);
            // Made visible again because binding ads sets it to GONE.
            title.setVisibility(View.VISIBLE);
        }

        private void bindAds(List<Ad> ads) {
            // Hide the title
            title.setVisibility(View.GONE);

            // If there's no ads, just hide the tile
            if (ads.isEmpty()) {
                // INVISIBLE rather than GONE keeps the tile's cell in the grid.
                container.setVisibility(View.INVISIBLE);
                return;
            }

            // Initialize counters and click listener
            currentAdIndex = 0;
            // currentAdIndex is read when the tap happens, not at bind time.
            itemView.setOnClickListener(v -> TileAdapter.this.listener.onAdClick(ads.get(currentAdIndex)));

            // Display first ad
            displayAd(ads.get(currentAdIndex));

            // Display others if needed
            if (ads.size() > 1) {
                // The first switch comes after five seconds and then one every five seconds;
                // results are delivered on the main thread because they change views. With 3 ads,
                // ad 0 shows at bind, ad 1 at 5 s, ad 2 at 10 s and ad 0 again at 15 s.
                adsTask = Observable.interval(AD_DURATION_IN_SECONDS, AD_DURATION_IN_SECONDS, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(tick -> {
                            currentAdIndex++;
                            // Wraps back to the first ad after the last one.
                            currentAdIndex = currentAdIndex % ads.size();
                            displayAd(ads.get(currentAdIndex));
                        }, e -> {
                            Log.e(TAG, "Error: " + e.getMessage());
                        });
            }
        }

        private void displayAd(Ad ad) {
            // A holder with no image yet shows the ad straight away; any later ad, including on a
            // reused holder, goes through the fade.
            if (picture.getDrawable() == null) {
                // No picture displayed yet, just display it
                Picasso.get()
                        .load(ad.pictureUrl)
                        .into(picture);
                container.setBackgroundColor(ad.backgroundColor == null ? Color.TRANSPARENT : Color.parseColor(ad.backgroundColor));
            } else {
                // Already have a picture, display it via animation
                Picasso.get()
                        .load(ad.pictureUrl)
                        .into(adTarget = new Target() {
                            // Fades the old image out over 200 ms, swaps the bitmap and background
                            // while it is hidden, then fades back in over 200 ms.
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                ObjectAnimator animator = ObjectAnimator.ofFloat(picture, "alpha", 0f).setDuration(200);
                                animator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        picture.setImageBitmap(bitmap);
                                        container.setBackgroundColor(ad.backgroundColor == null ? Color.TRANSPARENT : Color.parseColor(ad.backgroundColor));
                                        ObjectAnimator.ofFloat(picture, "alpha", 1f).setDuration(200).start();
                                    }
                                });
                                animator.start();
                            }

                            // A failed load leaves the current ad on screen, and the next tick
                            // tries the following one.
                            @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) { }
                            @Override public void onPrepareLoad(Drawable placeHolderDrawable) { }
                        });
            }

        }

    }

    /**
     * Bound only to EMPTY tiles, because onCreateViewHolder picks holders by view type.
     */
    class EmptyViewHolder extends ViewHolder {

        EmptyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bind(Tile tile, OnTileClickListener listener) {
            // The whole item is hidden, not just the container; since this holder only ever
            // receives EMPTY tiles, it never has to be made visible again.
            itemView.setVisibility(View.INVISIBLE);
            itemView.setLayoutParams(new SpanLayoutParams(new SpanSize(tile.columnSpan, tile.rowSpan)));
        }

        /**
         * There is no click listener, timer or image target to release here.
         */
        @Override
        void recycle() {
            // Nothing to do
        }
    }
}
