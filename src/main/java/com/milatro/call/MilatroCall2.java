/*
 * Most user actions on a call (hang up, reject, hold, capture and publish) are wrapped as tasks
 * and handed to the client's single-thread executor, so they run one after another. makeCall files
 * the call in client.callsByRequestId so that the start reply can find it. answer reports state
 * 200 and then starts the room call directly. The static helpers let the tasks and listeners read
 * and change the call's fields: toggleState for hold, and mediaLost and rejoinNeeded for recovery.
 * cleanUp ends this flow by stopping stats sampling, forgetting the call id and releasing the
 * room.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

import java.util.Timer;

import unnamed.CallTeardownTask;
import unnamed.ClientRequests;
import unnamed.MessageType;
import unnamed.MilatroGlobals;
import unnamed.SignalingMessage;

/**
 * A call carried by a video room: the server starts it and names a room, the call joins that room
 * and publishes its local track. mediaLost marks media as lost and rejoinNeeded asks for a rejoin
 * once the client is connected again.
 */
public class MilatroCall2 {

    public enum SignalingState { CALLING, RINGING, ANSWERED, BUSY, ENDED }

    public enum VideoQuality { QUALITY_288P, QUALITY_480P, QUALITY_720P, QUALITY_1080P }

    /**
     * Each constant carries a value equal to its own name, which getValue returns.
     */
    public enum EndCallCause {
        NORMAL("NORMAL"),
        NOT_ENOUGH_MONEY("NOT_ENOUGH_MONEY"),
        MAX_CONNECT_TIME("MAX_CONNECT_TIME"),
        TIMEOUT_CLOSE_CONNECTION("TIMEOUT_CLOSE_CONNECTION"),
        USER_BUSY("USER_BUSY"),
        USER_END_CALL("USER_END_CALL"),
        USER_CANCEL("USER_CANCEL"),
        TIMEOUT_WAIT_SDP_TO_MAKE_CALL("TIMEOUT_WAIT_SDP_TO_MAKE_CALL"),
        CAN_NOT_MAKE_CALL("CAN_NOT_MAKE_CALL"),
        USER_TEMPORARILY_UNAVAILABLE("USER_TEMPORARILY_UNAVAILABLE"),
        TIMEOUT_MAKE_CALL("TIMEOUT_MAKE_CALL"),
        TIMEOUT_ANSWER("TIMEOUT_ANSWER"),
        DTMF_END("DTMF_END"),
        VOICE_MAIL_END("VOICE_MAIL_END"),
        USER_MAKE_ANOTHER_CALL("USER_MAKE_ANOTHER_CALL"),
        REST_API_STOP("REST_API_STOP"),
        MILATRO_CLIENT_DISCONNECTED("MILATRO_CLIENT_DISCONNECTED"),
        UNKNOWN("UNKNOWN"),
        CALL_NOT_EXIST_IN_SERVER("CALL_NOT_EXIST_IN_SERVER");

        private final String value;

        EndCallCause(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(MilatroCall2 call, int code, String description);

        void onLocalStream(MilatroCall2 call);

        void onVideoTrackAdded(MilatroVideoTrack track);

        void onVideoTrackRemoved(MilatroVideoTrack track);

        void onTrackMediaStateChange(String userId, MilatroVideoTrack.MediaType mediaType, boolean enabled);
    }

    public final MilatroClient client;
    public final String from;
    public final String to;
    public boolean videoCall;
    public boolean mute;
    /**
     * Starts true, unlike the other flags, which start false.
     */
    public boolean videoEnabled = true;
    public VideoQuality videoQuality;
    public boolean outgoing;
    /**
     * This stays null until the server names the call; cleanUp then has no map entry to remove.
     */
    public String callId;
    public String roomToken;
    public MilatroCallListener callListener;
    public SignalingState signalingState;
    public int endCode;
    public boolean released;
    /**
     * The current hold state. CallToggleStep asks the server for its negation, so each hold() call
     * toggles it.
     */
    public boolean toggleState;
    public boolean awaitingPublish = true;

    public MilatroRoom room;
    public MilatroVideoTrack localTrack;
    public MilatroVideoTrack screenTrack;
    /** The received track whose stats are sampled. */
    public MilatroVideoTrack statsTrack;
    public MilatroVideoTrack trackToRemove;

    /**
     * Cancelled and set to null by cleanUp, so a second cleanUp does not cancel it again.
     */
    public Timer statsTimer;
    public int timerCount;
    public long lastStatsTime;
    public int lastBytesReceived;
    public long receiveRate;
    /**
     * Set only by setMediaLost(call, true) and cleared only by rejoin.
     */
    public boolean rejoinNeeded;
    public boolean mediaLost;

