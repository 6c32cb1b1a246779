/*
 * Holds the WebRTC side of a MilatroCall. The constructor makes sure the shared setup exists and
 * builds the peer connection from it. createOffer chains offer creation into setting the local
 * description, and it reports both steps to one observer supplied by the caller. close shuts the
 * connection. createVideoCapturer is a separate static helper for picking a camera.
 */
package com.milatro.call;

import android.content.Context;

import com.milatro.video.WebRtcSetup;

import org.webrtc.Camera1Enumerator;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;

import unnamed.IceCandidateData;
import com.milatro.video.MilatroVideo;

/**
 * The WebRTC side of a MilatroCall: one PeerConnection made with the shared factory and the ICE
 * servers from AUTHEN, observed by PeerObserver, reporting to sessionListener.
 */
public class PeerSession {

    public interface PeerSessionListener {
        enum IceState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

        void onIceStateChange(IceState state);

        void onIceCandidate(IceCandidateData candidate);

        void onAddStream(MediaStream stream);
    }

    public final PeerSessionListener sessionListener;
    public final PeerConnection peerConnection;
    public boolean iceConnected;

    public PeerSession(Context context, MilatroCall call, MediaStream localStream) {
        this.sessionListener = call;
        // This is called only for its effect, and it runs before the static factory is read.
        WebRtcSetup.getInstance(context);
        peerConnection = WebRtcSetup.factory.createPeerConnection(MilatroVideo.iceServers(), new PeerObserver(call));
        if (localStream != null) {
            peerConnection.addStream(localStream);
        }
    }

    /** Creates the offer and sets it as the local description; sent hears of it created, then set. */
    public void createOffer(final SdpObserver sent) {
        SdpObserver observer = new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                // The caller gets the description before the set starts. That way MilatroCall
                // already holds it when onSetSuccess fires and the offer is sent.
                sent.onCreateSuccess(sdp);
                // The caller's observer receives the set result, so it hears of success or failure
                // from setLocalDescription directly.
                peerConnection.setLocalDescription(sent, sdp);
            }

            // Nothing calls this, because the set reports to the caller's observer.
            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
                sent.onCreateFailure(error);
            }

            @Override
            public void onSetFailure(String error) {
            }
        };
        // The offer is made with empty constraints.
        peerConnection.createOffer(observer, new MediaConstraints());
    }

    public void close() {
        peerConnection.close();
    }

    /** The front camera, else the first camera there is. */
    public static VideoCapturer createVideoCapturer(Context context) {
        // false means frames are not captured to a texture.
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        String[] names = enumerator.getDeviceNames();
        for (String name : names) {
            if (enumerator.isFrontFacing(name)) {
                return enumerator.createCapturer(name, null);
            }
        }
        // For example, a device with only a back camera gets names[0]; a device with no camera
        // gets null.
        return names.length > 0 ? enumerator.createCapturer(names[0], null) : null;
    }
}
