/*
 * Hands each participant-connected event to a RoomParticipantConnectedTask on the client's
 * executor for the room update.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class RoomParticipantConnectedHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient milatroClient, SignalingMessage signalingMessage) {
        milatroClient.executor.execute(new RoomParticipantConnectedTask(signalingMessage, milatroClient));
    }
}
