package com.milatro.video;

import com.milatro.listener.StatusListener;

/**
 * A call's request whose outcome needs no action.
 */
public final class UnsubscribeListener extends StatusListener {

    @Override
    public final void onSuccess() {
    }
}
