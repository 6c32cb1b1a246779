package com.milatro.call;

import com.milatro.MilatroClient;

import org.webrtc.MediaStream;

import unnamed.IceCandidateData;

/**
 * A peer-to-peer audio call through a PeerSession. s is its state, f its end code and u its
 * listener.
 */
public class MilatroCall implements PeerSession.PeerSessionListener {

    public enum SignalingState { CALLING, RINGING, ANSWERED, ENDED }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall call, SignalingState state, String reason, int sipCode, String sipReason);
    }

    public final MilatroClient client;
    public final String from;
    public final String to;
    public String callId;
    public String peerId;
    public PeerSession peerSession;
    public SignalingState s;
    public int f;
    public MilatroCallListener u;

    public MilatroCall(MilatroClient client, String from, String to) {
        this.client = client;
        this.from = from;
        this.to = to;
    }

    public String getCallId() {
        return callId;
    }

    /** A call to a phone number rather than to an app user. */
    public boolean isAppToPhoneCall() {
        return to != null && to.matches("\\+?[0-9]+");
    }

    /** Releases the call's media and forgets it. */
    public void a(boolean removeFromClient) {
        if (peerSession != null) {
            peerSession.close();
            peerSession = null;
        }
        if (removeFromClient && callId != null) {
            client.B.remove(callId);
        }
    }

    @Override
    public void onIceStateChange(PeerSession.PeerSessionListener.IceState state) {
    }

    @Override
    public void onIceCandidate(IceCandidateData candidate) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }
}
