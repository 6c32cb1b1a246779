// Stand-in for the WebRTC media engine (org.webrtc, a native library no served jar runs on a JVM): it does no media.
package org.webrtc;

public class VideoTrack {
    public final String id;

    public VideoTrack(String id) {
        this.id = id;
    }
}
