package com.meldarix.htatv.ui.splash;

import static com.meldarix.htatv.StandIn.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import com.meldarix.htatv.R;
import com.meldarix.htatv.StandIn;
import com.meldarix.htatv.core.prefs.Prefs;
import com.meldarix.htatv.ui.onboarding.OnboardingActivity;
import com.meldarix.htatv.ui.root.RootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static ConnectivityManager offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return connectivity;
    }

    private static String nextActivity(SplashActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launchSavesCountryAndBackendThenOpensOnboarding() throws Exception {
        long start = System.currentTimeMillis();
        SplashActivity activity = launch();
        runUntil(activity::isFinishing, 20_000);

        assertTrue(System.currentTimeMillis() - start >= 2000);
        Prefs prefs = Prefs.from(activity);
        assertEquals("FR", prefs.getCountry());
        assertEquals("https://www.vendor.example/api/", prefs.getBackendUrl());
        assertTrue(StandIn.log().contains("GET /api/configs"));
        assertEquals(OnboardingActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void launchAfterOnboardingOpensRoot() throws Exception {
        Prefs.from(RuntimeEnvironment.getApplication()).setOnBoardingShown();
        SplashActivity activity = launch();
        runUntil(activity::isFinishing, 20_000);
        assertEquals(RootActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void newerVersionAsksForUpdate() throws Exception {
        StandIn.writeData("configs.json", "[{\"id\": 1, \"key\": \"APP_VERSION\", \"value\": 21}]");
        SplashActivity activity = launch();
        runUntil(() -> ShadowAlertDialog.getLatestDialog() != null, 20_000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(activity::isFinishing, 1000);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.meldarix.htatv", store.getDataString());

        SplashActivity closed = launch();
        runUntil(() -> ShadowAlertDialog.getLatestDialog() != dialog, 20_000);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runUntil(closed::isFinishing, 1000);
        assertEquals(null, shadowOf(closed).getNextStartedActivity());
    }

    @Test
    public void missingVersionOrFailingRequestShowsErrorAndCloses() throws Exception {
        String error = RuntimeEnvironment.getApplication().getString(R.string.loading_model_error);
        StandIn.writeData("configs.json", "[{\"id\": 2, \"key\": \"OTHER\", \"value\": 30}]");
        SplashActivity noVersion = launch();
        runUntil(noVersion::isFinishing, 20_000);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextActivity(noVersion));

        ShadowToast.reset();
        new java.io.File(StandIn.DATA.toFile(), "configs.json").delete();
        SplashActivity failing = launch();
        runUntil(failing::isFinishing, 20_000);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextActivity(failing));
    }

    @Test
    public void offlineShowsSnackbarsThenRetryLaunches() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = offline();

        SplashActivity activity = launch();
        String noNetwork = context.getString(R.string.no_network_error);
        runUntil(() -> noNetwork.equals(snackbarText(activity)), 1000);
        runUntil(() -> findById(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action) != null
                && activity.findViewById(R.id.splash_progress).getVisibility() == View.INVISIBLE, 10_000);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        findById(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action).performClick();
        runUntil(activity::isFinishing, 20_000);
        assertEquals(OnboardingActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void leavingDuringTheVersionCheckOpensNothing() throws Exception {
        int before = StandIn.log().length();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        runUntil(() -> Prefs.from(activity).getBackendUrl() != null, 20_000);
        controller.pause().stop().destroy();
        runUntil(() -> StandIn.log().substring(before).contains("GET /api/configs"), 10_000);
        Thread.sleep(500);
        runUntil(() -> true, 0);
        assertEquals(null, nextActivity(activity));
    }

    @Test
    public void offlineNoticeShowsAtOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        offline();
        // Work on the io threads waits, so only what the main thread does shows.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> new TestScheduler());
        try {
            SplashActivity activity = launch();
            runUntil(() -> true, 0);
            assertEquals(context.getString(R.string.no_network_error), snackbarText(activity));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    private static String snackbarText(SplashActivity activity) {
        View text = findById(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private static View findById(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
