/*
 * Callback for publishing the local video track: success is reported to the call's listener as
 * onLocalStream and failure as onError.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class LocalPublishListener extends StatusListener {

    public final LocalPublishTask task;

    public LocalPublishListener(final LocalPublishTask task) {
        this.task = task;
    }

    @Override
    public final void onSuccess() {
        final MilatroCall2 call = this.task.call;
        final MilatroCall2.MilatroCallListener caller;
        if ((caller = call.callListener) != null) {
            caller.onLocalStream(call);
        }
    }

    @Override
    public final void onError(final MilatroError error) {
        // The incoming error's code and message are not passed on: the call listener gets -1 and a
        // fixed text, and the base onError is not run.
        final MilatroCall2 call = this.task.call;
        final MilatroCall2.MilatroCallListener caller;
        if ((caller = call.callListener) != null) {
            caller.onError(call, -1, "Can not publish the local video track");
        }
    }
}
