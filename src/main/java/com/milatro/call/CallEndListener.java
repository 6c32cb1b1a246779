/*
 * Callback for the call-state request that CallRejectTask sends when refusing a call that is
 * neither outgoing nor answered. On success it notifies the task's listener, reports ENDED with
 * the NORMAL cause to the call's listener, and then drops the call from the client's callsByCallId
 * map; on error it runs the base handling and forwards the error to the task's listener.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class CallEndListener extends StatusListener {

    public final CallRejectTask task;

    public CallEndListener(final CallRejectTask task) {
        this.task = task;
    }

    @Override
    public final void onSuccess() {
        final StatusListener delegate = this.task.listener;
        if (delegate != null) {
            delegate.onSuccess();
        }

        final MilatroCall2   call   = this.task.call;
        final MilatroCall2.MilatroCallListener caller;
        if ((caller = call.callListener) != null) {
            caller.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
        }

        final MilatroClient milatroClient = call.client;
        milatroClient.callsByCallId.remove(call.callId);
    }

    @Override
    public final void onError(final MilatroError error) {
        super.onError(error);
        final StatusListener caller = this.task.listener;
        if (caller != null) {
            caller.onError(error);
        }
    }
}
