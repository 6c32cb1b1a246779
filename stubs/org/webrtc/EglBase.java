// Stand-in for the WebRTC media engine (org.webrtc, a native library no served jar runs on a JVM): it does no media.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
