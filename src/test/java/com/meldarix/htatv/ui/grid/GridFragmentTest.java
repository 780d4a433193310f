/*
 * Robolectric tests of the grid screen in RootActivity, run against the local servers that StandIn
 * starts. Before each test the servers' data and the app's singletons are restored and the backend
 * URL points at those servers. RxJava's computation scheduler is replaced by a TestScheduler, so
 * the ads' rotation timer moves only when a test advances it. open selects a bottom-navigation
 * section and runs the main looper until loading ends and every adapter item has a laid-out view.
 * Assertions then read the views, the started intents and the servers' request log.
 */
package com.meldarix.htatv.ui.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.meldarix.htatv.R;
import com.meldarix.htatv.StandIn;
import com.meldarix.htatv.core.data.grid.Channel;
import com.meldarix.htatv.core.prefs.Prefs;
import com.meldarix.htatv.ui.player.LiveChannelActivity;
import com.meldarix.htatv.ui.root.RootActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GridFragmentTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh clock that starts
     * at zero.
     */
    private final TestScheduler clock = new TestScheduler();
    private RootActivity activity;

    @Before
    public void setUp() throws Exception {
        // This must run first: it clears the Prefs singleton, so the backend URL set next goes
        // into a fresh Prefs.
        StandIn.start();
        Prefs.from(RuntimeEnvironment.getApplication()).setBackendUrl("https://www.vendor.example/api/");
        // Installed before any activity is built, so every computation timer the app creates runs
        // on this clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // Subscribing at once, so that the ads' timer is on the test clock before it advances.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Puts back RxJava's default schedulers, so the handlers from this test don't carry over
        // into the next one.
        RxJavaPlugins.reset();
    }

    /**
     * The first wait ends when the loading view is gone. The second ends when the recycler has a
     * child view for every item, so tile can find a holder at any position afterwards.
     */
    private RecyclerView open(int section) throws Exception {
        activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.root_navigation)).setSelectedItemId(section);
        StandIn.runUntil(() -> activity.findViewById(R.id.grid_loading).getVisibility() == View.GONE, 10_000);
        RecyclerView recycler = activity.findViewById(R.id.grid_recycler);
        StandIn.runUntil(() -> recycler.getChildCount() == recycler.getAdapter().getItemCount(), 5_000);
        return recycler;
    }

    private static View tile(RecyclerView recycler, int position) {
        // findViewHolderForAdapterPosition returns null for a position that isn't laid out; open's
        // second wait is what keeps it non-null here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each tap reads only the link that
     * this tap opened.
     */
    private String tapAd(View ad) {
        ad.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        return link.getDataString();
    }

    @Test
    public void tvGridShowsTilesAndTapsOpenChannelOrAd() throws Exception {
        // The country is saved before the grid loads, because it decides which of the ad tile's
        // ads are shown.
        Prefs.from(RuntimeEnvironment.getApplication()).saveCountry("FR");
        RecyclerView recycler = open(R.id.navigation_tv);
        // The tv grid data has five tiles. Tile 3 stays in the layout but is invisible.
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.grid_empty).getVisibility());
        assertEquals("News 24", ((TextView) tile(recycler, 0).findViewById(R.id.channel_item_title)).getText().toString());
        assertEquals(View.INVISIBLE, tile(recycler, 3).getVisibility());
        // Shows that the tile pictures were fetched from the local servers.
        assertTrue(StandIn.log().contains("GET /images/e53935.png"));

        tile(recycler, 2).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveChannelActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(2, player.getIntExtra("LiveChannelActivity.EXTRA_CHANNEL_ID", -1));
        ArrayList<Channel> channels = player.getParcelableArrayListExtra("LiveChannelActivity.EXTRA_CHANNELS");
        // The intent carries three channels while the grid has five tiles.
        assertEquals(3, channels.size());
        assertEquals("https://www.vendor.example/media/news24/live.m3u8", channels.get(0).url);

        // The ad tile has an ad for all countries, one for FR and one for US: the first two
        // rotate every 5 seconds for a caller in FR.
        View ad = tile(recycler, 1);
        ImageView picture = ad.findViewById(R.id.channel_item_picture);
        // Waits for the first ad picture, so that first holds a real drawable to compare against
        // later.
        StandIn.runUntil(() -> picture.getDrawable() != null, 5_000);
        Drawable first = picture.getDrawable();
        assertEquals("https://www.vendor.example/ads/cinema", tapAd(ad));
        // Advancing the TestScheduler fires the rotation timer; the runUntil that always returns
        // true then idles the main looper once, so the swap posted to it runs.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        StandIn.runUntil(() -> true, 1000);
        assertEquals("https://www.vendor.example/ads/market", tapAd(ad));
        // The next picture shows even when memory runs short while it loads.
        System.gc();
        // Compares by identity, so the wait ends only when a different drawable object is set.
        StandIn.runUntil(() -> picture.getDrawable() != first, 5_000);
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        StandIn.runUntil(() -> true, 1000);
        // Only two ads rotate for FR, so the third five-second step wraps back to the first: at 0
        // s cinema, at 5 s market, at 10 s cinema.
        assertEquals("https://www.vendor.example/ads/cinema", tapAd(ad));
    }

    @Test
    public void adTileWithNoAdForTheCountryStaysBlankAndRefreshReloads() throws Exception {
        Prefs.from(RuntimeEnvironment.getApplication()).saveCountry("FR");
        RecyclerView recycler = open(R.id.navigation_radio);
        // The radio grid's tile 2 has no ad for FR, so its container stays invisible.
        assertEquals(View.INVISIBLE, tile(recycler, 2).findViewById(R.id.channel_item_container).getVisibility());

        // The grid request is counted in the log before and after the refresh; exactly one more
        // means the refresh asked for the grid once.
        String request = "GET /api/grids/radio?orientation=portrait";
        int before = count(StandIn.log(), request);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.grid_swipe);
        // The listener that the fragment registered is read by reflection and called directly, in
        // place of a swipe gesture. setRefreshing(true) comes first, so the wait for isRefreshing
        // to turn false shows that the fragment ended the refresh.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        StandIn.runUntil(() -> !swipe.isRefreshing(), 10_000);
        assertEquals(before + 1, count(StandIn.log(), request));
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts,
        // and quote makes the '?' in the request literal. For example, splitting "aXbX" on "X"
        // gives a, b and an empty piece: three pieces, so two matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void tilesTakeTheirColumnsAndTheDecoratorItsMargins() throws Exception {
        RecyclerView recycler = open(R.id.navigation_tv);
        TileAdapter adapter = (TileAdapter) recycler.getAdapter();
        // Expected column of each tile in the three-column portrait tv grid, so each cell is a
        // third of the recycler's width.
        int[] columns = {0, 2, 0, 1, 2};
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.channel_item_margin);
        int cell = recycler.getWidth() / 3;
        for (int i = 0; i < columns.length; i++) {
            assertEquals(columns[i], adapter.getColumnFor(i));
            View tile = tile(recycler, i);
            Rect offsets = new Rect();
            recycler.getDecoratedBoundsWithMargins(tile, offsets);
            assertEquals(columns[i] * cell, offsets.left);
            // A tile's left edge is its cell start plus a margin, doubled in column 0. For
            // example, column 2 gives 2 * cell + margin, and column 0 gives 0 + 2 * margin.
            assertEquals(offsets.left + (columns[i] == 0 ? 2 * margin : margin), tile.getLeft());
        }
        // News spans two columns and Kids two rows.
        assertEquals(2 * cell - 3 * margin, tile(recycler, 0).getWidth());
        assertEquals(2 * cell - 2 * margin, tile(recycler, 4).getHeight());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeAsksForTheLandscapeGrid() throws Exception {
        RecyclerView recycler = open(R.id.navigation_tv);
        assertTrue(StandIn.log().contains("GET /api/grids/tv?orientation=landscape"));
        assertEquals(5, ((TileAdapter) recycler.getAdapter()).getColumnCount());
    }

    @Test
    public void failingOrEmptyGridShowsTheEmptyView() throws Exception {
        // Replaces the grid data with a tv grid that has no tiles and no radio grid at all; the
        // next test's StandIn.start copies the original data back.
        StandIn.writeData("grids.json", "{\"tv\": {\"columns\": {\"portrait\": 3}, \"tiles\": []}}");
        open(R.id.navigation_tv);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_empty).getVisibility());
        // An empty grid is not an error, so no toast is shown.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // open builds a new RootActivity. Because the data has no radio grid, the request fails:
        // an error toast appears and the grid is left empty.
        RecyclerView recycler = open(R.id.navigation_radio);
        assertEquals(activity.getString(R.string.grid_api_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, recycler.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_empty).getVisibility());
    }
}
