package com.milatro.call;

/**
 * Publishes the call's local track to its room again.
 */
public final class LocalPublishTask implements Runnable {
    public final MilatroCall2 call;

    public LocalPublishTask(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public final void run() {
        call.room.publish(call.localTrack, new LocalPublishListener(this));
    }
}
