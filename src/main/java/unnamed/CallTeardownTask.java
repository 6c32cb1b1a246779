package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideo;

/**
 * Tears down the room of a MilatroCall2: unpublishes t and u, then leaves and releases s.
 */
public final class CallTeardownTask implements Runnable {
    public final MilatroCall2 call;

    public CallTeardownTask(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public final void run() {
        if (this.call.t != null) {
            this.call.s.unpublish(this.call.t, new TrackUnpublishListener());
        }

        if (this.call.u != null) {
            this.call.s.unpublish(this.call.u, new SecondTrackUnpublishListener());
        }

        // Leaving and releasing happen after both unpublish calls, and their results are not
        // awaited.
        if (this.call.s != null) {
            this.call.s.leave(false, new RoomLeaveListener());
            MilatroVideo.release(this.call.s);
            MilatroVideo.a(this.call.r, this.call);
        }

    }
}
