/*
 * Finishes subscribing to a remote video track after the server accepts it. On success the track
 * is found in the room's remoteTracks under the server track id. It is re-keyed under its own
 * localId, given the server peer connection id, and subscribed with the client options. The
 * StatusListener is then told. RemoteAnswerTask later finds the track by that local id.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

public final class TrackSubscribeResponseTask implements Runnable {

    public final SignalingMessage message;
    public final MilatroClient client;

    public TrackSubscribeResponseTask(SignalingMessage message, MilatroClient client) {
        this.message = message;
        this.client = client;
    }

    @Override
    public final void run() {
        message.parse();

        try {
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            StatusListener response = MilatroGlobals.statusListeners.get(requestId);
            if (r == 0) {
                String trackId = message.getString("serverTrackId");
                String serverPeerConnectionId = message.getString("serverPcId");
                String videoRoomId = message.getString("roomId");

                MilatroRoom room = client.roomsById.get(videoRoomId);
                // For an unknown room the task returns before the StatusListener is told anything.
                if (room == null) {
                    return;
                }
                MilatroVideoTrack videoTrack = room.remoteTracks.get(trackId);
                if (videoTrack != null) {
                    // Example: an entry stored under "srv-7" is removed, gets its serverPcId, and
                    // is put back under its localId, say "loc-3". Removing before putting keeps
                    // the track even when localId equals the server id.
                    room.remoteTracks.remove(trackId);
                    videoTrack.serverPcId = serverPeerConnectionId;
                    room.remoteTracks.put(videoTrack.localId, videoTrack);
                    videoTrack.subscribe(client.options);
                }
                // Success is reported even when no track matched the server track id.
                if (response != null) {
                    response.onSuccess();
                }
            } else {
                if (response != null) {
                    // If the server sends no message, the text falls back to a fixed
                    // subscribe-failure message.
                    response.onError(new MilatroError(r, message.optString("message", "Failed to subscribe the video track")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
