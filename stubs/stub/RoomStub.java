// Stand-in for the video-room side of the signaling server: rooms named by room tokens, their
// members and tracks, subscriptions, and SDP answers made from each offer.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.MessageType;

public class RoomStub {
    /** A room: its members, and its tracks by server id. */
    public static class Room {
        public final String id;
        public final Set<String> members = new LinkedHashSet<>();
        public final Map<String, JSONObject> tracks = new LinkedHashMap<>();
        /** Subscriptions: server peer-connection id to the subscriber and the server id of the track received. */
        public final Map<String, Map.Entry<String, String>> subscriptions = new LinkedHashMap<>();

        Room(String id) {
            this.id = id;
        }
    }

    private final StubServer server;
    public final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final AtomicInteger peerConnections = new AtomicInteger();

    RoomStub(StubServer server) {
        this.server = server;
    }

    /** A token that lets its holder join roomId. */
    public String roomToken(String roomId) {
        return server.sign(StubServer.object("alg", "HS256", "kid", server.keyId),
                StubServer.object("roomId", roomId, "userId", "room", "exp", System.currentTimeMillis() / 1000 + 3600));
    }

    /** The answer to an offer: the same media lines, as the answering side. */
    static String answer(String offer) {
        return offer.replace("s=offer", "s=answer");
    }

    private void toMembers(Room room, JSONObject event) {
        for (String member : room.members) {
            server.sendTo(member, event);
        }
    }

    /**
     * Acts on one room request of userId and fills the reply; returns its r, -1 when the service is
     * not a room one, or -2 when no reply is due.
     */
    synchronized int handle(String userId, MessageType type, JSONObject request, JSONObject reply) throws JSONException {
        Room room = rooms.get(request.optString("roomId"));
        boolean member = room != null && room.members.contains(userId);
        switch (type) {
            case VIDEO_ENDPOINT_JOIN_ROOM:
                JSONObject claims = new JSONObject();
                if (server.check(request.optString("roomToken"), claims) != 0) {
                    return 3;
                }
                String roomId = new JSONObject(new String(java.util.Base64.getUrlDecoder().decode(
                        request.getString("roomToken").split("\\.")[1]), java.nio.charset.StandardCharsets.UTF_8)).getString("roomId");
                room = rooms.computeIfAbsent(roomId, Room::new);
                JSONArray users = new JSONArray();
                for (String other : room.members) {
                    users.put(StubServer.object("userId", other));
                }
                reply.put("roomId", roomId).put("permissionControlRoom", room.members.isEmpty()).put("permissionPublish", true)
                        .put("permissionSubscribe", true).put("record", false).put("users", users)
                        .put("tracks", new JSONArray(room.tracks.values()));
                toMembers(room, StubServer.message(MessageType.VIDEO_ROOM_PARTICIPANT_CONNECTED, "roomId", roomId,
                        "user", StubServer.object("userId", userId)));
                room.members.add(userId);
                return 0;
            case VIDEO_ROOM_PUBLISH:
                if (!member) {
                    return notInRoom(reply);
                }
                String serverId = request.optString("serverId", "track-" + peerConnections.incrementAndGet());
                JSONObject track = StubServer.object("serverId", serverId, "audio", request.optBoolean("audio"),
                        "video", request.optBoolean("video"), "screen", request.optBoolean("screen"), "userPublish", userId);
                room.tracks.put(serverId, track);
                server.sendTo(userId, reply.put("r", 0));
                sendAnswer(userId, room, request);
                toMembers(room, StubServer.message(MessageType.VIDEO_ROOM_TRACK_ADDED, "roomId", room.id, "track", track));
                return -2;
            case VIDEO_ROOM_SUBSCRIBE:
                if (!member || !room.tracks.containsKey(request.optString("serverTrackId"))) {
                    return notInRoom(reply);
                }
                String pcId = "pc-" + peerConnections.incrementAndGet();
                room.subscriptions.put(pcId, new AbstractMap.SimpleEntry<>(userId, request.getString("serverTrackId")));
                reply.put("serverTrackId", request.getString("serverTrackId")).put("serverPcId", pcId).put("roomId", room.id);
                return 0;
            case VIDEO_ROOM_SDP_OFFER:
                if (member && room.subscriptions.containsKey(request.optString("serverPcId"))) {
                    sendAnswer(userId, room, request);
                }
                return -2;
            case VIDEO_ROOM_UNSUBSCRIBE:
                return member && room.subscriptions.values().remove(new AbstractMap.SimpleEntry<>(userId, request.optString("serverTrackId")))
                        ? 0 : notInRoom(reply);
            case VIDEO_ROOM_UNPUBLISH:
                if (!member || room.tracks.remove(request.optString("serverTrackId")) == null) {
                    return notInRoom(reply);
                }
                toMembers(room, StubServer.message(MessageType.VIDEO_ROOM_TRACK_REMOVED, "roomId", room.id, "serverTrackId", request.optString("serverTrackId")));
                return 0;
            case VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO:
                JSONObject target = member ? room.tracks.get(request.optString("serverTrackId")) : null;
                if (target == null) {
                    return notInRoom(reply);
                }
                target.put(request.optInt("mediaType") == 0 ? "audio" : "video", request.optBoolean("enable"));
                toMembers(room, StubServer.message(MessageType.VIDEO_ROOM_TRACK_MEDIA_CHANGED, "roomId", room.id, "serverTrackId",
                        request.optString("serverTrackId"), "mediaType", request.optInt("mediaType"), "enable", request.optBoolean("enable")));
                return 0;
            case VIDEO_ROOM_LEAVE:
                if (!member) {
                    return notInRoom(reply);
                }
                room.members.remove(userId);
                for (String trackId : new ArrayList<>(room.tracks.keySet())) {
                    if (userId.equals(room.tracks.get(trackId).optString("userPublish"))) {
                        room.tracks.remove(trackId);
                        toMembers(room, StubServer.message(MessageType.VIDEO_ROOM_TRACK_REMOVED, "roomId", room.id, "serverTrackId", trackId));
                    }
                }
                toMembers(room, StubServer.message(MessageType.VIDEO_ROOM_PARTICIPANT_DISCONNECTED, "roomId", room.id, "userId", userId));
                return 0;
            default:
                return -1;
        }
    }

    private void sendAnswer(String userId, Room room, JSONObject offer) throws JSONException {
        server.sendTo(userId, StubServer.message(MessageType.VIDEO_ROOM_REMOTE_ANSWER, "localTrackId", offer.getString("localTrackId"),
                "roomId", room.id, "serverPeerConnectionId", offer.optString("serverPcId", "pc-" + peerConnections.incrementAndGet()),
                "data", StubServer.object("type", "answer", "sdp", answer(offer.getString("sdp")))));
    }

    private static int notInRoom(JSONObject reply) throws JSONException {
        reply.put("message", "Not found in the room");
        return 2;
    }
}
