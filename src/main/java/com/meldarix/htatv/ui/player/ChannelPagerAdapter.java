/*
 * Supplies one live channel fragment per channel in a fixed list, uses each channel title as its
 * page title, and maps channel ids back to pager positions.
 */
package com.meldarix.htatv.ui.player;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.meldarix.htatv.core.data.grid.Channel;
import com.meldarix.htatv.core.data.grid.ChannelType;

import java.util.List;

public class ChannelPagerAdapter extends FragmentPagerAdapter {

    private final List<Channel> items;
    private final ChannelType type;


    public ChannelPagerAdapter(FragmentManager fm, List<Channel> items, ChannelType type) {
        super(fm);
        this.items = items;
        this.type = type;
    }

    @Override
    public Fragment getItem(int position) {
        // Each fragment receives the whole list and its own index rather than a single channel.
        return LiveChannelFragment.newInstance(items, position, type);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).title;
    }

    /**
     * Returns the position of the fragment for the provided channel id
     */
    public int findPosition(int channelId) {
        // Linear scan; an id not in the list falls back to position 0, the first channel.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == channelId)
                return i;
        }
        return 0;
    }
}
