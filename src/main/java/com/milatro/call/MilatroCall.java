package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.ClientRequests;
import unnamed.IceCandidateData;
import unnamed.MessageType;
import unnamed.MilatroGlobals;
import unnamed.SignalingMessage;

/**
 * A peer-to-peer audio call through a PeerSession. The far end's candidates that arrive before
 * its answer wait in client.pendingQueues under callId + peerId.
 */
public class MilatroCall implements PeerSession.PeerSessionListener {

    public enum SignalingState { CALLING, ANSWERED, ENDED }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall call, SignalingState state, String reason, int sipCode, String sipReason);

        void onIceStateChange(MilatroCall call, PeerSession.PeerSessionListener.IceState state);

        void onAddStream(MilatroCall call, MediaStream stream);
    }

    /** Calls waiting for their start reply, by requestId. */
    public static final Map<Integer, MilatroCall> starting = new ConcurrentHashMap<>();

    public final MilatroClient client;
    public final String from;
    public final String to;
    public String callId;
    public String peerId;
    public PeerSession peerSession;
    public boolean answered;
    public SignalingState signalingState;
    public int endCode;
    public MilatroCallListener callListener;

    public MilatroCall(MilatroClient client, String from, String to) {
        this.client = client;
        this.from = from;
        this.to = to;
    }

    /** Asks the server to start the call; the reply names it and the offer follows. */
    public void makeCall(MilatroCallListener listener) {
        this.callListener = listener;
        this.signalingState = SignalingState.CALLING;
        int requestId = MilatroGlobals.nextRequestId();
        starting.put(requestId, this);
        SignalingMessage request = new SignalingMessage(MessageType.CALL_START);
        request.put("requestId", requestId);
        request.put("from", from);
        request.put("to", to);
        send(request);
    }

    private void send(SignalingMessage message) {
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(message);
        }
    }

    /** The server named the call: it opens its peer session and offers its audio. */
    public void start(String callId, String peerId) {
        this.callId = callId;
        this.peerId = peerId;
        client.peerCallsByCallId.put(callId, this);
        client.pendingQueues.put(callId + peerId, new LinkedBlockingQueue<IceCandidate>());
        MilatroVideoTrack audio = MilatroVideo.createLocalVideoTrack(client.context, new MilatroVideoTrack.Options().video(false), null);
        peerSession = new PeerSession(client.context, this, audio == null ? null : audio.mediaStream);
        peerSession.createOffer(new SdpObserver() {
            private SessionDescription created;

            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                created = sdp;
            }

            @Override
            public void onSetSuccess() {
                SignalingMessage offer = new SignalingMessage(MessageType.CALL_SDP);
                offer.put("callId", MilatroCall.this.callId);
                offer.put("type", "offer");
                offer.put("sdp", created.description);
                send(offer);
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
            }
        });
    }

    /** The far end answered: its description is set, then the candidates that waited for it. */
    public void onRemoteAnswer(String sdp) {
        answered = true;
        peerSession.peerConnection.setRemoteDescription(new SdpObserver() {
            public void onCreateSuccess(SessionDescription description) {
            }

            public void onSetSuccess() {
            }

            public void onCreateFailure(String error) {
            }

            public void onSetFailure(String error) {
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        LinkedBlockingQueue<IceCandidate> waiting = waiting();
        IceCandidate candidate;
        while (waiting != null && (candidate = waiting.poll()) != null) {
            peerSession.peerConnection.addIceCandidate(candidate);
        }
    }

    /** The far end's candidates waiting for its answer. */
    private LinkedBlockingQueue<IceCandidate> waiting() {
        return (LinkedBlockingQueue<IceCandidate>) client.pendingQueues.get(callId + peerId);
    }

    /** A candidate of the far end; it waits while the far end's answer has not come. */
    public void onRemoteCandidate(IceCandidate candidate) {
        LinkedBlockingQueue<IceCandidate> waiting = waiting();
        if (!answered && waiting != null) {
            waiting.add(candidate);
        } else if (peerSession != null) {
            peerSession.peerConnection.addIceCandidate(candidate);
        }
    }

    /** Ends the call: the server is told, the listener hears the reply, and the call is released. */
    public void hangup(StatusListener listener) {
        int requestId = MilatroGlobals.register(listener);
        ClientRequests.sendCallStop(client, callId, requestId);
        signalingState = SignalingState.ENDED;
        release(true);
    }

    public String getCallId() {
        return callId;
    }

    /** A call to a phone number rather than to an app user. */
    public boolean isAppToPhoneCall() {
        return to != null && to.matches("\\+?[0-9]+");
    }

    /** Releases the call's media and forgets it. */
    public void release(boolean removeFromClient) {
        if (peerSession != null) {
            peerSession.close();
            peerSession = null;
        }
        if (removeFromClient && callId != null) {
            client.peerCallsByCallId.remove(callId);
            client.pendingQueues.remove(callId + peerId);
        }
    }

    @Override
    public void onIceStateChange(PeerSession.PeerSessionListener.IceState state) {
        if (callListener != null) {
            callListener.onIceStateChange(this, state);
        }
    }

    /** A candidate of this end goes to the far end through the server. */
    @Override
    public void onIceCandidate(IceCandidateData candidate) {
        SignalingMessage message = new SignalingMessage(MessageType.CALL_CANDIDATE);
        message.put("callId", callId);
        message.put("sdpMid", candidate.sdpMid);
        message.put("sdpMLineIndex", candidate.sdpMLineIndex);
        message.put("candidate", candidate.sdp);
        send(message);
    }

    @Override
    public void onAddStream(MediaStream stream) {
        if (callListener != null) {
            callListener.onAddStream(this, stream);
        }
    }
}
