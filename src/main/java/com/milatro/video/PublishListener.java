/*
 * Handles the result of publishing the local track. On success it starts a per-call stats timer
 * the first time, clears awaitingPublish and, for video calls, reports the local stream. On
 * failure it ends the call the way CallRoomListener.onError does, but with the NORMAL end cause.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.Timer;

import unnamed.CallStatsTimerTask;

public final class PublishListener extends StatusListener {

    public final PublishTask task;

    public PublishListener(PublishTask task) {
        this.task = task;
    }

    @Override
    public final void onSuccess() {
        // A timer is created only when the call has none, so a second successful publish does not
        // start a second timer; the first run is immediate, then every 1000 ms.
        if (task.roomListener.call.statsTimer == null) {
            task.roomListener.call.statsTimer = new Timer();
            task.roomListener.call.statsTimer.schedule(
                    new CallStatsTimerTask(task.roomListener.call), 0, 1000);
        }
        task.roomListener.call.awaitingPublish = false;
        if (task.roomListener.callListener != null && task.roomListener.call.isVideoCall()) {
            task.roomListener.callListener.onLocalStream(task.roomListener.call);
        }
    }

    @Override
    public final void onError(MilatroError error) {
        if (task.roomListener.callListener != null) {
            task.roomListener.callListener.onError(task.roomListener.call, -1, "Can not publish the local video track");
        }
        // The call is hung up before ENDED is reported and before it is dropped from
        // callsByCallId.
        task.roomListener.call.hangup(null);
        if (task.roomListener.callListener != null) {
            task.roomListener.callListener.onSignalingStateChange(
                    task.roomListener.call, MilatroCall2.SignalingState.ENDED,
                    MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
        }
        task.roomListener.client.callsByCallId.remove(task.roomListener.call.getCallId());
    }
}
