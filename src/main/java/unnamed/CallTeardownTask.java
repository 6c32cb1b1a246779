package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideo;

/**
 * Tears down the room of a MilatroCall2: unpublishes localTrack and screenTrack, leaves and
 * releases room, then joins it again.
 */
public final class CallTeardownTask implements Runnable {
    public final MilatroCall2 call;

    public CallTeardownTask(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public final void run() {
        if (this.call.localTrack != null) {
            this.call.room.unpublish(this.call.localTrack, new TrackUnpublishListener());
        }

        if (this.call.screenTrack != null) {
            this.call.room.unpublish(this.call.screenTrack, new SecondTrackUnpublishListener());
        }

        // Leaving and releasing happen after both unpublish calls, and their results are not
        // awaited.
        if (this.call.room != null) {
            this.call.room.leave(false, new RoomLeaveListener());
            MilatroVideo.release(this.call.room);
            MilatroVideo.startVideoCall(this.call.client, this.call);
        }

    }
}
