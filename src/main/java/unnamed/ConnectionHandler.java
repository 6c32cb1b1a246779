/*
 * Splits a connection's byte stream into framed SignalingMessages and routes each one by its
 * service number through a static table that is filled once, when the class loads. A frame is
 * HEADER, a 4-byte body length, 2 bytes of flags, then the body; onData cuts frames in a loop and
 * calls dispatch for each. dispatch parses the message. A conversation-ended event from a user not
 * yet stored is held back and a user fetch is started; every other event goes straight to its
 * handler.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads whole frames from a connection's buffer and hands each to the EventHandler registered for
 * its service. Also holds the connection's reconnect switch and backoff.
 */
public final class ConnectionHandler {
    /** One table for every incoming service. */
    public static final Map<Integer, EventHandler> handlers = new HashMap<>();

    static {
        // One handler instance can serve several services: status takes the call-state and
        // room-action replies, status2 the chat action replies, and endCall both stop services.
        StatusResponseHandler status = new StatusResponseHandler();
        StatusResponseHandler2 status2 = new StatusResponseHandler2();
        EndCallHandler endCall = new EndCallHandler();
        register(MessageType.AUTHEN, new ConnectHandler());
        register(MessageType.PING, new PingHandler());
        register(MessageType.TOPIC_MESSAGE, new TopicMessageHandler());
        register(MessageType.CALL_STOP, endCall);
        register(MessageType.VIDEO_ROOM_END_CALL, endCall);
        register(MessageType.CALL_STATE, status);
        register(MessageType.VIDEO_ROOM_CALL_STATE, status);
        register(MessageType.CALL_INFO, new CallInfoResponseHandler());
        register(MessageType.HOLD, new HoldResponseHandler());
        register(MessageType.CALL_ENDED, new CallEndedHandler());
        PeerCallHandler peerCall = new PeerCallHandler();
        register(MessageType.CALL_START, peerCall);
        register(MessageType.CALL_SDP, peerCall);
        register(MessageType.CALL_CANDIDATE, peerCall);
        register(MessageType.VIDEO_ROOM_MAKE_CALL, new CallStartResponseHandler());
        register(MessageType.VIDEO_ROOM_CALL_ENDED, new EndCallCommand());
        register(MessageType.VIDEO_ROOM_INCOMING_CALL, new IncomingCallHandler());
        register(MessageType.PUSH_DEVICE_TOKEN_REGISTER, new PushRegisterCommand());
        register(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER, new PushUnregisterHandler());
        register(MessageType.CHAT_MESSAGE, new ChatMessageResponseHandler());
        register(MessageType.CHAT_MESSAGE_LOAD, new MessageHistoryHandler());
        register(MessageType.CHAT_GET_USERS, new GetUsersHandler());
        register(MessageType.CHAT_ANSWER_TIMEOUT, new ChatTimeoutHandler());
        register(MessageType.CHAT_CONVERSATION_ENDED, new ConversationEndedHandler());
        register(MessageType.CHAT_MESSAGE_REPORT, status2);
        // Each of these two services gets its own ConversationsHandler. The class has no fields,
        // so both replies are handled the same way.
        register(MessageType.CHAT_CONVERSATION_LOAD, new ConversationsHandler());
        register(MessageType.GET_CONVERSATION, new ConversationsHandler());
        register(MessageType.CHAT_REQUESTS_LOAD, new ChatRequestsHandler());
        register(MessageType.CHAT_AGENT_RESPONSE, status2);
        register(MessageType.CHAT_BLOCK_USER, status2);
        register(MessageType.CHAT_REVOKE_MESSAGE, status2);
        register(MessageType.CHAT_SET_ROLE, status2);
        register(MessageType.CHAT_TRANSFER_RESPONSE, status2);
        register(MessageType.CHAT_USER_UPDATE_INFO, status2);
        register(MessageType.VIDEO_ENDPOINT_JOIN_ROOM, new RoomConnectHandler());
        register(MessageType.VIDEO_ROOM_PARTICIPANT_CONNECTED, new RoomParticipantConnectedHandler());
        register(MessageType.VIDEO_ROOM_TRACK_ADDED, new TrackAddedHandler());
        RoomChangeHandler roomChange = new RoomChangeHandler();
        register(MessageType.VIDEO_ROOM_TRACK_REMOVED, roomChange);
        register(MessageType.VIDEO_ROOM_PARTICIPANT_DISCONNECTED, roomChange);
        register(MessageType.VIDEO_ROOM_TRACK_MEDIA_CHANGED, roomChange);
        register(MessageType.VIDEO_ROOM_SUBSCRIBE, new TrackSubscribeResponseHandler());
        register(MessageType.VIDEO_ROOM_UNSUBSCRIBE, new VideoUnsubscribeHandler());
        register(MessageType.VIDEO_ROOM_REMOTE_ANSWER, new RemoteAnswerHandler());
        register(MessageType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO, status);
        register(MessageType.VIDEO_ROOM_PUBLISH, status);
        register(MessageType.VIDEO_ROOM_UNPUBLISH, status);
        register(MessageType.VIDEO_ROOM_LEAVE, status);
    }

