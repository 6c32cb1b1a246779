/*
 * Status listener given for unpublishing a call's screenTrack; success does nothing.
 */
package unnamed;

import com.milatro.listener.StatusListener;

public final class SecondTrackUnpublishListener extends StatusListener {
    public SecondTrackUnpublishListener() {
    }

    @Override
    public final void onSuccess() {
    }
}
