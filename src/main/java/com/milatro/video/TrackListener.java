package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

/**
 * Hands a call's received track to the call once its media arrives: it becomes the track whose
 * stats the call samples, and the call's listener hears of it.
 */
public final class TrackListener {
    public final MilatroClient client;
    public final MilatroVideoTrack track;
    public final MilatroCall2 call;
    public final MilatroCall2.MilatroCallListener callListener;

    public TrackListener(MilatroClient client, MilatroVideoTrack track, MilatroCall2 call,
            MilatroCall2.MilatroCallListener callListener) {
        this.client = client;
        this.track = track;
        this.call = call;
        this.callListener = callListener;
    }

    public void onMediaAvailable() {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                call.statsTrack = track;
                if (callListener != null) {
                    callListener.onVideoTrackAdded(track);
                }
            }
        });
    }
}
