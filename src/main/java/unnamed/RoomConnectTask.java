/*
 * Completes a pending room connect request when the server replies. The requestId picks the
 * MilatroRoom from MilatroClient.roomRequests. On code 0 the room gets its id, record flag, a
 * LocalParticipant with the three permission flags, remote tracks and remote participants. It is
 * then registered in client.roomsById and reported through onConnected. Any other code goes to the
 * room listener's onError.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.LocalParticipant;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoomConnectTask implements Runnable {
    public final SignalingMessage message;
    public final MilatroClient client;

    public RoomConnectTask(SignalingMessage message, MilatroClient client) {
        this.message = message;
        this.client = client;
    }

    @Override
    public final void run() {
        this.message.parse();

        try {
            int code = this.message.getInt("r");
            int requestId = this.message.getInt("requestId");
            // A reply whose requestId has no pending room, for example one already answered, is
            // dropped.
            MilatroRoom room = MilatroClient.roomRequests.get(requestId);
            if (room == null) {
                return;
            }

            // Removing the entry before handling means a repeated reply with the same requestId
            // finds nothing and is ignored.
            MilatroClient.roomRequests.remove(requestId);
            MilatroRoomListener roomListener = room.listener;
            if (code == 0) {
                String roomId = this.message.getString("roomId");
                boolean permissionControlRoom = this.message.getBoolean("permissionControlRoom");
                boolean permissionPublish = this.message.getBoolean("permissionPublish");
                boolean permissionSubscribe = this.message.getBoolean("permissionSubscribe");
                boolean record = this.message.getBoolean("record");
                JSONArray users = (JSONArray) this.message.get("users");
                JSONArray tracks = (JSONArray) this.message.get("tracks");
                room.id = roomId;
                room.state = MilatroRoom.State.CONNECTED;
                room.record = record;
                // The local participant is built from this client's user id, not from the reply.
                LocalParticipant localParticipant = new LocalParticipant(this.client.getUserId());
                localParticipant.permissionControlRoom = permissionControlRoom;
                localParticipant.permissionPublish = permissionPublish;
                localParticipant.permissionSubscribe = permissionSubscribe;
                room.localParticipant = localParticipant;
                Map<String, List<MilatroVideoTrack>> trackMapOfUser = new HashMap<>();
                /**
                 * Lặp qua tất cả các track của phòng, mối user có thể có nhiều hơn 1 track.
                 * Put danh sách track của user vào map trackMapOfUser với key là userId của user
                 */
                if (tracks != null) {
                    for (int i = 0; i < tracks.length(); ++i) {
                        JSONObject track = tracks.getJSONObject(i);
                        MilatroVideoTrack videoTrack = new MilatroVideoTrack();
                        videoTrack.client = this.client;
                        videoTrack.id = track.getString("serverId");
                        videoTrack.hasAudio = track.getBoolean("audio");
                        videoTrack.hasVideo = track.getBoolean("video");
                        videoTrack.isScreen = track.getBoolean("screen");
                        // isPlayer defaults to false when the track omits it, while audio, video
                        // and screen are required and throw JSONException if missing.
                        videoTrack.isPlayer = track.optBoolean("isPlayer", false);
                        videoTrack.userId = track.getString("userPublish");
                        videoTrack.roomId = roomId;
                        if (videoTrack.isPlayer) {
                            videoTrack.trackType = MilatroVideoTrack.TrackType.PLAYER;
                        }
                        // Checked after isPlayer, so a track for which isScreenCapture() is true
                        // ends up as SCREEN even when it is also a player.
                        if (videoTrack.isScreenCapture()) {
                            videoTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
                        }
                        // Every track goes into remoteTracks keyed by its id, whether or not its
                        // publisher appears in users.
                        room.remoteTracks.put(videoTrack.getId(), videoTrack);
                        List<MilatroVideoTrack> trackList = trackMapOfUser.get(videoTrack.getUserId());
                        if (trackList == null) {
                            trackList = new ArrayList<>();
                            trackMapOfUser.put(videoTrack.getUserId(), trackList);
                        }
                        trackList.add(videoTrack);
                    }
                }
                /**
                 * Lặp qua danh sách user đang có trong phòng.
                 * Gán danh sách track đang có của user vào đối tượng remoteParticipant của user đó
                 */
                if (users != null) {
                    for (int i = 0; i < users.length(); ++i) {
                        JSONObject user = users.getJSONObject(i);
                        String userId = user.getString("userId");
                        RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
                        List<MilatroVideoTrack> trackList = trackMapOfUser.get(userId);
                        // For example, tracks t1 and t2 both published by u1 end up in u1's
                        // participant under their ids; a user with no tracks still gets an empty
                        // participant.
                        if (trackList != null && trackList.size() > 0) {
                            for (int j = 0; j < trackList.size(); j++) {
                                MilatroVideoTrack track = trackList.get(j);
                                remoteParticipant.tracks.put(track.getId(), track);
                            }
                        }
                        // A userId listed twice replaces the earlier participant.
                        room.participants.put(userId, remoteParticipant);
                    }
                }

                // The room is registered before onConnected, so participant events looked up by
                // roomId can find it from then on.
                this.client.roomsById.put(roomId, room);
                if (roomListener != null) {
                    roomListener.onConnected(room);
                }
            } else if (roomListener != null) {
                // The server code is passed on with a fixed message; room.state is left unchanged.
                MilatroError error = new MilatroError(code, "Failed to connect the room");
                roomListener.onError(room, error);
            }

        } catch (JSONException e) {
            // A malformed track or user ends the task here with the room already marked CONNECTED
            // and removed from roomRequests, but not added to roomsById and with no listener
            // called.
            e.printStackTrace();
        }


    }
}
