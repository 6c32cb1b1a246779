/*
 * Callback for a hold toggle request made by a CallToggleStep: on success it flips the call's
 * toggle state through MilatroCall2.setToggleState and notifies the step's listener; on error the
 * state is left unchanged, the base handling runs and the error goes to the step's listener.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class HoldToggleListener extends StatusListener {

    public final CallToggleStep step;

    public HoldToggleListener(final CallToggleStep step) {
        this.step = step;
    }

    @Override
    public final void onSuccess() {
        final MilatroCall2 call = this.step.call;
        MilatroCall2.setToggleState(call, !call.toggleState);

        final StatusListener caller = this.step.listener;
        if (caller != null) {
            caller.onSuccess();
        }
    }

    @Override
    public final void onError(final MilatroError error) {
        super.onError(error);
        final StatusListener caller = this.step.listener;
        if (caller != null) {
            caller.onError(error);
        }
    }
}
