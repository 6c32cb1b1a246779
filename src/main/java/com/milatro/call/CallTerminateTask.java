/*
 * Terminates a call by sending a call-state request with code 486 under a fresh request id,
 * registering a CallTerminatedListener for the reply, then marking the call ENDED with end code
 * 487 at once. Notification and cleanup wait for the reply in that listener.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

import unnamed.ClientRequests;
import unnamed.MilatroGlobals;

public final class CallTerminateTask implements Runnable {

    public final MilatroCall2   call;
    public final StatusListener listener;

    public CallTerminateTask(final MilatroCall2 call,
                             final StatusListener listener) {
        this.call     = call;
        this.listener = listener;

    }

    @Override
    public final void run() {
        final int requestId;
        synchronized (MilatroGlobals.lock) {
            requestId    = ++MilatroGlobals.requestIdCounter; // Get the new id
        }

        MilatroGlobals.statusListeners.put(requestId, new CallTerminatedListener(this));
        ClientRequests.sendVideoRoomCallState(this.call.client, requestId, this.call.callId, 486);

        this.call.endCode = 487;
        this.call.signalingState     = MilatroCall2.SignalingState.ENDED;
    }
}
