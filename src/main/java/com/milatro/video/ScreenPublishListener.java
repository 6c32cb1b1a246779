/*
 * After a recreated screen track is published, stores it as the call's screen track and files the
 * capture under the new track's local id instead of the old one. It then reports the track to the
 * call listener as an added track.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

import unnamed.MilatroGlobals;

public final class ScreenPublishListener extends StatusListener {

    public final MilatroVideoTrack track;

    public final MilatroScreenCapture capture;

    public final String trackId;

    public final PublishTask task;

    public ScreenPublishListener(PublishTask task, MilatroVideoTrack track,
            MilatroScreenCapture capture, String trackId) {
        this.task = task;
        this.track = track;
        this.capture = capture;
        this.trackId = trackId;
    }

    @Override
    public final void onSuccess() {
        task.roomListener.call.screenTrack = track;
        // Re-key the screen capture under the new track's id
        MilatroGlobals.screenCaptures.put(track.localId, capture);
        // The new entry is put before the old one is removed.
        MilatroGlobals.screenCaptures.remove(trackId);
        if (task.roomListener.callListener != null) {
            task.roomListener.callListener.onVideoTrackAdded(
                    task.roomListener.call.screenTrack);
        }
    }
}
