/*
 * Holds, fixed at construction, the call, the screen capture and the status listener for one
 * screen-share request; ScreenTrackTask reads the call and capture from it.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroScreenCapture;

/**
 * A request to share the screen in a call.
 */
public final class ScreenTrackRequest {
    public final MilatroCall2 call;
    public final MilatroScreenCapture capture;
    public final StatusListener listener;

    public ScreenTrackRequest(MilatroCall2 call, MilatroScreenCapture capture, StatusListener listener) {
        this.call = call;
        this.capture = capture;
        this.listener = listener;
    }
}
