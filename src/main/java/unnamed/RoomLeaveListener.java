/*
 * Status listener passed when a call leaves its room; its success callback does nothing.
 */
package unnamed;

import com.milatro.listener.StatusListener;

public final class RoomLeaveListener extends StatusListener {
    public RoomLeaveListener() {
    }

    @Override
    public final void onSuccess() {
    }
}
