package com.meldarix.htatv.ui.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.meldarix.htatv.R;
import com.meldarix.htatv.StandIn;
import com.meldarix.htatv.core.prefs.Prefs;
import com.meldarix.htatv.ui.about.AboutFragment;
import com.meldarix.htatv.ui.grid.GridFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    private ActivityController<RootActivity> controller;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Prefs.from(RuntimeEnvironment.getApplication()).setBackendUrl("https://www.vendor.example/api/");
        controller = Robolectric.buildActivity(RootActivity.class).setup();
    }

    private Fragment section() {
        ShadowLooper.idleMainLooper();
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.root_content);
    }

    private void select(int item) {
        BottomNavigationView navigation = controller.get().findViewById(R.id.root_navigation);
        navigation.setSelectedItemId(item);
    }

    @Test
    public void navigationShowsTvRadioAndAboutAndKeepsTheSectionOnRecreation() throws Exception {
        assertTrue(section() instanceof GridFragment);
        StandIn.runUntil(() -> StandIn.log().contains("GET /api/grids/tv?orientation=portrait"), 10_000);

        select(R.id.navigation_radio);
        assertTrue(section() instanceof GridFragment);
        StandIn.runUntil(() -> StandIn.log().contains("GET /api/grids/radio?orientation=portrait"), 10_000);

        select(R.id.navigation_about);
        assertTrue(section() instanceof AboutFragment);

        controller.recreate();
        assertTrue(section() instanceof AboutFragment);
        BottomNavigationView navigation = controller.get().findViewById(R.id.root_navigation);
        assertEquals(R.id.navigation_about, navigation.getSelectedItemId());
    }

    @Test
    public void aboutOpensItsLinksAndSharesTheStoreLink() {
        select(R.id.navigation_about);
        section();
        RootActivity activity = controller.get();
        String[][] links = {
                {"about_facebook", "https://www.facebook.com/ExampleOperator/"},
                {"about_youtube", "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID/feed"},
                {"about_website", "https://www.tv-provider.example/"}};
        for (String[] link : links) {
            activity.findViewById(activity.getResources().getIdentifier(link[0], "id", activity.getPackageName())).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }

        activity.findViewById(R.id.about_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.meldarix.htatv",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
