/*
 * Hosts the app's bottom navigation and swaps the content area between an about screen and two
 * channel grids, one for TV and one for radio. Tapping a tab and restoring the screen both go
 * through goToSection. That method records the chosen menu id, so onSaveInstanceState can store it
 * and onCreate can select it again after the activity is recreated.
 */
package com.meldarix.htatv.ui.root;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.meldarix.htatv.R;
import com.meldarix.htatv.core.data.grid.ChannelType;
import com.meldarix.htatv.ui.about.AboutFragment;
import com.meldarix.htatv.ui.grid.GridFragment;

public class RootActivity extends AppCompatActivity {

    private static final String TAG = RootActivity.class.getSimpleName();
    /**
     * Bundle key for the selected section, prefixed with the simple class name, giving
     * RootActivity.ARG_CURRENT_SECTION.
     */
    private static final String ARG_CURRENT_SECTION = TAG + ".ARG_CURRENT_SECTION";

    public static void show(@NonNull Context context) {
        context.startActivity(new Intent(context, RootActivity.class));
    }

    /**
     * Menu item id of the section now shown; a fresh launch with no saved state starts on the TV
     * tab.
     */
    private int currentSection;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root);

        BottomNavigationView navigation = findViewById(R.id.root_navigation);
        navigation.setOnNavigationItemSelectedListener(item -> {
            goToSection(item.getItemId());
            // Returning true lets the bar show the tapped item as selected.
            return true;
        });

        currentSection = savedInstanceState == null
            ? R.id.navigation_tv : savedInstanceState.getInt(ARG_CURRENT_SECTION);

        // Highlights the restored tab in the bar before the matching fragment is loaded on the
        // next line.
        navigation.setSelectedItemId(currentSection);
        goToSection(currentSection);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_CURRENT_SECTION, currentSection);
    }

    private void goToSection(@IdRes int section) {
        currentSection = section;

        // Any section other than about or radio falls back to the TV grid
        Fragment fragment;
        if (section == R.id.navigation_about) {
            fragment = AboutFragment.newInstance();
        } else if (section == R.id.navigation_radio) {
            fragment = GridFragment.newInstance(ChannelType.RADIO);
        } else {
            fragment = GridFragment.newInstance(ChannelType.TV);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Pops the top back-stack entry, if there is one, before the swap; the replace below is
        // not added to the back stack.
        fragmentManager.popBackStackImmediate();

        // The new fragment takes the place of whatever is in root_content and is tagged with TAG,
        // so the current section can be looked up by that name.
        fragmentManager.beginTransaction()
            .replace(R.id.root_content, fragment, TAG)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .commit();
    }
}
