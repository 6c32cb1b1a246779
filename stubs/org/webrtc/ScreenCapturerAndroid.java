// Stand-in for the WebRTC media engine (org.webrtc, a native library no served jar runs on a JVM): it does no media.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Screen capture: remembers the permission result it was given and captures nothing. */
public class ScreenCapturerAndroid implements VideoCapturer {
    public final Intent permissionResultData;
    public final MediaProjection.Callback callback;
    private CapturerObserver observer;

    public ScreenCapturerAndroid(Intent permissionResultData, MediaProjection.Callback callback) {
        this.permissionResultData = permissionResultData;
        this.callback = callback;
    }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    public void startCapture(int width, int height, int framerate) {
        if (observer != null) {
            observer.onCapturerStarted(true);
        }
    }

    public void stopCapture() {
        if (observer != null) {
            observer.onCapturerStopped();
        }
    }

    public void dispose() {
    }

    public boolean isScreencast() {
        return true;
    }
}
