/*
 * Turns a page of message history from the server into stored Message objects and returns them,
 * oldest first, to the callback registered under the reply's requestId. For each entry it reads
 * the conversation's delivered and read sequence marks, builds or reuses the message found by
 * server id, fills it from the JSON, derives its state from those marks, and then updates or
 * inserts it. An empty or absent msgs array yields error -3. A nonzero result code yields that
 * code with the server's message text, or "" when there is none.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageHistoryTask implements Runnable {

    public final SignalingMessage signaling;
    public final MilatroClient client;

    public MessageHistoryTask(SignalingMessage signaling, MilatroClient milatroClient) {
        this.signaling = signaling;
        client = milatroClient;
    }

    @Override
    public final void run() {
        signaling.parse();
        try {
            int r = signaling.getInt("r");
            int requestId = signaling.getInt("requestId");
            CallbackListener callback = client.callbacks.get(requestId);
            if (r == 0) {
                JSONArray jsonArray = (JSONArray) signaling.get("msgs");
                if (jsonArray != null && jsonArray.length() > 0) {
                    UserRegistry userRegistry = UserRegistry.getInstance(client.context);
                    List<Message> messages = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonMessage = jsonArray.getJSONObject(i);
                        String conversationId = jsonMessage.optString("convId");
                        // The sequence marks are read only when the conversation is stored
                        // locally. Otherwise they stay 0.
                        Conversation conv = userRegistry.getConversation(conversationId, client.getUserId());
                        long delivered = 0;
                        long read = 0;
                        long readOfOther = 0;
                        if (conv != null) {
                            delivered = userRegistry.getDeliveredSeq(conversationId, client.getUserId());
                            read = userRegistry.getReadSeq(conversationId, client.getUserId());
                            readOfOther = userRegistry.getReadSeqOfOther(conversationId, client.getUserId());
                        }
                        String localId = jsonMessage.optString("localDbId");
                        String serverId = jsonMessage.optString("id");
                        // optLong returns 0 for a missing key. A message with no seq therefore
                        // satisfies seq <= 0 and counts as delivered and read below.
                        long createdAt = jsonMessage.optLong("created");
                        String senderId = jsonMessage.optString("user");
                        long seq = jsonMessage.optLong("seq");
                        double latitude = 0.0;
                        double longitude = 0;
                        String thumb = "";
                        String filePath = "";
                        String filename = "";
                        long length = 0;
                        // Latitude, longitude, sticker fields and vcard are never filled from the
                        // reply. They are always stored as 0 or "".
                        int duration = 0;
                        float ratio = 0;
                        String stickerName = "";
                        String stickerCategory = "";
                        String vcard = "";
                        JSONObject content = jsonMessage.optJSONObject("content");

                        // An entry without a content object is skipped completely: it is not
                        // stored and not returned.
                        if (content != null) {
                            String text = content.optString("content");
                            // Falls back to the "text" key when "content" is empty or only
                            // whitespace.
                            if (text.equals("") || text.trim().length() == 0) {
                                text = content.optString("text");
                            }
                            Message.Type type = Message.Type.getType(jsonMessage.optInt("type"));
                            JSONObject media;
                            // Each media type reads its own sub-object. A missing sub-object or
                            // any other type leaves the defaults above.
                            switch (type) {
                                case PHOTO:
                                    media = content.optJSONObject("photo");
                                    if (media != null) {
                                        ratio = (float) media.optDouble("ratio");
                                        filePath = media.optString("filePath");
                                        thumb = media.optString("thumbnail");
                                    }
                                    break;
                                case VIDEO:
                                    media = content.optJSONObject("video");
                                    if (media != null) {
                                        ratio = (float) media.optDouble("ratio");
                                        filePath = media.optString("filePath");
                                        duration = media.optInt("duration");
                                        thumb = media.optString("thumbnail");
                                    }
                                    break;
                                case AUDIO:
                                    media = content.optJSONObject("audio");
                                    if (media != null) {
                                        filePath = media.optString("filePath");
                                        duration = media.optInt("duration");
                                    }
                                    break;
                                case FILE:
                                    media = content.optJSONObject("file");
                                    if (media != null) {
                                        filePath = media.optString("filePath");
                                        filename = media.optString("filename");
                                        length = media.optLong("length");
                                    }
                                    break;
                                default:
                                    break;
                            }

                            boolean deleted = jsonMessage.optInt("deletedStatus") != 0;
                            // Looking the message up by server id makes a repeated history fetch
                            // update the existing row instead of adding a copy.
                            Message message = userRegistry.findMessage(conversationId, serverId, client.getUserId(), false);
                            boolean isExisting = true;
                            if (message == null) {
                                isExisting = false;
                                message = new Message();
                            }
                            message.conversationId = conversationId;
                            message.localId = localId;
                            message.serverId = serverId;
                            message.setCreatedAt(createdAt);
                            message.senderId = senderId;
                            JSONObject senderInfo = jsonMessage.optJSONObject("senderInfo");
                            // Sender name and avatar are overwritten only when their keys are
                            // present, so a stored value survives a reply that leaves them out.
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    message.senderName = senderInfo.optString("display_name");
                                }
                                if (senderInfo.has("avatar_url")) {
                                    message.senderAvatar = senderInfo.optString("avatar_url");
                                }
                            }
                            message.sequence = seq;
                            message.text = text;
                            message.type = type;
                            message.setLatitude(latitude);
                            message.setLongitude(longitude);
                            // The server's filePath is stored as the file URL, and its thumbnail
                            // as the thumbnail URL.
                            message.setFileUrl(filePath);
                            message.setThumbnailUrl(thumb);
                            message.setDuration(duration);
                            message.setImageRatio(ratio);
                            message.setContact(vcard);
                            message.setFileName(filename);
                            message.setFileLength(length);
                            message.clientId = client.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);

                            // For the user's own messages the state rises step by step. For
                            // example, with seq 5, delivered 7 and read 4, the message becomes
                            // DELIVERED but not READ. Because the checks run in order, the last
                            // one that passes wins.
                            if (senderId.equals(client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                                if (seq <= delivered) {
                                    message.setState(Message.State.DELIVERED);
                                }
                                if (seq <= read) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                // Received messages start as DELIVERED and become READ when seq is
                                // at most readOfOther. For example, seq 5 with readOfOther 6 gives
                                // READ.
                                message.msgType = Message.MsgType.RECEIVE;
                                message.setState(Message.State.DELIVERED);
                                if (seq <= readOfOther) {
                                    message.setState(Message.State.READ);
                                }
                            }

                            JSONObject jsonCustomData = content.optJSONObject("metadata");
                            if (jsonCustomData != null) {
                                message.setCustomData(jsonCustomData);
                            }
                            message.deleted = deleted;
                            // An update or insert happens for every entry with content, so the
                            // local store mirrors the page before the callback sees it.
                            if (isExisting) {
                                userRegistry.updateMessage(message);
                            } else {
                                userRegistry.insertMessage(message);
                            }
                            messages.add(message);
                        }
                    }
                    // Sorts oldest first by created time, falling back to local time for messages
                    // whose created time is 0.
                    Collections.sort(messages, new MessageCreatedAtComparator());
                    if (callback != null) {
                        callback.onSuccess(messages);
                    }
                } else {
                    if (callback != null) {
                        MilatroError error = new MilatroError(-3, "No message found.");
                        callback.onError(error);
                    }
                }
            } else {
                if (callback != null) {
                    MilatroError error = new MilatroError(r, signaling.optString("message", ""));
                    callback.onError(error);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
