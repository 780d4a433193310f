/*
 * Robolectric tests of the live channel screen, a pager with one fragment per channel, run against
 * the local servers that StandIn starts with the country set to FR. Channels arrive through the
 * intent that LiveChannelActivity.show builds, either from a tapped grid tile or from a list built
 * here. page finds the fragment the pager shows, and player reads the player its PlayerView holds.
 * The tests check the paging limits, the recent channels, the rotating ads, fullscreen, and how
 * the player stops and starts around phone calls and the activity lifecycle.
 */
package com.meldarix.htatv.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.meldarix.htatv.R;
import com.meldarix.htatv.StandIn;
import com.meldarix.htatv.core.data.grid.Channel;
import com.meldarix.htatv.core.data.grid.ChannelType;
import com.meldarix.htatv.core.prefs.Prefs;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveChannelActivityTest {

    /**
     * Prefs, the telephony service and the record of started activities that the ad test reads all
     * come from this one application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LiveChannelActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Runs before the Prefs writes, because it clears the Prefs singleton; the FR country then
        // decides which ads are shown.
        StandIn.start();
        Prefs.from(app).setBackendUrl("https://www.vendor.example/api/");
        Prefs.from(app).saveCountry("FR");
    }

    @After
    public void tearDown() {
        // Only the ad test installs scheduler handlers, but resetting after every test is harmless
        // and keeps the handlers from carrying over.
        RxJavaPlugins.reset();
    }

    /**
     * The pager adds its fragments through the main looper, so this waits until the current page
     * has a view.
     */
    private LiveChannelActivity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(LiveChannelActivity.class, intent).setup();
        StandIn.runUntil(() -> page() != null, 5_000);
        return controller.get();
    }

    /**
     * A plain Activity stands as the caller, so the test opens exactly the intent that show
     * builds.
     */
    private LiveChannelActivity open(ArrayList<Channel> channels, int id) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        LiveChannelActivity.show(caller, ChannelType.TV, channels, id);
        return open(shadowOf(caller).getNextStartedActivity());
    }

    /**
     * Each channel's stream URL is built from the stream name; all channels share one logo.
     */
    private static Channel channel(int id, String stream) {
        Channel channel = new Channel();
        channel.id = id;
        channel.title = "Channel " + id;
        channel.url = "https://www.vendor.example/media/" + stream + "/live.m3u8";
        channel.logoUrl = "https://www.vendor.example/images/1e88e5.png";
        return channel;
    }

    /**
     * The ids run from 1 to count and are titled Channel 1 and so on; every one plays the sport
     * stream.
     */
    private static ArrayList<Channel> channels(int count) {
        ArrayList<Channel> channels = new ArrayList<>();
        for (int id = 1; id <= count; id++) {
            channels.add(channel(id, "sport"));
        }
        return channels;
    }

    /**
     * The page on screen: the one that the pager shows to the user.
     */
    private View page() {
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint() && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        return null;
    }

    /**
     * Null when the page has released its player.
     */
    private Player player() {
        return ((PlayerView) page().findViewById(R.id.player)).getPlayer();
    }

    private String title() {
        return controller.get().getSupportActionBar().getTitle().toString();
    }

    @Test
    public void channelFromTheGridPlaysItsStreamAndNextSwitches() throws Exception {
        // RootActivity opens on the tv grid, where position 2 is the Sport Live channel.
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        RecyclerView grid = root.findViewById(R.id.grid_recycler);
        StandIn.runUntil(() -> grid.findViewHolderForAdapterPosition(2) != null, 10_000);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        LiveChannelActivity activity = open(shadowOf(root).getNextStartedActivity());

        assertEquals("Sport Live", title());
        assertEquals("Matches and highlights.", ((TextView) page().findViewById(R.id.channel_description)).getText().toString());
        StandIn.runUntil(() -> player() != null && player().getPlaybackState() == Player.STATE_READY, 20_000);
        // The pattern spans line breaks and requires at least one numbered mp3 segment of the
        // sport stream in the log.
        assertTrue(StandIn.log().matches("(?s).*GET /media/sport/\\d+\\.mp3 HTTP.*"));
        StandIn.runUntil(() -> ((PlayerView) page().findViewById(R.id.player)).getDefaultArtwork() != null, 5_000);
        // Showing a channel puts its id first in the recent TV channels.
        assertEquals(Integer.valueOf(2), Prefs.from(app).getRecentChannels(ChannelType.TV).get(0));

        // The old page is kept so the test can check that it gave up its player after the switch.
        View sport = page();
        page().findViewById(R.id.controls_next).performClick();
        StandIn.runUntil(() -> page() != sport && player() != null, 5_000);
        assertEquals("Kids", title());
        assertNull(((PlayerView) sport.findViewById(R.id.player)).getPlayer());
        StandIn.runUntil(() -> StandIn.log().contains("GET /media/kids/live.m3u8"), 10_000);
        assertEquals(Integer.valueOf(3), Prefs.from(app).getRecentChannels(ChannelType.TV).get(0));

        // Pausing and stopping the activity releases the player of the page on screen.
        controller.pause().stop();
        assertNull(((PlayerView) page().findViewById(R.id.player)).getPlayer());
        assertTrue(activity != null);
    }

    @Test
    public void pagerStopsAtItsEndsAndAnUnknownChannelCloses() throws Exception {
        // Starting on channel 1: previous stays there, two clicks on next reach channel 3, and a
        // further next stays on channel 3.
        open(channels(3), 1);
        page().findViewById(R.id.controls_previous).performClick();
        assertEquals("Channel 1", title());
        page().findViewById(R.id.controls_next).performClick();
        page().findViewById(R.id.controls_next).performClick();
        StandIn.runUntil(() -> "Channel 3".equals(title()), 5_000);
        page().findViewById(R.id.controls_next).performClick();
        // Idles the looper once, so any page change would land before the title is read.
        StandIn.runUntil(() -> true, 1_000);
        assertEquals("Channel 3", title());

        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        // No channel in the list has id 99, so the activity shows the channel error toast and
        // finishes.
        LiveChannelActivity.show(caller, ChannelType.TV, channels(3), 99);
        LiveChannelActivity unknown = Robolectric.buildActivity(LiveChannelActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        assertTrue(unknown.isFinishing());
        assertEquals(app.getString(R.string.channel_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentChannelsShowUpToFiveOthersAndATapGoesThere() throws Exception {
        // Saving 7 down to 1 leaves the recent TV list as 1 to 7, newest first. Opening channel 3
        // moves it to the front, giving 3, 1, 2, 4, 5, 6, 7. The recent row then shows the first
        // five others, 1, 2, 4, 5 and 6, so child 3 is channel 5.
        for (int id = 7; id >= 1; id--) {
            Prefs.from(app).saveRecentChannel(ChannelType.TV, id);
        }
        // The radio list is kept apart, so channel 8 never appears among the TV channels.
        Prefs.from(app).saveRecentChannel(ChannelType.RADIO, 8);
        open(channels(8), 3);
        ViewGroup recent = page().findViewById(R.id.recent_channels);
        assertEquals(5, recent.getChildCount());
        assertEquals(app.getString(R.string.recently_viewed),
                ((TextView) page().findViewById(R.id.recent_channels_title)).getText().toString());
        assertEquals(java.util.Arrays.asList(3, 1, 2, 4, 5, 6, 7), Prefs.from(app).getRecentChannels(ChannelType.TV));

        recent.getChildAt(3).performClick();
        StandIn.runUntil(() -> "Channel 5".equals(title()), 5_000);
    }

    @Test
    public void channelAdsForTheCountryRotateAndNoAdsCollapse() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Installed before open, so the ads' rotation timer is scheduled on this clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // Subscribing at once, so that the ads' timer is on the test clock before it advances.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ArrayList<Channel> channels = new ArrayList<>();
        channels.add(channel(1, "news24"));
        channels.add(channel(2, "sport"));
        open(channels, 1);
        ImageView ad = page().findViewById(R.id.channel_ad);
        // The ad view gets its click listener once the ads have loaded.
        StandIn.runUntil(() -> ad.hasOnClickListeners(), 10_000);
        ad.performClick();
        // The link is read from the application's record of started activities.
        assertEquals("https://www.vendor.example/ads/cinema", shadowOf(app).getNextStartedActivity().getDataString());
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        StandIn.runUntil(() -> true, 1_000);
        ad.performClick();
        assertEquals("https://www.vendor.example/ads/market", shadowOf(app).getNextStartedActivity().getDataString());

        // Channel 2 has no ad for FR, so its ad view collapses to height zero.
        page().findViewById(R.id.controls_next).performClick();
        StandIn.runUntil(() -> "Channel 2".equals(title())
                && page().findViewById(R.id.channel_ad).getLayoutParams().height == 0, 10_000);
    }

    @Test
    public void fullscreenFlipsTheOrientationAndLandscapeHidesTheRest() throws Exception {
        LiveChannelActivity activity = open(channels(2), 1);
        // The fullscreen button only requests landscape. Robolectric doesn't rotate on its own, so
        // the test switches to the land qualifier and sends the configuration change itself.
        page().findViewById(R.id.controls_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, page().findViewById(R.id.channel_pager_item_content).getVisibility());
        // In landscape the player container fills the page's height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page().findViewById(R.id.player_container).getLayoutParams().height);
    }

    @Test
    public void aCallStopsThePlayerAndItsEndStartsItAgain() throws Exception {
        open(channels(2), 1);
        assertNotNull(player());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each call-state change takes effect at once, with no looper run: a ringing or active
        // call releases the player, and idle builds a new one.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(player());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(player());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNotNull(player());

        // A call in the background starts nothing when it ends; back in the app during a call,
        // the player starts once and plays on when the call ends.
        controller.pause().stop();
        // Stopped in the background, a call that ends starts no player.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(player());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Coming back during a call starts the player once; when the call ends, that same player
        // keeps playing, with no new one built.
        controller.start().resume();
        Player playing = player();
        assertNotNull(playing);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertSame(playing, player());
    }
}
