// Stand-in for the chat side of the signaling server: conversations, messages with sequence
// numbers, user profiles, chat requests and their events, all kept from what clients sent.
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.MessageType;

public class ChatStub {
    /** One conversation: its members, its messages in sequence order and what each member got. */
    public static class Conversation {
        public final String id;
        public final Set<String> members = new LinkedHashSet<>();
        public final List<JSONObject> messages = new ArrayList<>();
        public final Map<String, Long> delivered = new HashMap<>();
        public final Map<String, Long> read = new HashMap<>();
        public final Map<String, String> roles = new HashMap<>();
        public long updatedAt = System.currentTimeMillis();
        public boolean ended;
        public boolean requested;
        public boolean transferred;

        Conversation(String id) {
            this.id = id;
        }
    }

    private final StubServer server;
    public final Map<String, Conversation> conversations = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** The users, and the conversations whose invites, each user blocked. */
    public final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();

    ChatStub(StubServer server) {
        this.server = server;
    }

    public synchronized Conversation createConversation(String convId, String... members) {
        Conversation conversation = new Conversation(convId);
        conversation.members.addAll(java.util.Arrays.asList(members));
        conversations.put(convId, conversation);
        return conversation;
    }

    /** A customer asks for a live chat: a conversation waiting for an agent's answer. */
    public synchronized void requestChat(String convId, String customerId) {
        createConversation(convId, customerId).requested = true;
    }

    /** Nobody answered the request in time: every connected agent hears it. */
    public synchronized void timeOutChat(String convId) {
        for (String agent : server.chatAgents.keySet()) {
            server.sendTo(agent, StubServer.message(MessageType.CHAT_ANSWER_TIMEOUT, "convId", convId));
        }
    }

    /** Ends a conversation and tells its members who ended it. */
    public synchronized void endConversation(String convId, String endedBy) {
        Conversation conversation = conversations.get(convId);
        conversation.ended = true;
        for (String member : conversation.members) {
            server.sendTo(member, StubServer.message(MessageType.CHAT_CONVERSATION_ENDED, "convId", convId, "endedby", endedBy));
        }
    }

