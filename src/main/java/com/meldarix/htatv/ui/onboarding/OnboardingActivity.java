/*
 * Shows a fixed two-page onboarding slider with a circle indicator and a Next button, then hands
 * off to the root screen. The pager adapter builds one fragment per page index. Next and Back move
 * the shared pager one page either way. Next on the last page records in preferences that
 * onboarding was shown, starts the root screen and closes this one.
 */
package com.meldarix.htatv.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldarix.htatv.R;
import com.meldarix.htatv.core.prefs.Prefs;
import com.meldarix.htatv.ui.root.RootActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class OnboardingActivity extends AppCompatActivity {

    /**
     * Number of pages; it also decides when Next finishes instead of advancing, since the last
     * index is PAGE_COUNT-1.
     */
    private static final int PAGE_COUNT = 2;

    private ViewPager pager;


    public static void show(Context cxt) {
        cxt.startActivity(new Intent(cxt, OnboardingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding);

        PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        CirclePageIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        Button nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(view -> {
            // With two pages, Next on page 0 moves to page 1, and Next on page 1 calls exit().
            if (pager.getCurrentItem() < (PAGE_COUNT-1))
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            else
                exit();
        });
    }

    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }


    private void exit() {
        // The flag is saved before leaving, and finish() removes this screen so Back from the root
        // screen does not come back here.
        Prefs.from(this).setOnBoardingShown();
        RootActivity.show(this);
        finish();
    }

    /**
     * Creates pages on demand; each page fragment receives only its index.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return OnboardingFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
