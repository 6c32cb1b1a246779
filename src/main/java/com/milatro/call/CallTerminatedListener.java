/*
 * Callback for the request sent by CallTerminateTask. On success it tells the task's listener,
 * reports ENDED with the NORMAL cause to the call's listener, and then calls cleanUp on the call;
 * on error it runs the base handling and forwards the error to the task's listener without
 * cleaning up.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class CallTerminatedListener extends StatusListener {

    public final CallTerminateTask task;

    public CallTerminatedListener(final CallTerminateTask task) {
        this.task = task;
    }

    @Override
    public final void onSuccess() {
        final StatusListener caller = this.task.listener;
        if (caller != null) {
            caller.onSuccess();
        }

        final MilatroCall2 call = this.task.call;
        final MilatroCall2.MilatroCallListener delegate;
        if ((delegate = call.callListener) != null) {
            delegate.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
        }

        this.task.call.cleanUp();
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
