/*
 * Runs the launch sequence. When the device reports a connection, it fetches the user's country
 * and a remote config together, stores the backend URL and country code, and then compares the
 * server's app version with the installed one. The result leads to an update dialog, the
 * onboarding flow or the main screen. Offline, it shows a message, then an indefinite snackbar
 * whose retry button repeats the same online check. The subscription of the step in progress is
 * kept in launchTask, which onDestroy disposes.
 */
package com.meldarix.htatv.ui.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.meldarix.htatv.BuildConfig;
import com.meldarix.htatv.R;
import com.meldarix.htatv.core.api.Content;
import com.meldarix.htatv.core.api.Country;
import com.meldarix.htatv.core.api.EbConfig;
import com.meldarix.htatv.core.data.config.ConfigItem;
import com.meldarix.htatv.core.prefs.Prefs;
import com.meldarix.htatv.ui.onboarding.OnboardingActivity;
import com.meldarix.htatv.ui.root.RootActivity;
import com.meldarix.htatv.utils.network.NetworkUtils;
import com.meldarix.htatv.utils.store.StoreHelper;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Reassigned as the launch moves from the first fetch to the version check or to a retry;
     * onDestroy disposes whichever subscription it holds at that moment.
     */
    private Disposable launchTask;

    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        if (NetworkUtils.isOnline(this)) {
            launchTask = defaultLaunch();
        } else {
            launchTask = noLaunch();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        launchTask.dispose();
    }

    private Disposable defaultLaunch() {
        // zip emits only after all three sources have emitted, so the splash stays up for at least
        // two seconds even when both requests answer sooner; an error from any source goes to
        // exit.
        return Observable.zip(
                Observable.timer(2, TimeUnit.SECONDS), Country.countryApi().getCountry(), EbConfig.configApi().getConfig(),
                (tick, country, config) -> new Pair<>(country, config)
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(pair -> {
                // Applied to Content before checkVersion calls Content.contentApi, and also saved
                // to Prefs together with the country code.
                Content.setUrl(pair.second.backendUrl);
                Prefs.from(this).setBackendUrl(pair.second.backendUrl);
                Prefs.from(this).saveCountry(pair.first.code);

                checkVersion();
            }, this::exit);
    }
    /**
     * Runs when the offline delay ends: hides the progress indicator and waits on an indefinite
     * snackbar whose retry shows the indicator again and repeats the online check.
     */
    private void noNetwork() {
        findViewById(R.id.splash_progress).setVisibility(View.INVISIBLE);

        showRetrySnackbar(this, R.string.no_network_error, (v) -> {
            findViewById(R.id.splash_progress).setVisibility(View.VISIBLE);
            processState();
        });
    }

    private void processState() {
        if (NetworkUtils.isOnline(this)) {
            launchTask = defaultLaunch();
        } else {
            launchTask = noLaunch();
        }
    }

    /**
     * The snackbar stays until its action is tapped; the action dismisses the snackbar first and
     * then passes the clicked view to retry.
     */
    public static void showRetrySnackbar(@NonNull Activity activity, @StringRes int message, @NonNull View.OnClickListener retry) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.no_network_dialog_confirm, (v) -> {
            snackbar.dismiss();
            retry.onClick(v);
        });
        snackbar.show();
    }

    private Disposable noLaunch() {
        // Waits two seconds and then calls noNetwork on the main thread; the long no-network
        // snackbar is shown as the wait begins.
        return Completable.timer(2, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .doOnSubscribe((c) -> {
                Snackbar.make(findViewById(android.R.id.content), R.string.no_network_error, Snackbar.LENGTH_LONG).show();
            })
            .doOnError(this::exit)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::noNetwork);
    }

    private void retryInternet() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.no_network_dialog_title)
            .setMessage(R.string.no_network_dialog_content)
            .setCancelable(false)
            .setNegativeButton(R.string.no_network_dialog_close, (d, w) -> {
                d.dismiss();
                finish();
            })
            .setPositiveButton(R.string.no_network_dialog_confirm, (d, w) -> {
                if (NetworkUtils.isOnline(this)) {
                    launchTask = defaultLaunch();
                } else {
                    launchTask = noLaunch();
                }
                d.dismiss();
            })
            .create()
            .show();
    }

    private void checkVersion() {
        // Held as the launch task, so leaving the screen also stops the version check.
        launchTask = Content.contentApi(this).getConfig()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> {
                // Only the first item flagged as the app version is used, because the loop breaks
                // right after handling it.
                boolean found = false;

                for (ConfigItem item : response) {
                    if (item.isAppVersion()) {
                        found = true;

                        // A newer version on the server than the installed one asks for an update
                        if (item.value > BuildConfig.VERSION_CODE) {
                            // For example, a server value of 42 against an installed code of 40
                            // lands here, while 40 or 38 would proceed.
                            showUpdateDialog();
                        } else {
                            proceed();
                        }

                        break;
                    }
                }

                // A config list without the version item is handled like a failed request.
                if (!found) {
                    exit(new RuntimeException("Can't find APP_VERSION in /configs"));
                }
            }, this::exit);
    }

    /**
     * Sends first-time users to onboarding and everyone else to the root screen, then finishes so
     * that going back does not return to the splash.
     */
    private void proceed() {
        if (Prefs.from(this).hasSeenOnboarding()) {
            RootActivity.show(this);
        } else {
            OnboardingActivity.show(this);
        }

        finish();
    }

    /**
     * Shared failure path for the launch requests: logs the error, shows a short toast and closes
     * the screen.
     */
    private void exit(@NonNull Throwable error) {
        Log.e(TAG, error.toString());
        Toast.makeText(this, R.string.loading_model_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Both buttons close the splash; the update button first opens the store through StoreHelper.
     */
    private void showUpdateDialog() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.update_dialog_title)
            .setMessage(R.string.update_dialog_message)
            .setNegativeButton(R.string.close, (d, w) -> {
                d.dismiss();
                finish();
            })
            .setPositiveButton(R.string.update, (d, w) -> {
                StoreHelper.open(this);
                d.dismiss();
                finish();
            })
            .create()
            .show();
    }
}
