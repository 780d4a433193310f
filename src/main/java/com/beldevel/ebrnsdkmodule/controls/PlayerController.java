/*
 * Receives player callbacks from JavaScript through the React Native bridge and forwards them to a
 * PlayerEventListener taken from ReactNativeManager. setEbPlayerEventListener must run first,
 * because until it stores a listener, onBack, onLoad and onProgress return without effect. onLoad
 * and onProgress read optional keys from the argument map, fill in defaults and wrap the values in
 * MediaData before passing them on, while stop hands shutdown of the React root view to the UI
 * thread.
 */
package com.beldevel.ebrnsdkmodule.controls;

import com.beldevel.ebrnsdkmodule.ReactNativeManager;
import com.beldevel.ebrnsdkmodule.listener.MediaData;
import com.beldevel.ebrnsdkmodule.listener.PlayerEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlayerController extends ReactContextBaseJavaModule {

    private static final String TAG = PlayerController.class.getSimpleName();

    private static final String PROP_CURRENT_TIME = "currentTime";
    private static final String PROP_DURATION = "duration";
    private static final String PROP_SEEKABLE_TIME = "seekableTime";
    private static final String PROP_TRACKS_GROUP = "tracksGroup";

    /**
     * Null until setEbPlayerEventListener copies it, so onBack, onLoad and onProgress each check
     * it before forwarding.
     */
    private PlayerEventListener playerEventListener;

    PlayerController(ReactApplicationContext context) {
        super(context);
    }

    private static void stopRootViewApp() {
        ReactNativeManager.rnManager().stopReactRootViewApp();
    }

    @Override
    public Map<String, Object> getConstants() {
        return new HashMap<>();
    }

    @Nonnull
    @Override
    public String getName() {
        // The returned simple class name is the module name JavaScript uses to reach these
        // methods.
        return TAG;
    }

    @ReactMethod
    public void onBack() {
        if (playerEventListener == null)
            return;
        playerEventListener.onBack();
    }

    @ReactMethod
    public void onLoad(@Nullable ReadableMap args) {
        if (args == null)
            return;
        if (playerEventListener == null)
            return;
        // A missing currentTime becomes -1 and a missing duration 0; a missing tracksGroup stays
        // null, which MediaData.loadData turns into an empty track group.
        int currentTime = args.hasKey(PROP_CURRENT_TIME) ? args.getInt(PROP_CURRENT_TIME) : -1;
        int duration = args.hasKey(PROP_DURATION) ? args.getInt(PROP_DURATION) : 0;
        String tracksGroup = args.hasKey(PROP_TRACKS_GROUP) ? args.getString(PROP_TRACKS_GROUP) : null;
        MediaData mediaData = MediaData.loadData(currentTime, duration, tracksGroup);
        playerEventListener.onLoad(mediaData);
    }

    @ReactMethod
    public void onProgress(@Nullable ReadableMap args) {
        if (args == null)
            return;
        if (playerEventListener == null)
            return;
        int currentTime = args.hasKey(PROP_CURRENT_TIME) ? args.getInt(PROP_CURRENT_TIME) : -1;
        // A missing seekableTime defaults to 0, while a missing currentTime again defaults to -1.
        int seekableTime = args.hasKey(PROP_SEEKABLE_TIME) ? args.getInt(PROP_SEEKABLE_TIME) : 0;
        MediaData mediaData = MediaData.progressData(currentTime, seekableTime);
        playerEventListener.onProgress(mediaData);
    }

    @ReactMethod
    public void setEbPlayerEventListener() {
        playerEventListener = ReactNativeManager.rnManager().playerEventListener;
    }

    @ReactMethod
    public void stop() {
        // Bridge methods do not run on the UI thread, so stopping the root view is posted there.
        UiThreadUtil.runOnUiThread(PlayerController::stopRootViewApp);
    }
}
