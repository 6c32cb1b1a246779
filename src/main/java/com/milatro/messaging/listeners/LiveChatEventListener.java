/*
 * Receives live-chat events: a pending request whose answer timed out, and a conversation ending
 * along with who ended it.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

public interface LiveChatEventListener {
    void onTimeoutAnswerChat(ChatRequest request);

    void onConversationEnded(Conversation conversation, User endedBy);
}
