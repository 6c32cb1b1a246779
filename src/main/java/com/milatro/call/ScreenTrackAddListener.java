/*
 * Callback for adding a screen track to a call. On success it stores the track as the call's
 * screenTrack, registers the request's capture in the global screenCaptures map under the track's
 * local id, and tells the call listener and then the request's listener; on error it forwards a
 * copy of the error to the request's listener.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import unnamed.MilatroGlobals;

public final class ScreenTrackAddListener extends StatusListener {

    public final MilatroVideoTrack track;
    public final ScreenTrackTask owner;

    public ScreenTrackAddListener(final ScreenTrackTask owner,
                                  final MilatroVideoTrack track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onSuccess() {
        final ScreenTrackRequest source = this.owner.source;
        source.call.screenTrack = this.track;
        MilatroGlobals.screenCaptures.put(this.track.localId, source.capture);
        final MilatroCall2.MilatroCallListener delegate1;
        if ((delegate1 = source.call.callListener) != null) {
            delegate1.onVideoTrackAdded(this.track);
        }
        if (source.listener != null) {
            source.listener.onSuccess();
        }
    }

    @Override
    public final void onError(final MilatroError error) {
        final StatusListener statusListener;
        if ((statusListener = this.owner.source.listener) != null) {
            // The base onError is not run and the call listener hears nothing about the failure.
            final MilatroError error1 = new MilatroError(error.getCode(), error.getMessage());
            statusListener.onError(error1);
        }
    }
}
