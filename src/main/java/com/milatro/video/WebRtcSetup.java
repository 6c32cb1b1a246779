package com.milatro.video;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;

/**
 * The process-wide WebRTC state: one factory and one EGL context, made on first use and
 * disposed by MilatroVideo.release.
 */
public final class WebRtcSetup {
    public static WebRtcSetup instance;
    public static PeerConnectionFactory factory;
    public static EglBase eglBase;
    public static EglBase.Context eglContext;

    public static synchronized WebRtcSetup getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSetup();
            eglBase = EglBase.create();
            eglContext = eglBase.getEglBaseContext();
            factory = new PeerConnectionFactory();
        }
        return instance;
    }
}
