package com.milatro.call;

import com.milatro.listener.StatusListener;

import unnamed.ClientRequests;
import unnamed.MilatroGlobals;

/**
 * Asks the server to put the call on hold, or take it off; HoldToggleListener flips the state.
 */
public final class CallToggleStep implements Runnable {
    public final MilatroCall2 call;
    public final StatusListener listener;

    public CallToggleStep(MilatroCall2 call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public final void run() {
        int requestId = MilatroGlobals.nextRequestId();
        MilatroGlobals.statusListeners.put(requestId, new HoldToggleListener(this));
        ClientRequests.sendHold(call.client, requestId, call.callId, !call.toggleState);
    }
}