    /**
     * A later register for the same service value replaces the earlier handler, since HashMap.put
     * overwrites.
     */
    private static void register(MessageType type, EventHandler handler) {
        handlers.put(type.value, handler);
    }

    public final MilatroClient client;
    public boolean errorReported = false;
    public boolean reconnecting = true;
    public int retryDelay = 500;

    public ConnectionHandler(MilatroClient client) {
        this.client = client;
    }

    /**
     * Consumes every whole frame in the buffer; a partial frame stays for the next read. A frame
     * that does not start with HEADER means the stream is out of step, so the connection is
     * closed.
     */
    public void onData(ConnectionThread connection, ByteBuffer buffer) {
        int headerLength = SignalingMessage.HEADER.length;
        // A frame needs the header plus 6 bytes, 4 for the length and 2 for the flags, before
        // anything is read. Fewer leaves the buffer untouched for the next read. getInt and
        // getShort use the buffer's byte order, which is big-endian unless it was changed.
        while (buffer.remaining() >= headerLength + 6) {
            // mark saves the frame start, so reset can rewind past the header and length when the
            // body has not fully arrived.
            buffer.mark();
            for (byte expected : SignalingMessage.HEADER) {
                if (buffer.get() != expected) {
                    // Moving position to limit throws away everything left, so the caller sees no
                    // bytes remaining after the close.
                    buffer.position(buffer.limit());
                    connection.closeStreams();
                    return;
                }
            }
            int length = buffer.getInt();
            short flags = buffer.getShort();
            // E.g. after the header, length and flags, 10 bytes remain but length says 12: the
            // buffer is reset to the frame start and the rest waits for more data.
            if (buffer.remaining() < length) {
                buffer.reset();
                return;
            }
            byte[] body = new byte[length];
            buffer.get(body);
            // Frames are dispatched one at a time on the caller's thread, in arrival order; after
            // each one the position sits at the start of the next frame.
            dispatch(new SignalingMessage(body, flags), connection);
        }
    }

    /**
     * Hands a message to its handler. A conversation-ended event naming a user this client has
     * not stored waits in UserWaitingQueues until GetUsersTask has fetched that user.
     */
    public void dispatch(SignalingMessage message, ConnectionThread connection) {
        // The body is parsed here, once, before its type and fields are read.
        message.parse();
        if (message.type == MessageType.CHAT_CONVERSATION_ENDED.value) {
            String userId = message.optString("endedby");
            if (UserRegistry.getInstance(client.context).findUser(userId) == null) {
                Queue<SignalingMessage> waiting = UserWaitingQueues.queues.get(userId);
                // Only the first held message for a user creates the queue and sends one getUsers
                // request. Later ones just join the queue, so one fetch serves them all.
                if (waiting == null) {
                    UserWaitingQueues.queues.put(userId, waiting = new ConcurrentLinkedQueue<>());
                    client.getUsers(Collections.singletonList(userId), null);
                }
                waiting.add(message);
                return;
            }
        }
        // A service with no registered handler is dropped silently.
        EventHandler handler = handlers.get(message.type);
        if (handler != null) {
            handler.handle(client, message);
        }
    }
}
