package com.milatro.messaging;

/**
 * A chat conversation as stored for one user.
 */
public class Conversation extends MilatroObject {
    public enum ChannelType {
        NORMAL(0), LIVECHAT(1), FACEBOOK(2), ZALO(3);

        private final int value;

        ChannelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public String id;
    public String clientId;
    public long updateAt;
    public boolean ended;
    /** How far the other members received and read this user's messages, and how far it read theirs. */
    public long deliveredSeq;
    public long readSeq;
    public long readSeqOfOther;

    public String getId() {
        return id;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public boolean isEnded() {
        return ended;
    }
}
