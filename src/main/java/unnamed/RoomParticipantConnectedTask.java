/*
 * Adds a newly joined user to a connected room. It reads roomId and the user object and creates a
 * RemoteParticipant with no tracks. That participant is stored in the room found in
 * client.roomsById, and the room listener is told.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomParticipantConnectedTask implements Runnable {
    public final SignalingMessage message;
    public final MilatroClient client;

    public RoomParticipantConnectedTask(SignalingMessage message, MilatroClient client) {
        this.message = message;
        this.client = client;
    }

    @Override
    public final void run() {
        this.message.parse();

        try {
            String roomId = this.message.getString("roomId");
            JSONObject user = (JSONObject) this.message.get("user");
            String userId = user.getString("userId");
            RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
            MilatroRoom room = this.client.roomsById.get(roomId);
            // An event for a roomId not in roomsById is ignored.
            if (room != null) {
                // A user already present is replaced by the new, trackless participant, so tracks
                // on the earlier participant object are not carried over.
                room.participants.put(userId, remoteParticipant);
                MilatroRoomListener roomListener = room.listener;
                if (roomListener != null) {
                    roomListener.onParticipantConnected(room, remoteParticipant);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
