// Stand-in for the WebRTC media engine (org.webrtc, a native library no served jar runs on a JVM): it does no media.
package org.webrtc;

import android.content.Context;

/** One front camera, whose capturer reports that it started and captures nothing. */
public class Camera1Enumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        return new String[]{"front"};
    }

    public boolean isFrontFacing(String deviceName) {
        return "front".equals(deviceName);
    }

    public VideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        return new VideoCapturer() {
            private CapturerObserver observer;

            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
                this.observer = observer;
            }

            public void startCapture(int width, int height, int framerate) {
                observer.onCapturerStarted(true);
            }

            public void stopCapture() {
                observer.onCapturerStopped();
            }

            public void dispose() {
            }

            public boolean isScreencast() {
                return false;
            }
        };
    }
}
