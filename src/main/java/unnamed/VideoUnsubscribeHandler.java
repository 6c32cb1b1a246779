/*
 * Hands each video-unsubscribe reply to a VideoUnsubscribeTask on the client's executor.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class VideoUnsubscribeHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient milatroClient, SignalingMessage signalingMessage) {
        milatroClient.executor.execute(new VideoUnsubscribeTask(signalingMessage));
    }
}
