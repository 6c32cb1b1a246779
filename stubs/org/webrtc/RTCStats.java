// Stand-in for the WebRTC media engine (org.webrtc, a native library no served jar runs on a JVM): it does no media.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final Map<String, Object> members;

    public RTCStats(Map<String, Object> members) {
        this.members = members;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
