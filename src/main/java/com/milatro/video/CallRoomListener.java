/*
 * Forwards the room events of one call to that call's listener. When the room connects, a
 * PublishTask runs on client.executor to publish the local track. When a remote track is added it
 * gets a TrackListener and is subscribed. A removed track is unsubscribed, and it is reported
 * unless the call was waiting to drop it. Audio and video notifications are passed on as media
 * state changes. A room error ends the call.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONObject;

/**
 * Routes room events for one MilatroCall2 to its call listener. Work that touches the room runs
 * on client.executor.
 */
public final class CallRoomListener implements MilatroRoomListener {

    public final MilatroClient client;

    /**
     * The call's local track, built in MilatroVideo.startVideoCall and published by PublishTask
     * once the room connects.
     */
    public final MilatroVideoTrack track;

    public final MilatroCall2 call;

    /**
     * May be null, so every use below checks it first.
     */
    public final MilatroCall2.MilatroCallListener callListener;

    public CallRoomListener(MilatroClient client, MilatroVideoTrack track, MilatroCall2 call,
            MilatroCall2.MilatroCallListener callListener) {
        this.client = client;
        this.track = track;
        this.call = call;
        this.callListener = callListener;
    }

    @Override
    public final void onConnected(final MilatroRoom room) {
        // Publishing runs on the executor rather than on the thread that delivers onConnected.
        client.executor.execute(new PublishTask(this, room));
    }

    @Override
    public final void onDisconnected(MilatroRoom room) {
    }

    @Override
    public final void onError(MilatroRoom room, MilatroError error) {
        // Any room error ends the call: report it, hang up, report ENDED with
        // CALL_NOT_EXIST_IN_SERVER, and drop the call from client.callsByCallId. The error itself is not
        // inspected.
        if (callListener != null) {
            // The code is always -1, whatever the room error was.
            callListener.onError(call, -1, "The call is not existence");
        }
        // The call is hung up before ENDED is reported, so the listener sees the final state after
        // teardown has begun.
        call.hangup(null);
        if (callListener != null) {
            callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED,
                    MilatroCall2.EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue(), -1, "");
        }
        // The call is removed from the client's map only after both listener reports.
        client.callsByCallId.remove(call.getCallId());
    }

    @Override
    public final void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {

    }

    @Override
    public final void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {

    }

    @Override
    public final void onVideoTrackAdded(final MilatroRoom room, final MilatroVideoTrack track) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The TrackListener gets call.callListener, read at run time, rather than this
                // listener's callListener field.
                track.setListener(new TrackListener(client, track, call, call.callListener));
                MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                options.audio(true);
                // Audio is always subscribed; video is subscribed only for video calls.
                options.video(call.isVideoCall());
                options.screen(false);
                room.subscribe(track, options, new RoomSubscribeListener());
            }
        });
    }

    @Override
    public final void onVideoTrackRemoved(final MilatroRoom room, final MilatroVideoTrack track) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The track is unsubscribed even when it is the one the call expected to drop.
                room.unsubscribe(track, new UnsubscribeListener());
                // Removal of the track the call is waiting to drop is not reported
                if (call.trackToRemove != null && call.trackToRemove.getId().equals(track.getId())) {
                    // Clearing the field means only the first matching removal is hidden; a later
                    // removal with the same id is reported.
                    call.trackToRemove = null;
                    return;
                }
                if (callListener != null) {
                    callListener.onVideoTrackRemoved(track);
                }
            }
        });
    }

    @Override
    public final void onMessage(MilatroRoom room, JSONObject messageContent, RemoteParticipant sender) {

    }

    @Override
    public final void onVideoTrackNotification(final RemoteParticipant participant, final MilatroVideoTrack track, final MilatroVideoTrack.MediaType mediaType) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (callListener == null) {
                    return;
                }
                // Only AUDIO and VIDEO reach the listener; any other media type falls through
                // without a call.
                switch (mediaType) {
                    case AUDIO:
                        // The value passed is the track's audio state at the moment the task runs.
                        callListener.onTrackMediaStateChange(participant.getId(), mediaType, track.audioEnabled());
                        break;
                    case VIDEO:
                        callListener.onTrackMediaStateChange(participant.getId(), mediaType, track.videoEnabled());
                        break;
                }
            }
        });
    }
}