    /**
     * Acts on one chat request of userId and fills the reply; returns its r, or -1 when the
     * service is not a chat one.
     */
    synchronized int handle(String userId, int service, JSONObject request, JSONObject reply) throws JSONException {
        Conversation conversation = conversations.get(request.optString("convId"));
        boolean member = conversation != null && conversation.members.contains(userId);
        MessageType type = null;
        for (MessageType t : MessageType.values()) {
            if (t.value == service) {
                type = t;
            }
        }
        if (type == null) {
            return -1;
        }
        switch (type) {
            case CHAT_MESSAGE:
                if (!member) {
                    return notFound(reply);
                }
                long seq = conversation.messages.size() + 1;
                JSONObject message = StubServer.object("id", conversation.id + "-" + seq, "convId", conversation.id,
                        "localDbId", request.optString("localDbId"), "user", userId, "seq", seq, "type", request.optInt("type"),
                        "content", request.getJSONObject("message"), "created", System.currentTimeMillis(), "deletedStatus", 0);
                conversation.messages.add(message);
                conversation.updatedAt = message.getLong("created");
                conversation.delivered.put(userId, seq);
                conversation.read.put(userId, seq);
                reply.put("convId", conversation.id).put("seq", seq).put("msgId", message.getString("id"));
                return 0;
            case CHAT_MESSAGE_LOAD:
                if (!member) {
                    return notFound(reply);
                }
                JSONArray msgs = new JSONArray();
                long greater = request.optLong("seqGreater");
                long smaller = request.optLong("seqSmaller", Long.MAX_VALUE);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject m : conversation.messages) {
                    if (m.getLong("seq") > greater && (smaller <= 0 || m.getLong("seq") < smaller)) {
                        found.add(m);
                    }
                }
                if ("DESC".equalsIgnoreCase(request.optString("sort"))) {
                    java.util.Collections.reverse(found);
                }
                for (JSONObject m : found.subList(0, Math.min(found.size(), request.optInt("limit", found.size())))) {
                    JSONObject sender = users.get(m.getString("user"));
                    msgs.put(new JSONObject(m.toString()).put("senderInfo", StubServer.object(
                            "display_name", sender == null ? m.getString("user") : sender.optString("display_name"),
                            "avatar_url", sender == null ? "" : sender.optString("avatar_url"))));
                }
                reply.put("msgs", msgs);
                return 0;
            case CHAT_MESSAGE_REPORT:
                if (!member) {
                    return notFound(reply);
                }
                (request.optInt("status") == 2 ? conversation.read : conversation.delivered).put(userId, request.optLong("lastMsgSeq"));
                return 0;
            case CHAT_CONVERSATION_LOAD:
            case GET_CONVERSATION:
                JSONArray convs = new JSONArray();
                List<Conversation> newestFirst = new ArrayList<>(conversations.values());
                newestFirst.sort((x, y) -> Long.compare(y.updatedAt, x.updatedAt));
                for (Conversation c : newestFirst) {
                    boolean named = type == MessageType.GET_CONVERSATION ? c.id.equals(request.optString("convIds"))
                            : c.updatedAt > request.optLong("lastUpdateGreater") && c.updatedAt <= request.optLong("lastUpdateSmaller", Long.MAX_VALUE);
                    if (c.members.contains(userId) && named && convs.length() < request.optInt("limit", Integer.MAX_VALUE)) {
                        convs.put(describe(c, userId));
                    }
                }
                if (type == MessageType.GET_CONVERSATION && convs.length() == 0) {
                    return notFound(reply);
                }
                reply.put("convs", convs);
                return 0;
            case CHAT_USER_UPDATE_INFO:
                users.put(userId, request);
                return 0;
            case CHAT_GET_USERS:
                JSONArray list = new JSONArray();
                JSONArray ids = request.optJSONArray("userIds");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject user = users.get(ids.getString(i));
                    if (user != null) {
                        list.put(new JSONObject(user.toString()).put("userId", ids.getString(i))
                                .put("displayName", user.optString("display_name")).put("avatarUrl", user.optString("avatar_url")));
                    }
                }
                reply.put("users", list);
                return 0;
            case CHAT_REQUESTS_LOAD:
                JSONArray requests = new JSONArray();
                for (Conversation c : conversations.values()) {
                    if (c.requested && server.chatAgents.containsKey(userId)) {
                        requests.put(StubServer.object("convId", c.id));
                    }
                }
                reply.put("requests", requests);
                return 0;
            case CHAT_AGENT_RESPONSE:
                if (conversation == null || !conversation.requested) {
                    return notFound(reply);
                }
                conversation.requested = false;
                if (request.optBoolean("answer")) {
                    conversation.members.add(userId);
                }
                return 0;
            case CHAT_TRANSFER_RESPONSE:
                if (conversation == null) {
                    return notFound(reply);
                }
                conversation.transferred = request.optBoolean("answer");
                if (conversation.transferred) {
                    conversation.members.add(userId);
                }
                return 0;
            case CHAT_BLOCK_USER:
                for (String key : new String[]{"blockUser", "block_group_invite"}) {
                    if (request.has(key)) {
                        blocked.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(request.getString(key));
                    }
                }
                return 0;
            case CHAT_REVOKE_MESSAGE:
                if (!member) {
                    return notFound(reply);
                }
                JSONArray revoked = request.optJSONArray("msgIds");
                for (JSONObject m : conversation.messages) {
                    for (int i = 0; revoked != null && i < revoked.length(); i++) {
                        if (m.getString("id").equals(revoked.getString(i)) && m.getString("user").equals(userId)) {
                            m.put("deletedStatus", 1);
                        }
                    }
                }
                return 0;
            case CHAT_SET_ROLE:
                if (!member || !conversation.members.contains(request.optString("userId"))) {
                    return notFound(reply);
                }
                conversation.roles.put(request.optString("userId"), request.optString("role"));
                return 0;
            default:
                return -1;
        }
    }

    /** A conversation as userId sees it: how far the others got its messages, and it theirs. */
    private JSONObject describe(Conversation c, String userId) {
        long delivered = Long.MAX_VALUE;
        long read = Long.MAX_VALUE;
        for (String member : c.members) {
            if (!member.equals(userId)) {
                delivered = Math.min(delivered, c.delivered.getOrDefault(member, 0L));
                read = Math.min(read, c.read.getOrDefault(member, 0L));
            }
        }
        return StubServer.object("convId", c.id, "updatedAt", c.updatedAt, "ended", c.ended,
                "deliveredSeq", delivered == Long.MAX_VALUE ? 0 : delivered, "readSeq", read == Long.MAX_VALUE ? 0 : read,
                "readSeqOfOther", c.read.getOrDefault(userId, 0L));
    }

    private static int notFound(JSONObject reply) throws JSONException {
        reply.put("message", "Conversation not found");
        return 2;
    }
}
