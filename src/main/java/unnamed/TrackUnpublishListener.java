/*
 * Status listener given for unpublishing a call's localTrack; success does nothing.
 */
package unnamed;

import com.milatro.listener.StatusListener;

public final class TrackUnpublishListener extends StatusListener {
    public TrackUnpublishListener() {
    }

    @Override
    public final void onSuccess() {
    }
}
