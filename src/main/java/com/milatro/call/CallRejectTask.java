/*
 * Ends a call on request: it sends one of two signalling requests, registering a listener under a
 * fresh request id, then marks the call ended locally, stops its stats timer and releases its
 * video room. The local teardown runs right away and never waits for the server's reply.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;

import java.util.Timer;

import unnamed.ClientRequests;
import unnamed.MilatroGlobals;

public final class CallRejectTask implements Runnable {

    public final MilatroCall2   call;
    public final StatusListener listener;

    public CallRejectTask(final MilatroCall2 call,
                          final StatusListener listener) {
        this.call     = call;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // A released call, or one already ENDED or BUSY, is left untouched, so running the task a
        // second time has no further effect.
        if (this.call.released) {
            return;
        }

        final MilatroCall2.SignalingState state;
        // Nothing to do once the call is already over
        if ((state = this.call.signalingState) == MilatroCall2.SignalingState.ENDED ||
                    state == MilatroCall2.SignalingState.BUSY) {
            return;
        }

        // Without a call id no request is sent, but the local state below is still set to ended
        // and the room released.
        if (this.call.callId != null) {
            final int requestId;
            // The shared counter is bumped under the global lock so concurrent tasks never get the
            // same request id.
            synchronized (MilatroGlobals.lock) {
                requestId    = ++MilatroGlobals.requestIdCounter; // Get the new id
            }
            // Outgoing or answered calls get an end-call request with the caller's listener,
            // registered only if non-null; other calls get a call-state request whose
            // CallEndListener notifies and removes the call from the client map.
            if (this.call.outgoing ||
                this.call.signalingState == MilatroCall2.SignalingState.ANSWERED) {
                if (this.listener != null) {
                    MilatroGlobals.statusListeners.put(requestId, this.listener);
                }
                ClientRequests.sendVideoRoomEndCall(this.call.client, requestId, this.call.callId);
            } else {
                MilatroGlobals.statusListeners.put(requestId, new CallEndListener(this));
                ClientRequests.sendVideoRoomCallState(this.call.client, requestId, this.call.callId, 486);
            }
        }

        this.call.endCode = 487;
        this.call.signalingState     = MilatroCall2.SignalingState.ENDED;
        this.call.timerCount = 0;

        final Timer timer;
        if ((timer = this.call.statsTimer) != null) {
            timer.cancel();
        }

        final MilatroRoom milatroRoom;
        if ((milatroRoom = this.call.room) != null) {
            MilatroVideo.release(milatroRoom);
            this.call.room = null;
        }
    }
}
