/*
 * Tracks whether a local capturer is running: a start report sets capturing to its success flag,
 * and a stop report clears it.
 */
package com.milatro.video;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoSource;

/**
 * Follows a local capturer feeding a video source.
 */
public final class LocalCapturerObserver implements CapturerObserver {
    public final WebRtcSetup setup;
    public final VideoSource source;
    /**
     * False until the first start report, and false again after a failed start or a stop.
     */
    public boolean capturing;

    public LocalCapturerObserver(WebRtcSetup setup, VideoSource source) {
        this.setup = setup;
        this.source = source;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        capturing = success;
    }

    @Override
    public void onCapturerStopped() {
        capturing = false;
    }
}
