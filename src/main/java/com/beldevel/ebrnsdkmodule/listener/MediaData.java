package com.beldevel.ebrnsdkmodule.listener;

import androidx.annotation.Nullable;

import com.beldevel.ebrnsdkmodule.tracks.AudioTrack;
import com.beldevel.ebrnsdkmodule.tracks.TextTrack;
import com.beldevel.ebrnsdkmodule.tracks.TracksGroup;
import com.beldevel.ebrnsdkmodule.tracks.VideoTrack;
import com.google.gson.Gson;

import java.util.List;

/**
 * Immutable snapshot built only through loadData or progressData.
 */
public class MediaData {
    public final int positionMs;
    public final int durationMs;
    /**
     * -1 marks a value the event did not carry: loadData leaves seekableMs at -1 and progressData
     * leaves durationMs at -1.
     */
    public final int seekableMs;

    public final List<VideoTrack> videoTracks;
    public final List<AudioTrack> audioTracks;
    public final List<TextTrack> textTracks;

    private MediaData(int positionMs, int durationMs, int seekableMs, List<VideoTrack> videoTracks, List<AudioTrack> audioTracks, List<TextTrack> textTracks) {
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.seekableMs = seekableMs;

        this.videoTracks = videoTracks;
        this.audioTracks = audioTracks;
        this.textTracks = textTracks;
    }

    /**
     * Prepare media data dto from event onLoad
     *
     * @param currentTime   current event position in milli-seconds
     * @param duration      event duration in milli-seconds
     * @param tracksGroup   tracks group serialized to json
     * @return data dto to form event
     * @see PlayerEventListener#onLoad(MediaData)
     */
    public static MediaData loadData(int currentTime, int duration, @Nullable String tracksGroup) {
        TracksGroup group;
        if (tracksGroup == null) {
            group = new TracksGroup();
        } else {
            // The JSON must match TracksGroup's field names; Gson throws JsonSyntaxException on
            // malformed input.
            group = new Gson().fromJson(tracksGroup, TracksGroup.class);
        }
        return new MediaData(currentTime, duration, -1, group.videoTracks, group.audioTracks, group.textTracks);
    }

    /**
     * Prepare media data dto from event onProgress
     *
     * @param currentTime   current event position in milli-seconds
     * @param seekableTime  event seekable time in milli-seconds
     * @return data dto to form event
     * @see PlayerEventListener#onProgress(MediaData)
     */
    public static MediaData progressData(int currentTime, int seekableTime) {
        // Progress events carry no tracks, so the lists are whatever a new TracksGroup holds.
        TracksGroup group = new TracksGroup();
        return new MediaData(currentTime, -1, seekableTime, group.videoTracks, group.audioTracks, group.textTracks);
    }
}
