/*
 * Status listener whose success callback does nothing.
 */
package unnamed;

import com.milatro.listener.StatusListener;

public final class NoOpStatusListener extends StatusListener {
    @Override
    public final void onSuccess() {
    }
}
