/*
 * Wire values for filtering support conversations by status: ACTIVE maps to 0 and ENDED to 1.
 */
package com.milatro.messaging;

public class ConversationFilter {
    public enum ConversationFilterChatSupportStatus {
        ACTIVE(0), ENDED(1);

        private final int value;

        ConversationFilterChatSupportStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
