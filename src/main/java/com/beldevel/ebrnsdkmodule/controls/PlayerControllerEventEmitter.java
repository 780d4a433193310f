/*
 * Pushes player commands from native code to JavaScript as named device events. A single shared
 * instance holds the RCTDeviceEventEmitter of the first ReactContext passed to
 * playerControllerEventEmitter. Each public method packs its values into a WritableMap under fixed
 * keys, or sends no map at all, and routes it through sendEvent, whose name parameter is limited
 * to the six event constants.
 */
package com.beldevel.ebrnsdkmodule.controls;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used to send made actions/events from Java to JavaScript
 */
public class PlayerControllerEventEmitter {

    /**
     * Created on the first request and then kept in this static field; nothing shown here resets
     * it.
     */
    private static PlayerControllerEventEmitter instance;

    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

    private PlayerControllerEventEmitter(ReactContext context) {
        eventEmitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    public static PlayerControllerEventEmitter playerControllerEventEmitter(ReactContext context) {
        // The context matters only on the first call; afterwards the stored emitter is returned
        // whatever context is passed.
        if (instance == null)
            instance = new PlayerControllerEventEmitter(context);
        return instance;
    }


    private static final String EVENT_CHANGE_RESOURCE = "onChangeResource";
    private static final String EVENT_PLAY = "onPlay";
    private static final String EVENT_PAUSE = "onPause";
    private static final String EVENT_SEEK = "onSeek";
    private static final String EVENT_SWITCH_FULL_SCREEN = "onSwitchFullScreen";
    private static final String EVENT_SWITCH_RESOLUTION = "onSwitchResolution";

    /**
     * Lint uses this annotation to flag event names outside these six constants; SOURCE retention
     * means it leaves nothing behind at runtime.
     */
    @StringDef({
            EVENT_CHANGE_RESOURCE,
            EVENT_PLAY,
            EVENT_PAUSE,
            EVENT_SEEK,
            EVENT_SWITCH_FULL_SCREEN,
            EVENT_SWITCH_RESOLUTION
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayerControllerEvent {
    }

    /**
     * Send an event
     *
     * @param eventName The name of the event
     * @param args      The arguments of the event
     */
    private void sendEvent(@PlayerControllerEvent String eventName, @Nullable WritableMap args) {
        eventEmitter.emit(eventName, args);
    }

    // Native to ReactNative bridge

    public void changeResource(String videoUri, String videoTitle) {
        WritableMap args = Arguments.createMap();
        args.putString("videoUri", videoUri);
        args.putString("videoTitle", videoTitle);
        sendEvent(EVENT_CHANGE_RESOURCE, args);
    }

    public void pause() {
        // Pause and play carry no payload, so JavaScript listeners receive null arguments.
        sendEvent(EVENT_PAUSE, null);
    }

    public void play() {
        sendEvent(EVENT_PLAY, null);
    }

    public void seek(long millis) {
        WritableMap args = Arguments.createMap();
        // Converts milliseconds to fractional seconds, e.g. 1500 becomes 1.5; dividing by a double
        // keeps the fraction that integer division would drop.
        args.putDouble("seekTime", millis / 1000d);
        sendEvent(EVENT_SEEK, args);
    }

    public void switchFullScreen(boolean switchFullScreen) {
        WritableMap args = Arguments.createMap();
        args.putBoolean("switchFullScreen", switchFullScreen);
        sendEvent(EVENT_SWITCH_FULL_SCREEN, args);
    }

    public void switchResolution(boolean isAuto, int height) {
        WritableMap args = Arguments.createMap();
        // Both values are always sent together, so height goes out unchanged even when isAuto is
        // true.
        args.putBoolean("isAuto", isAuto);
        args.putInt("height", height);
        sendEvent(EVENT_SWITCH_RESOLUTION, args);
    }
}
