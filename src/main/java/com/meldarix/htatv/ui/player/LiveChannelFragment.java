/*
 * Shows one channel as a page: a player for its stream, previous/next/fullscreen controls, a row
 * of recently played channels of the same type, and a rotating ad banner. onViewCreated reads the
 * channel list, position and type that newInstance stored, wires the views, starts the ad fetch
 * and applies the fullscreen layout. Playback starts and stops on visibility hints, onStart/onStop
 * and phone call state. Each start builds a fresh player manager and each stop releases it. The
 * host activity must implement OnChannelChangedListener, which receives the navigation clicks.
 */
package com.meldarix.htatv.ui.player;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.beldevel.ebrnsdkmodule.EBPlayerManager;
import com.google.android.exoplayer2.ui.PlayerView;
import com.meldarix.htatv.R;
import com.meldarix.htatv.core.ads.AdHelper;
import com.meldarix.htatv.core.api.Content;
import com.meldarix.htatv.core.data.grid.Ad;
import com.meldarix.htatv.core.data.grid.Channel;
import com.meldarix.htatv.core.data.grid.ChannelType;
import com.meldarix.htatv.core.prefs.Prefs;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LiveChannelFragment extends Fragment {

  private static final String TAG = "LiveChannelFragment";
  /**
   * At most this many recent channels are listed, not counting the current one.
   */
  private static final int RECENT_CHANNELS_COUNT = 5;
  /**
   * Seconds each ad stays on screen; also the delay before the first switch.
   */
  private static final int AD_DURATION_IN_SECONDS = 5;
  private static final String ARG_CHANNELS = TAG + ".ARG_CHANNELS";
  private static final String ARG_POSITION = TAG + ".ARG_POSITION";
  private static final String ARG_CHANNEL_TYPE = TAG + ".ARG_CHANNEL_TYPE";

  private List<Channel> channels;
  private Channel currentChannel;
  private ChannelType type;
  private ViewGroup playerContainer;
  private PlayerView playerView;
  private View controls;
  private OnChannelChangedListener channelChangedListener;
  private boolean pausedForCall;
  /**
   * Last value given to setUserVisibleHint; combined with isVisible() to decide whether this page
   * may play.
   */
  private boolean visible;
  /**
   * Set when manageFullscreen runs before playerContainer is found; the next startPlayer applies
   * the layout once and clears the flag.
   */
  private boolean shouldFullscreen = false;
  /**
   * Shared by the rotation timer and the click handler, so a tap opens the ad currently on screen.
   */
  private int currentAdIndex;
  /**
   * Non-null only while playing; stopPlayer releases it and nulls it, so extra stops do nothing.
   */
  private EBPlayerManager playerManager;
  private Disposable adsFetchTask;
  private Disposable adsTask;
  private PhoneStateListener phoneStateListener;
  // Picasso holds targets weakly, so the page keeps the ones of the logo and the ad being loaded.
  private Target artworkTarget;
  private Target adTarget;

  /**
   * The type is stored by ordinal and read back the same way, so the order of ChannelType
   * constants must stay stable; position must be a valid index into channels or onViewCreated
   * throws.
   */
  public static LiveChannelFragment newInstance(@NonNull List<Channel> channels,
                                                int position,
                                                @NonNull ChannelType type) {
    LiveChannelFragment fragment = new LiveChannelFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList(ARG_CHANNELS, new ArrayList<>(channels));
    args.putInt(ARG_POSITION, position);
    args.putInt(ARG_CHANNEL_TYPE, type.ordinal());
    fragment.setArguments(args);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.channel_pager_item, container, false);
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Started here, before any startPlayer can build a player manager.
    EBPlayerManager.initInBackground(getActivity());
    Bundle args = getArguments();
    channels = args.getParcelableArrayList(ARG_CHANNELS);
    // Falls back to TV when no type was stored.
    type = ChannelType.values()[args.getInt(ARG_CHANNEL_TYPE, ChannelType.TV.ordinal())];
    currentChannel = channels.get(args.getInt(ARG_POSITION));
    TextView description = view.findViewById(R.id.channel_description);
    description.setText(currentChannel.description);
    // loadPlayer must run before manageFullscreen, since it sets playerContainer; with it set,
    // manageFullscreen applies the layout immediately instead of deferring.
    loadPlayer();
    loadControls();
    loadRecent();
    fetchChannelAds();
    manageFullscreen();
    // Only a page that is currently visible stops for a call. It restarts on idle only if this
    // listener paused it and the page is shown, so a page that was never playing is not started;
    // a page in the background starts again from onStart.
    phoneStateListener = new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
          if (visible) {
            pausedForCall = true;
            stopPlayer();
          }
        } else if (visible && pausedForCall && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
          startPlayer();
        }
      }
    };
    TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    // Unregistered in onDestroyView with LISTEN_NONE; without that the listener would outlive the
    // view.
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
  }

  private void fetchChannelAds() {
    // Fetches the channel again by id, turns it into targeted ads off the main thread, and hands
    // them to loadAds on the main thread; errors are only logged, leaving the banner at its layout
    // size.
    adsFetchTask = Content.contentApi(getContext())
        .getChannel(currentChannel.id)
        .map((ch) -> ch.getTargetedAds(getContext()))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::loadAds,
            e -> Log.e(TAG, "Error loading ads: " + e.getMessage()));
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // An activity that does not implement OnChannelChangedListener makes attaching fail with
    // ClassCastException.
    channelChangedListener = (OnChannelChangedListener) getActivity();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    boolean wasVisible = visible;
    visible = isVisibleToUser;
    if (wasVisible && !visible) {
      stopPlayer();
    } else if (visible && !wasVisible && isVisible()) {
      startPlayer();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Restarts playback on returning to the foreground, but only for the page in view.
    if (visible && isVisible()) {
      startPlayer();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (visible && isVisible()) {
      stopPlayer();
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    channelChangedListener = null;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Disposed first so loadAds and the rotation timer never touch a destroyed view.
    if (adsFetchTask != null) {
      adsFetchTask.dispose();
    }
    if (adsTask != null) {
      adsTask.dispose();
    }
    TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    phoneStateListener = null;
    // Releases the player even if onStop already did; stopPlayer tolerates a null manager.
    stopPlayer();
  }

  @SuppressWarnings("ConstantConditions")
  private void loadPlayer() {
    playerContainer = getView().findViewById(R.id.player_container);
    playerView = getView().findViewById(R.id.player);
    // The logo becomes the player's default artwork; if loading fails, the player keeps its
    // current artwork.
    Picasso.get()
        .load(currentChannel.logoUrl)
        .into(artworkTarget = new Target() {
          @Override
          public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            playerView.setDefaultArtwork(new BitmapDrawable(getResources(), bitmap));
          }

          @Override
          public void onBitmapFailed(Exception e, Drawable errorDrawable) {

          }

          @Override
          public void onPrepareLoad(Drawable placeHolderDrawable) {

          }
        });
  }

  private void startPlayer() {
    // Every start records the channel as recent for its type, including restarts after a call or
    // on returning to the app.
    Prefs.from(getContext())
        .saveRecentChannel(type, currentChannel.id);
    // Playing again, so the end of a call has nothing left to restart.
    pausedForCall = false;
    // A new manager is built on each start because stopPlayer releases and drops the previous one.
    playerManager = EBPlayerManager.Builder.ebPlayerManager()
        .setStreamTitle(currentChannel.title)
        .setStreamUrl(currentChannel.url)
        .setConfigUrl("https://player-config.example/android/app/config.json")
        .build();
    playerManager.attachTo(playerView);
    playerManager.start(getActivity());
    // Applies a fullscreen layout that was requested before the views existed.
    if (shouldFullscreen) {
      shouldFullscreen = false;
      manageFullscreen();
    }
  }

  private void stopPlayer() {
    if (playerManager != null) {
      playerManager.release();
      playerManager = null;
    }
  }

  @SuppressWarnings("ConstantConditions")
  public void manageFullscreen() {
    // A requested portrait lock never goes fullscreen and a landscape lock always does. Any other
    // request follows the current configuration; for example, unspecified on a device held
    // sideways gives fullscreen.
    int orientation = getActivity().getRequestedOrientation();
    int screenOrientation = getResources().getConfiguration().orientation;
    boolean fullscreen = (orientation != SCREEN_ORIENTATION_PORTRAIT)
        && ((orientation == SCREEN_ORIENTATION_LANDSCAPE)
        || (screenOrientation == Configuration.ORIENTATION_LANDSCAPE));
    if (playerContainer == null) {
      shouldFullscreen = true;
    } else {
      layoutFullscreen(fullscreen);
    }
  }

  /**
   * Fullscreen hides the system bars with sticky immersive flags, stretches the player container
   * to its parent and hides the rest of the page. Otherwise only the layout-stable flag remains,
   * the height returns to player_height and the content shows again.
   */
  @SuppressWarnings("ConstantConditions")
  private void layoutFullscreen(boolean fullscreen) {
    // Fullscreen handling
    getActivity()
        .getWindow()
        .getDecorView()
        .setSystemUiVisibility(fullscreen ?
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    int playerHeight = getContext()
        .getResources()
        .getDimensionPixelSize(R.dimen.player_height);
    ViewGroup.LayoutParams playerParams = playerContainer.getLayoutParams();
    playerParams.height = fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT : playerHeight;
    playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    playerContainer.setLayoutParams(playerParams);
    getView().findViewById(R.id.channel_pager_item_content)
        .setVisibility(fullscreen ? View.GONE : View.VISIBLE);
  }

  @SuppressWarnings("ConstantConditions")
  private void loadControls() {
    controls = getView().findViewById(R.id.controls);
    // Tapping the controls overlay shows or hides its buttons.
    controls.setOnClickListener((view) -> {
      toggleControlsVisibility();
    });
    controls.findViewById(R.id.controls_previous)
        .setOnClickListener((view) -> {
          // The listener is null after onDetach, so clicks then do nothing.
          if (channelChangedListener != null) {
            channelChangedListener.onPreviousChannel();
          }
        });
    controls.findViewById(R.id.controls_next)
        .setOnClickListener((view) -> {
          if (channelChangedListener != null) {
            channelChangedListener.onNextChannel();
          }
        });
    controls.findViewById(R.id.controls_fullscreen)
        .setOnClickListener((view) -> {
          // Locks the orientation opposite to the current one; because it is a lock,
          // manageFullscreen then follows this request rather than the device's position.
          int orientation = getResources().getConfiguration().orientation
              == Configuration.ORIENTATION_LANDSCAPE ? SCREEN_ORIENTATION_PORTRAIT
              : SCREEN_ORIENTATION_LANDSCAPE;
          getActivity().setRequestedOrientation(orientation);
        });
  }

  private void toggleControlsVisibility() {
    // Only an alpha of exactly 1 counts as shown, so a tap during a fade-out treats the controls
    // as hidden and fades them back in.
    boolean wasVisible = controls.getAlpha() == 1;
    ObjectAnimator animator = ObjectAnimator.ofFloat(controls, "alpha", wasVisible ? 0 : 1)
        .setDuration(400);
    animator.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            // Buttons appear before fading in and are removed after fading out, so invisible
            // buttons take no taps while the overlay stays tappable.
            if (!wasVisible) {
              controls.findViewById(R.id.controls_next)
                  .setVisibility(View.VISIBLE);
              controls.findViewById(R.id.controls_previous)
                  .setVisibility(View.VISIBLE);
              controls.findViewById(R.id.controls_fullscreen)
                  .setVisibility(View.VISIBLE);
            }
          }

          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (wasVisible) {
              controls.findViewById(R.id.controls_next)
                  .setVisibility(View.GONE);
              controls.findViewById(R.id.controls_previous)
                  .setVisibility(View.GONE);
              controls.findViewById(R.id.controls_fullscreen)
                  .setVisibility(View.GONE);
            }
          }
        });
    animator.start();
  }

  @SuppressWarnings("ConstantConditions")
  private void loadRecent() {
    LinearLayout recent = getView().findViewById(R.id.recent_channels);
    TextView recentTitle = getView().findViewById(R.id.recent_channels_title);
    // Keeps the stored order, skips the current channel and skips ids absent from this page's
    // list. For example, ids [7, 3, 9] with current channel 3 show 7, then 9.
    List<Integer> recentIds = Prefs.from(getContext()).getRecentChannels(type);
    recent.removeAllViews();
    if (recentIds.isEmpty()) {
      recent.setVisibility(View.GONE);
      recentTitle.setVisibility(View.GONE);
    } else {
      recentTitle.setText(type == ChannelType.TV ? R.string.recently_viewed : R.string.recently_listened);
      int count = 0;
      for (Integer id : recentIds) {
        if (id == currentChannel.id) {
          continue;
        }
        for (Channel ch : channels) {
          if (ch.id == id) {
            addToRecent(recent, ch);
            count++;
            if (count >= RECENT_CHANNELS_COUNT) {
              // Stops the whole loop once RECENT_CHANNELS_COUNT entries are added.
              return;
            }
          }
        }
      }
    }
  }

  private void addToRecent(LinearLayout recent, Channel ch) {
    View recentItem = LayoutInflater.from(getContext())
        .inflate(R.layout.recent_channel_item, recent, false);
    recentItem.setOnClickListener((v) -> {
      // Asks the host activity to switch to this channel.
      channelChangedListener.onChannelSelected(ch.id);
    });
    ImageView recentItemLogo = recentItem.findViewById(R.id.recent_channel_logo);
    Picasso.get()
        .load(ch.logoUrl)
        .into(recentItemLogo);
    recent.addView(recentItem);
  }

  @SuppressWarnings("ConstantConditions")
  private void loadAds(List<Ad> ads) {
    ImageView channelAd = getView().findViewById(R.id.channel_ad);
    // With no ads, the banner collapses to zero height.
    if (ads.isEmpty()) {
      ViewGroup.LayoutParams params = channelAd.getLayoutParams();
      params.height = 0;
      channelAd.setLayoutParams(params);
    } else {
      currentAdIndex = 0;
      channelAd.setOnClickListener((view) -> {
        AdHelper.clickOn(ads.get(currentAdIndex), getContext());
      });
      displayAd(ads.get(currentAdIndex), channelAd);
      // Rotation runs only with two or more ads. With three, ad 0 shows at once, ad 1 at 5 s, ad 2
      // at 10 s and ad 0 again at 15 s, wrapping by the modulo.
      if (ads.size() > 1) {
        adsTask = Observable.interval(AD_DURATION_IN_SECONDS, AD_DURATION_IN_SECONDS, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((elapsedSeconds) -> {
                  currentAdIndex++;
                  currentAdIndex %= ads.size();
                  displayAd(ads.get(currentAdIndex), channelAd);
                },
                (e) -> Log.e(TAG, "Error: " + e.getMessage()));
      }
    }
  }

  private void displayAd(final Ad ad, final ImageView adView) {
    // The first ad loads straight into the empty view. Later ads go through a target so the old
    // image can fade out (200 ms), be swapped together with its background colour, then fade back
    // in (200 ms).
    if (adView.getDrawable() == null) {
      Picasso.get()
          .load(ad.pictureUrl)
          .into(adView);
      // The colour string is parsed by Color.parseColor; null gives a transparent background.
      adView.setBackgroundColor(ad.backgroundColor == null ? Color.TRANSPARENT
          : Color.parseColor(ad.backgroundColor));
    } else {
      Picasso.get()
          .load(ad.pictureUrl)
          .into(adTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
              ObjectAnimator fadeOut = ObjectAnimator.ofFloat(adView, "alpha", 0)
                  .setDuration(200);
              fadeOut.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                      super.onAnimationEnd(animation);
                      adView.setImageBitmap(bitmap);
                      adView.setBackgroundColor(ad.backgroundColor == null ? Color.TRANSPARENT
                          : Color.parseColor(ad.backgroundColor));
                      ObjectAnimator.ofFloat(adView, "alpha", 1)
                          .setDuration(200)
                          .start();
                    }
                  });
              fadeOut.start();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
          });
    }
  }
}