    public MilatroCall2(MilatroClient client, String from, String to) {
        this.client = client;
        this.from = from;
        this.to = to;
    }

    /** Asks the server to start the call; CallStartResponseTask takes the reply. */
    public void makeCall(MilatroCallListener listener) {
        this.callListener = listener;
        this.outgoing = true;
        int requestId = MilatroGlobals.nextRequestId();
        // The call is filed before the request is queued, so the reply carrying this requestId can
        // always be matched.
        client.callsByRequestId.put(requestId, this);
        SignalingMessage request = new SignalingMessage(MessageType.VIDEO_ROOM_MAKE_CALL);
        request.put("requestId", requestId);
        request.put("from", from);
        request.put("to", to);
        request.put("isVideoCall", videoCall);
        // The queue is created by MilatroClient.connect; before that, the request is not sent at
        // all.
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /** Answers an incoming call: the server hears 200 and the call joins its room. */
    public void answer(MilatroCallListener listener, StatusListener status) {
        this.callListener = listener;
        // The state is set before the reply, so it reads ANSWERED even if the server's reply is
        // still pending.
        this.signalingState = SignalingState.ANSWERED;
        // 200 is the call state sent for an answer, and the listener is registered under a new
        // request id.
        ClientRequests.sendVideoRoomCallState(client, MilatroGlobals.register(status), callId, 200);
        MilatroVideo.startVideoCall(client, this);
    }

    public void hangup(StatusListener listener) {
        // Running on the executor orders this step after any call task queued before it.
        client.executor.execute(new CallRejectTask(this, listener));
    }

    public void reject(StatusListener listener) {
        client.executor.execute(new CallTerminateTask(this, listener));
    }

    public void hold(StatusListener listener) {
        // toggleState is read when the task runs, not when hold is called. Two quick hold calls
        // therefore both send the same negated value unless the first reply has changed it in
        // between.
        client.executor.execute(new CallToggleStep(this, listener));
    }

    public void sendCallInfo(JSONObject info, StatusListener listener) {
        // Registering the listener gives the request id that ties the server's reply to it.
        int requestId = MilatroGlobals.register(listener);
        ClientRequests.sendCallInfo(requestId, client, info, callId);
    }

    public void startCapture(MilatroScreenCapture capture, StatusListener listener) {
        client.executor.execute(new ScreenTrackTask(new ScreenTrackRequest(this, capture, listener)));
    }

    public void publishLocalTrack() {
        client.executor.execute(new LocalPublishTask(this));
    }

    public String getCallId() {
        return callId;
    }

    public int getCallStatus() {
        return endCode;
    }

    public SignalingState getState() {
        return signalingState;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public boolean isMute() {
        return mute;
    }

    /**
     * This is static so that the tasks and listeners can record the confirmed hold state on a
     * given call.
     */
    public static void setToggleState(MilatroCall2 call, boolean toggleState) {
        call.toggleState = toggleState;
    }

    /** Media is lost when the published track's connection failed or dropped. */
    public static boolean connectionFailed(MilatroCall2 call) {
        MilatroVideoTrack track = call.localTrack;
        // With no local track or no peer connection yet, this reports no failure.
        if (track == null || track.peerConnection == null) {
            return false;
        }
        PeerConnection.IceConnectionState state = track.peerConnection.iceConnectionState();
        // For example, DISCONNECTED or FAILED gives true, while CHECKING or CONNECTED gives false.
        return state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED;
    }

    /** Marks media as lost or back; a loss asks for a rejoin. */
    public static void setMediaLost(MilatroCall2 call, boolean lost) {
        call.mediaLost = lost;
        // Only a loss sets rejoinNeeded; marking media as back leaves a requested rejoin in place.
        if (lost) {
            call.rejoinNeeded = true;
        }
    }

    /** Rejoins the call's room; a later loss is marked again. */
    public static void rejoin(MilatroCall2 call) {
        // The flags are cleared before the teardown is scheduled, so a loss reported while it runs
        // marks them again.
        call.rejoinNeeded = false;
        call.mediaLost = false;
        call.client.executor.execute(new CallTeardownTask(call));
    }

    /** Final local cleanup once the call has ended. */
    public void cleanUp() {
        // The call is marked released first, before any resources are freed.
        released = true;
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (callId != null) {
            client.callsByCallId.remove(callId);
        }
        if (room != null) {
            // The room is released and set to null, so a repeated cleanUp skips it.
            MilatroVideo.release(room);
            room = null;
        }
    }
}
