/*
 * Turns one screen-share request into a published track: it builds a local SCREEN track and starts
 * an Android screen capturer from the capture's permission result. It then stores the track on the
 * capture and publishes it to the call's room.
 */
package com.milatro.call;

import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideoTrack;

import org.webrtc.ScreenCapturerAndroid;

import unnamed.ProjectionCallback;

/**
 * Starts the screen capture of a request and publishes it to the call's room.
 */
public final class ScreenTrackTask implements Runnable {
    public final ScreenTrackRequest source;

    public ScreenTrackTask(ScreenTrackRequest source) {
        this.source = source;
    }

    @Override
    public final void run() {
        MilatroScreenCapture capture = source.capture;
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.local = true;
        track.hasAudio = false;
        track.hasVideo = false;
        track.isScreen = true;
        track.trackType = MilatroVideoTrack.TrackType.SCREEN;
        track.initCapturer(capture.context, capture.videoDimensions,
                new ScreenCapturerAndroid(capture.permissionResultData, new ProjectionCallback()));
        // Set before publishing, so the capture already points at its track while the publish
        // request is pending.
        capture.screenTrack = track;
        // MilatroRoom.publish registers the listener, proposes the track's local id as its id and
        // opens its peer connection.
        source.call.room.publish(track, new ScreenTrackAddListener(this, track));
    }
}
