/*
 * Plays a swipeable list of live channels passed in by the caller, starting at a chosen channel
 * and keeping the toolbar title in step with the visible page. The list, the type and the start id
 * arrive as intent extras. The list feeds a ChannelPagerAdapter, and page moves requested by the
 * fragments all go through goToPage, which moves the pager and updates the title. Configuration
 * changes and raw sensor angles both trigger setOrientation, which hides the toolbar in landscape
 * and asks every fragment to manage fullscreen.
 */
package com.meldarix.htatv.ui.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.meldarix.htatv.R;
import com.meldarix.htatv.core.data.grid.Channel;
import com.meldarix.htatv.core.data.grid.ChannelType;

import java.util.ArrayList;
import java.util.List;

public class LiveChannelActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, OnChannelChangedListener {

    private static final String TAG = "LiveChannelActivity";
    private static final String EXTRA_CHANNEL_TYPE = TAG + ".EXTRA_CHANNEL_TYPE";
    private static final String EXTRA_CHANNELS = TAG + ".EXTRA_CHANNELS";
    private static final String EXTRA_CHANNEL_ID = TAG + ".EXTRA_CHANNEL_ID";

    private Toolbar toolbar;
    private ChannelPagerAdapter adapter;
    private ViewPager pager;
    private OrientationEventListener orientationEventListener;


    public static void show(Context cxt, ChannelType type, ArrayList<Channel> channels, int channelId) {
        Intent intent = new Intent(cxt, LiveChannelActivity.class);
        // The type travels as its ordinal and onCreate turns it back into the enum through
        // values(); a missing extra means TV.
        intent.putExtra(EXTRA_CHANNEL_TYPE, type.ordinal());
        intent.putParcelableArrayListExtra(EXTRA_CHANNELS, channels);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel);

        ChannelType type = ChannelType.values()[getIntent().getIntExtra(EXTRA_CHANNEL_TYPE, ChannelType.TV.ordinal())];
        ArrayList<Channel> items = getIntent().getParcelableArrayListExtra(EXTRA_CHANNELS);
        // An id that matches no channel, including the default -1 when no id was passed, shows an
        // error and closes the screen before any view is set up.
        Channel item = findChannel(items, getIntent().getIntExtra(EXTRA_CHANNEL_ID, -1));
        if (item == null) {
            Toast.makeText(this, R.string.channel_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Setup actionbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(item.title); // set title bar
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Setup and attach a pager adapter
        adapter = new ChannelPagerAdapter(getSupportFragmentManager(), new ArrayList<>(items), type);
        pager = findViewById(R.id.channel_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        // This runs after the toolbar is assigned because setOrientation changes the toolbar's
        // visibility.
        setOrientation(getResources().getConfiguration().orientation);

        // This listener figures out which way the device is rotated and sets the orientation
        // accordingly
        orientationEventListener = new OrientationEventListener(LiveChannelActivity.this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Angles within 9 degrees of 90 or 270 count as landscape, and 0–9 counts as
                // portrait. For example 95 is landscape, and 350 and an unknown angle (lying flat)
                // are neither.
                boolean isLandscape = (Math.abs(orientation - 90) < 10) || (Math.abs(orientation - 270) < 10);
                boolean isPortrait = orientation != ORIENTATION_UNKNOWN && Math.abs(orientation) < 10;

                int requestedOrientation = getRequestedOrientation();
                // A requested lock to the other orientation is kept; otherwise the request returns
                // to sensor control. For example, if landscape is requested while the device is
                // held upright, nothing changes, and once the device is turned to landscape the
                // request is reset to SCREEN_ORIENTATION_SENSOR.
                if ((isPortrait && (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))
                        || (isLandscape && (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)))
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                // This reapplies toolbar and fullscreen state on every sensor reading, whether or
                // not the request changed.
                setOrientation(getResources().getConfiguration().orientation);
            }
        };
        orientationEventListener.enable();

        // Kick start the chain
        goToPage(items.indexOf(item));
    }

    /**
     * Updates the toolbar and the channel fragments for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setOrientation(newConfig.orientation);
    }

    private Channel findChannel(List<Channel> items, int channelId) {
        for (Channel item : items) {
            if (item.id == channelId)
                return item;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both fields are null when onCreate returned early because the channel was not found.
        if (pager != null)
            pager.removeOnPageChangeListener(this);
        if (orientationEventListener != null)
            orientationEventListener.disable();
        orientationEventListener = null;
    }


    //region: OnPageChangedListener, OnChannelChangedListener
    private void setOrientation(int newConfigOrientation) {
        // Only ORIENTATION_LANDSCAPE hides the toolbar; portrait and undefined both show it.
        boolean isLiveLandscape = (newConfigOrientation == Configuration.ORIENTATION_LANDSCAPE);
        toolbar.setVisibility(isLiveLandscape ? View.GONE : View.VISIBLE);

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            ((LiveChannelFragment) f).manageFullscreen();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //nothing
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //nothing
    }

    @Override
    public void onPageSelected(int position) {
        getSupportActionBar().setTitle(adapter.getPageTitle(position));
    }

    @Override
    public void onPreviousChannel() {
        // Clamped at the first page: from position 0 it stays at 0, and from 3 it goes to 2.
        goToPage(pager.getCurrentItem() == 0 ? pager.getCurrentItem() : pager.getCurrentItem() - 1);
    }

    @Override
    public void onNextChannel() {
        // Clamped at the last page: with 5 channels, position 4 stays at 4.
        goToPage(pager.getCurrentItem() == adapter.getCount() - 1 ? pager.getCurrentItem() : pager.getCurrentItem() + 1);
    }

    @Override
    public void onChannelSelected(int channelId) {
        // An unknown id sends the pager to position 0, because findPosition falls back to it.
        goToPage(adapter.findPosition(channelId));
    }

    private void goToPage(int position) {
        // onPageSelected is also called directly, so the title is set even when the position
        // equals the current page and the pager reports no change, as at either end of the list.
        pager.setCurrentItem(position);
        onPageSelected(position);
    }
    //endregion
}
