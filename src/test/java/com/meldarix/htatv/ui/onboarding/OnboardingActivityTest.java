/*
 * Walks the onboarding pager in Robolectric. Next moves forward a page and back moves back,
 * neither finishing the activity nor recording anything. From page 0, two more clicks on next
 * reach the end: the second records that onboarding was seen, starts RootActivity and finishes.
 * Because that second click is the one that finishes, the pager has exactly two pages.
 */
package com.meldarix.htatv.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.meldarix.htatv.R;
import com.meldarix.htatv.core.prefs.Prefs;
import com.meldarix.htatv.ui.root.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    @Test
    public void nextAndBackWalkThePagesThenTheLastNextRecordsOnboardingAndOpensRoot() {
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        OnboardingActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        ImageView image = pager.getChildAt(0).findViewById(R.id.image);
        // The first page's image must have both a drawable and a background.
        assertTrue(image.getDrawable() != null && image.getBackground() != null);

        activity.findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());
        // On page 1, back goes to the previous page instead of leaving the activity.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(!activity.isFinishing() && !Prefs.from(activity).hasSeenOnboarding());
        activity.findViewById(R.id.next).performClick();
        // This click is on the last page, so it finishes onboarding rather than moving on.
        activity.findViewById(R.id.next).performClick();

        assertTrue(Prefs.from(activity).hasSeenOnboarding());
        assertEquals(RootActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
