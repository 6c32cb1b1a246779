/*
 * Adapts WebRTC peer connection events to the call's PeerSession listener. Each handled event is
 * posted to the client's executor, so the listener runs there and not on the WebRTC callback
 * thread, and each posted task reads call.peerSession when it runs, dropping the event if the
 * session is gone. ICE state changes are mapped to the session's own IceState, and reaching
 * CONNECTED also marks the session connected and empties a pending queue kept for it. Candidates
 * and added streams are forwarded as they are; the other callbacks do nothing.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.call.PeerSession.PeerSessionListener;
import com.milatro.call.PeerSession.PeerSessionListener.IceState;

import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

import unnamed.IceCandidateData;

public final class PeerObserver implements PeerConnection.Observer {

    public PeerObserver(final MilatroCall call) {
        this.call = call;
    }

    /**
     * Not final and not synchronized; the posted tasks read it when they run, not when the event
     * arrived.
     */
    public MilatroCall call;

    @Override
    public final void onSignalingChange(final PeerConnection.SignalingState signalingState) {
    }

    @Override
    public final void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
        final MilatroClient client = this.call.client;
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                final PeerSession peer = call.peerSession;
                // Bails out when there is no session or no session listener, so a state change
                // arriving after the session is gone sets nothing and notifies nobody.
                if (peer == null || peer.sessionListener == null)   {
                    return;
                }
                // Each WebRTC state maps to the IceState of the same name; a value outside these
                // seven keeps the NEW default.
                IceState state = IceState.NEW;
                if (iceConnectionState == PeerConnection.IceConnectionState.NEW) {
                    state = IceState.NEW;
                }
                else if (iceConnectionState == PeerConnection.IceConnectionState.CHECKING) {
                    state = IceState.CHECKING;
                }
                else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    state = IceState.CONNECTED;
                }
                else if (iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
                    state = IceState.COMPLETED;
                }
                else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                    state = IceState.FAILED;
                }
                else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    state = IceState.DISCONNECTED;
                }
                else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
                    state = IceState.CLOSED;
                }
                if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    peer.iceConnected = true;
                    // The pending queue is keyed by the call id followed directly by the peer id,
                    // so call id "c1" and peer id "p2" give the key "c1p2".
                    String sessionId = call.getCallId() + call.peerId;
                    LinkedBlockingQueue<?> taskQueue = client.pendingQueues.get(sessionId);
                    if (taskQueue != null) {
                        taskQueue.clear();
                    }
                }
                final PeerSessionListener listener = peer.sessionListener;
                call.getCallId();
                listener.onIceStateChange(state);
            }
        });
    }

    /**
     * Receiving changes, gathering changes, removed candidates, removed streams, data channels,
     * renegotiation and added tracks are all ignored by the empty overrides.
     */
    @Override
    public final void onIceConnectionReceivingChange(final boolean b) {
    }

    @Override
    public final void onIceGatheringChange(final PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public final void onIceCandidate(final IceCandidate iceCandidate) {
        final String sdp = iceCandidate.sdp;
        this.call.client.executor.execute(new Runnable() {
            @Override
            public void run() {
                final PeerSession peer = call.peerSession;
                if (peer == null) {
                    return;
                }
                final PeerSessionListener listener = peer.sessionListener;
                if (listener != null) {
                    // The candidate is copied into IceCandidateData as its mid, m-line index and
                    // SDP string before reaching the listener.
                    listener.onIceCandidate(new IceCandidateData(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp));
                }
            }
        });
    }

    @Override
    public final void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
    }

    @Override
    public final void onAddStream(final MediaStream mediaStream) {
        // Stream additions follow the same pattern: posted to the executor and dropped when no
        // session or listener exists.
        this.call.client.executor.execute(new Runnable() {
            @Override
            public void run() {
                final PeerSession peer = call.peerSession;
                if (peer == null) {
                    return;
                }
                PeerSessionListener listener = peer.sessionListener;
                if (listener != null) {
                    listener.onAddStream(mediaStream);
                }
            }
        });
    }

    @Override
    public final void onRemoveStream(final MediaStream mediaStream) {
    }

    @Override
    public final void onDataChannel(final DataChannel dataChannel) {
    }

    @Override
    public final void onRenegotiationNeeded() {
    }

    @Override
    public final void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
    }
}
