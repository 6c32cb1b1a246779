/*
 * Builds outgoing signaling requests and queues them on the client. Each static method creates a
 * SignalingMessage of one MessageType and fills its fields from the arguments. Those fields
 * include the requestId that response tasks use to find the caller's listener. The request is then
 * enqueued on client.messageQueue. When that queue is null the request is dropped and nothing here
 * reports it.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientRequests {
    /**
     * Asks the server to stop the call with this callId.
     */
    public static void sendCallStop(MilatroClient client, String callId, int requestId) {
        SignalingMessage request = new SignalingMessage(MessageType.CALL_STOP);
        // The requestId sent here is the key that response tasks use to look up
        // MilatroGlobals.statusListeners, so it must match the id the caller registered under.
        RequestParams.putRequestParams(requestId, request, "requestId", "callId", callId);

        // Without a queue the request is silently dropped, and the same check ends every sender
        // below.
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Carries the same two fields as sendCallStop, sent as VIDEO_ROOM_END_CALL.
     * CallStartResponseTask calls it to end a server call under a fresh request id.
     */
    public static void sendVideoRoomEndCall(MilatroClient client, int requestId, String callId) {
        SignalingMessage request = new SignalingMessage(MessageType.VIDEO_ROOM_END_CALL);
        RequestParams.putRequestParams(requestId, request, "requestId", "callId", callId);

        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Sends the signaling state as the integer "code" field. sendVideoRoomCallState below writes
     * the same three fields under the video-room message type.
     */
    public static void sendCallState(MilatroClient client, int requestId, String callId, int signalingState) {
        SignalingMessage request = new SignalingMessage(MessageType.CALL_STATE);
        request.put("requestId", requestId);
        request.put("callId", callId);
        request.put("code", signalingState);

        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    public static void sendVideoRoomCallState(MilatroClient client, int requestId, String callId, int signalingState) {
        SignalingMessage request = new SignalingMessage(MessageType.VIDEO_ROOM_CALL_STATE);
        request.put("requestId", requestId);
        request.put("callId", callId);
        request.put("code", signalingState);

        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * The info object is attached whole under "info", after the id and call id fields.
     */
    public static void sendCallInfo(int requestId, MilatroClient client, JSONObject callInfo, String callId) {
        SignalingMessage request = new SignalingMessage(MessageType.CALL_INFO);
        RequestParams.putRequestParams(requestId, request, "requestId", "callId", callId);
        request.put("info", callInfo);

        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * deviceType, production and voip are fixed values, not taken from the arguments.
     */
    public static void sendPushDeviceTokenRegister(MilatroClient client, String pushToken, String projectPackageName, int requestId) {
        SignalingMessage request = new SignalingMessage(MessageType.PUSH_DEVICE_TOKEN_REGISTER);
        request.put("requestId", requestId);
        request.put("deviceType", 2);
        request.put("production", true);
        request.put("voip", true);
        request.put("packageName", projectPackageName);
        request.put("deviceToken", pushToken);
        // For an empty push token nothing is queued, even though the request was already built.
        if (client.messageQueue != null && !ClientUtils.isEmpty(pushToken)) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Unlike register, this adds projectId and userId and leaves out production and voip. It is
     * skipped the same way when the token is empty.
     */
    public static void sendPushDeviceTokenUnregister(MilatroClient client, String pushToken,
                                              String projectPackageName, String userId,
                                              int projectId, int requestId) {
        SignalingMessage request = new SignalingMessage(MessageType.PUSH_DEVICE_TOKEN_UNREGISTER);
        request.put("requestId", requestId);
        request.put("deviceType", 2);
        request.put("packageName", projectPackageName);
        request.put("deviceToken", pushToken);
        request.put("projectId", projectId);
        request.put("userId", userId);
        if (client.messageQueue != null && !ClientUtils.isEmpty(pushToken)) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * The boolean is sent unchanged under "hold", and HoldResponseTask handles the reply.
     */
    public static void sendHold(MilatroClient client, int requestId, String callId, boolean hold) {
        SignalingMessage request = new SignalingMessage(MessageType.HOLD);
        request.put("requestId", requestId);
        request.put("callId", callId);
        request.put("hold", hold);

        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Serializes a Message into a nested "message" object. The text goes under both "content" and
     * "text". The type value appears inside the object and again at top level as "type". Media
     * types add one sub-object; other types send only the text fields and any metadata.
     */
    public static void sendChatMessage(MilatroClient client, int requestId, Message message) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_MESSAGE);
        request.put("requestId", requestId);
        JSONObject content = new JSONObject();
        // A JSONException here is only logged, and the request is still sent with whatever fields
        // were added before it.
        try {
            content.put("content", message.getText());
            content.put("text", message.getText());
            content.put("messageType", message.getType().getValue());

            // Example: a LOCATION message with text "hi" gives content {content:"hi", text:"hi",
            // messageType:<its value>, location:{lat, lon}}.
            switch (message.getType()) {
                case LOCATION:
                    JSONObject location = new JSONObject();
                    location.put("lat", message.getLatitude());
                    location.put("lon", message.getLongitude());

                    content.put("location", location);
                    break;
                case CONTACT:
                    JSONObject contact = new JSONObject();
                    contact.put("vcard", message.getContact());

                    content.put("contact", contact);
                    break;
                case PHOTO:
                    JSONObject photo = new JSONObject();
                    photo.put("filePath", message.getFileUrl());
                    photo.put("thumbnail", message.getThumbnailUrl());
                    // A non-empty local file path wins: the ratio is measured from that file.
                    // Otherwise the ratio already stored on the message is used.
                    if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                        photo.put("ratio", ClientUtils.getImageRatio(message.getFilePath()));
                    } else {
                        photo.put("ratio", message.getImageRatio());
                    }

                    content.put("photo", photo);
                    break;
                case AUDIO:
                    JSONObject audio = new JSONObject();
                    audio.put("filePath", message.getFileUrl());
                    audio.put("duration", message.getDuration());

                    content.put("audio", audio);
                    break;
                case VIDEO:
                    JSONObject video = new JSONObject();
                    video.put("filePath", message.getFileUrl());
                    video.put("thumbnail", message.getThumbnailUrl());
                    // For video the ratio is measured from getThumbnail, not from the file, and
                    // the thumbnail URL and duration are sent with it.
                    if (message.getThumbnail() != null && message.getThumbnail().length() > 0) {
                        video.put("ratio", ClientUtils.getImageRatio(message.getThumbnail()));
                    } else {
                        video.put("ratio", message.getImageRatio());
                    }
                    video.put("duration", message.getDuration());

                    content.put("video", video);
                    break;
                case FILE:
                    JSONObject file = new JSONObject();
                    file.put("filePath", message.getFileUrl());
                    file.put("filename", message.getFileName());
                    file.put("length", message.getFileLength());

                    content.put("file", file);
                    break;
                case STICKER:
                    JSONObject sticker = new JSONObject();
                    sticker.put("category", message.getStickerCategory());
                    sticker.put("name", message.getStickerName());

                    content.put("sticker", sticker);
                    break;
                // Any other type adds no sub-object.
                default:
                    break;
            }

            // Custom data is added as "metadata" only when present.
            JSONObject customData = message.getCustomData();
            if (customData != null) {
                content.put("metadata", customData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.put("message", content);
        request.put("type", message.getType().getValue());
        request.put("convId", message.getConversationId());
        // The local database id is sent along with the request.
        request.put("localDbId", message.getLocalId());

        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Reports a status for the conversation up to the given message, using its sequence and
     * creation time as the marker. reportStatus is sent unchanged.
     */
    public static void sendChatMessageReport(MilatroClient client, int requestId, Message message, int reportStatus) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_MESSAGE_REPORT);
        request.put("lastMsgSeq", message.getSequence());
        request.put("lastMsgTimestamp", message.getCreatedAt());
        request.put("status", reportStatus);
        request.put("convId", message.getConversationId());
        request.put("requestId", requestId);

        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Requests a page of conversations updated between fromDate and toDate, capped at count.
     */
    public static void loadConversations(int requestId, MilatroClient client, long fromDate, long toDate,
                                  int count, boolean loadAll, boolean unreadOnly,
                                  String oaId, List<Conversation.ChannelType> channelTypes,
                                  ConversationFilter.ConversationFilterChatSupportStatus status) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_CONVERSATION_LOAD);
        request.put("lastUpdateGreater", fromDate);
        request.put("lastUpdateSmaller", toDate);
        request.put("limit", count);
        request.put("requestId", requestId);
        // Flags and filters are written only when set. A false flag or null filter leaves its key
        // out rather than sending false or null.
        if (loadAll) {
            request.put("loadAllConversations", true);
        }
        if (unreadOnly) {
            request.put("unread", true);
        }
        if (oaId != null) {
            request.put("oaId", oaId);
        }
        // Each channel type is sent as its value, in list order. An empty list adds no
        // "channelTypes" key.
        if (!ClientUtils.isEmpty(channelTypes)) {
            JSONArray channelTypeArray = new JSONArray();
            for (int i = 0; i < channelTypes.size(); i++) {
                channelTypeArray.put(channelTypes.get(i).getValue());
            }
            request.put("channelTypes", channelTypeArray);
        }
        // The support status goes out under the key "ended".
        if (status != null) {
            request.put("ended", status.getValue());
        }

        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Requests up to count messages of one conversation whose sequence lies between seqGreater and
     * seqSmaller, in the given sort order. The two deleted-message switches are sent as the
     * integers passed.
     */
    public static void loadChatMessages(int requestId, MilatroClient client, String convId,
                                 long seqGreater, long seqSmaller, int count,
                                 String sort, int loadDeletedMessage, int loadDeletedMessageContent,
                                 boolean allowToLoadHistory) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_MESSAGE_LOAD);
        request.put("requestId", requestId);
        request.put("seqGreater", seqGreater);
        request.put("seqSmaller", seqSmaller);
        request.put("convId", convId);
        request.put("sort", sort);
        request.put("limit", count);
        request.put("loadDeletedMessage", loadDeletedMessage);
        request.put("loadDeletedMessageContent", loadDeletedMessageContent);
        // The history flag is added only when true.
        if (allowToLoadHistory) {
            request.put("allowToLoadHistory", allowToLoadHistory);
        }

        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * The single conversation id is sent under the plural key "convIds" as a plain string.
     */
    public static void getConversation(int requestId, MilatroClient client, String conversationId) {
        SignalingMessage request = new SignalingMessage(MessageType.GET_CONVERSATION);
        request.put("convIds", conversationId);
        request.put("requestId", requestId);
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Sends the agent's yes or no for the conversation, together with the channel type.
     */
    public static void sendChatAgentResponse(MilatroClient client, int requestId, String conversationId,
                                      boolean answer, int channelType) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_AGENT_RESPONSE);
        request.put("requestId", requestId);
        request.put("convId", conversationId);
        request.put("answer", answer);
        request.put("channelType", channelType);
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Either target may be null and is then left out. With both null, the request carries only its
     * requestId.
     */
    public static void blockChatUser(MilatroClient client, int requestId, String userId, String convId) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_BLOCK_USER);
        request.put("requestId", requestId);
        if (userId != null) {
            request.put("blockUser", userId);
        }
        if (convId != null) {
            request.put("block_group_invite", convId);
        }
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * The message ids go through as the given JSON array, and roles is sent under the key
     * "delete".
     */
    public static void revokeChatMessage(MilatroClient client, int requestId, String conversationId,
                                  JSONArray messages, int roles) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_REVOKE_MESSAGE);
        RequestParams.putRequestParams(requestId, request, "requestId", "convId", conversationId);
        request.put("msgIds", messages);
        request.put("delete", roles);
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * The role is sent as its getValue result, so role must not be null.
     */
    public static void setChatRole(MilatroClient client, int requestId, String conversationId, String userId,
                            User.Role role) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_SET_ROLE);
        RequestParams.putRequestParams(requestId, request, "requestId", "convId", conversationId);
        request.put("userId", userId);
        request.put("role", role.getValue());
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Accepts or declines a chat transfer for the conversation, according to answer.
     */
    public static void sendChatTransferResponse(MilatroClient client, int requestId, String conversationId,
                                         boolean answer) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_TRANSFER_RESPONSE);
        request.put("requestId", requestId);
        request.put("convId", conversationId);
        request.put("answer", answer);
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Each profile field of info is copied under the server's snake_case names, such as
     * display_name and avatar_url. put is called for every field, with no null checks.
     */
    public static void updateChatUserInfo(MilatroClient client, int requestId, User info) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_USER_UPDATE_INFO);
        request.put("requestId", requestId);
        request.put("display_name", info.getName());
        request.put("email", info.getEmail());
        request.put("avatar_url", info.getAvatarUrl());
        request.put("phone", info.getPhone());
        request.put("location", info.getLocation());
        request.put("browser", info.getBrowser());
        request.put("platform", info.getPlatform());
        request.put("device", info.getDevice());
        request.put("ipaddress", info.getIpAddress());
        request.put("hostname", info.getHostName());
        request.put("useragent", info.getUserAgent());
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }

    /**
     * Turns one media kind of a room track on or off. mediaType is the integer passed, and
     * serverTrackId names the server-side track.
     */
    public static void enableDisableVideoRoomMedia(MilatroClient client, int requestId, String roomId,
                                            int mediaType, boolean enable, String serverTrackId) {
        SignalingMessage request = new SignalingMessage(MessageType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("mediaType", mediaType);
        request.put("enable", enable);
        request.put("serverTrackId", serverTrackId);
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(request);
        }
    }
}
