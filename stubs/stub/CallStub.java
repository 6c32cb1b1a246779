// Stand-in for the call side of the signaling server: calls between two users, each with a room
// and its token; ending a call tells the other party why.
package stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.MessageType;

public class CallStub {
    /** A call between two users. */
    public static class Call {
        public final String id;
        public final String from;
        public final String to;
        public final String roomId;
        public boolean held;
        public int state;
        public final List<JSONObject> infos = new ArrayList<>();

        Call(String id, String from, String to, String roomId) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.roomId = roomId;
        }

        String other(String userId) {
            return userId.equals(from) ? to : from;
        }
    }

    private final StubServer server;
    public final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    /** When set, calls are given room tokens that no room takes. */
    public volatile boolean badRoomTokens;

    CallStub(StubServer server) {
        this.server = server;
    }

    /** Candidates the callers sent, by call id. */
    public final Map<String, List<JSONObject>> candidates = new ConcurrentHashMap<>();

    /** Ends a peer-to-peer call from the server's side, telling its caller. */
    public void endPeerCall(String callId) {
        server.sendTo(calls.remove(callId).from, StubServer.message(MessageType.CALL_ENDED, "callId", callId));
    }

    /** Ends a call from the server's side, telling both parties the cause. */
    public void endCall(String callId, String cause) {
        Call call = calls.remove(callId);
        for (String party : new String[]{call.from, call.to}) {
            server.sendTo(party, StubServer.message(MessageType.VIDEO_ROOM_CALL_ENDED, "callId", callId, "endCallCause", cause));
        }
    }

    /**
     * Acts on one call request of userId and fills the reply; returns its r, or -1 when the service
     * is not a call one.
     */
    synchronized int handle(String userId, MessageType type, JSONObject request, JSONObject reply) throws JSONException {
        Call call = calls.get(request.optString("callId"));
        boolean party = call != null && (userId.equals(call.from) || userId.equals(call.to));
        switch (type) {
            case CALL_START:
                String callee = request.optString("to");
                if (!callee.matches("\\+?[0-9]+") && server.sessionsOf(callee).isEmpty()) {
                    reply.put("message", "The callee is not online");
                    return 5;
                }
                call = new Call("p2p-" + ids.incrementAndGet(), userId, callee, null);
                calls.put(call.id, call);
                server.sendTo(userId, reply.put("r", 0).put("callId", call.id).put("peerId", callee));
                // This server plays the far end: its candidate comes before its answer.
                server.sendTo(userId, StubServer.message(MessageType.CALL_CANDIDATE, "callId", call.id, "sdpMid", "0",
                        "sdpMLineIndex", 0, "candidate", "candidate:2 1 udp 2122260223 127.0.0.1 10000 typ host"));
                return -2;
            case CALL_SDP:
                if (party) {
                    server.sendTo(userId, StubServer.message(MessageType.CALL_SDP, "callId", call.id, "type", "answer",
                            "sdp", RoomStub.answer(request.getString("sdp"))));
                }
                return -2;
            case CALL_CANDIDATE:
                if (party) {
                    candidates.computeIfAbsent(call.id, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(request);
                }
                return -2;
            case CALL_STOP:
                if (!party) {
                    return 2;
                }
                calls.remove(call.id);
                server.sendTo(call.other(userId), StubServer.message(MessageType.CALL_ENDED, "callId", call.id));
                return 0;
            case VIDEO_ROOM_MAKE_CALL:
                String to = request.optString("to");
                if (server.sessionsOf(to).isEmpty()) {
                    reply.put("message", "The callee is not online");
                    return 5;
                }
                int n = ids.incrementAndGet();
                call = new Call("call-" + n, userId, to, "call-room-" + n);
                calls.put(call.id, call);
                reply.put("callId", call.id).put("roomId", call.roomId)
                        .put("roomToken", badRoomTokens ? "expired" : server.rooms.roomToken(call.roomId));
                server.sendTo(to, StubServer.message(MessageType.VIDEO_ROOM_INCOMING_CALL, "callId", call.id, "from", userId,
                        "to", to, "roomToken", server.rooms.roomToken(call.roomId), "isVideoCall", request.optBoolean("isVideoCall")));
                return 0;
            case VIDEO_ROOM_END_CALL:
                if (!party) {
                    return 2;
                }
                calls.remove(call.id);
                server.sendTo(call.other(userId), StubServer.message(MessageType.VIDEO_ROOM_CALL_ENDED, "callId", call.id, "endCallCause", "USER_END_CALL"));
                return 0;
            case CALL_STATE:
            case VIDEO_ROOM_CALL_STATE:
                if (!party) {
                    return 2;
                }
                call.state = request.optInt("code");
                if (call.state == 486) {
                    calls.remove(call.id);
                    server.sendTo(call.other(userId), StubServer.message(type == MessageType.CALL_STATE ? MessageType.CALL_ENDED
                            : MessageType.VIDEO_ROOM_CALL_ENDED, "callId", call.id, "endCallCause", "486 Busy Here"));
                }
                return 0;
            case HOLD:
                if (!party) {
                    return 2;
                }
                if (call.held == request.optBoolean("hold")) {
                    return 3;
                }
                call.held = request.optBoolean("hold");
                return 0;
            case CALL_INFO:
                if (!party) {
                    return 2;
                }
                call.infos.add(request.optJSONObject("info"));
                return 0;
            default:
                return -1;
        }
    }
}
