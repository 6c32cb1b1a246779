package com.milatro.messaging;

import org.json.JSONObject;

/**
 * A chat message. The letter fields are the ones the history reply fills: a server id, b local
 * id, c conversation id, e sender id, f sender name, g sender avatar, h local time, l sequence,
 * m type, n text, t direction, B owner user id, F deleted.
 */
public class Message extends MilatroObject {
    public enum Type {
        TEXT(0), PHOTO(1), VIDEO(2), AUDIO(3), FILE(4), LOCATION(9), CONTACT(10), STICKER(11);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The type with this wire value; unknown values are TEXT. */
        public static Type getType(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return TEXT;
        }
    }

    public enum State {
        SENT, DELIVERED, READ
    }

    public enum MsgType {
        SEND, RECEIVE
    }

    public String a;
    public String b;
    public String c;
    public String e;
    public String f;
    public String g;
    public long h = System.currentTimeMillis();
    public long l;
    public Type m = Type.TEXT;
    public String n;
    public MsgType t;
    public String B;
    public boolean F;

    private State state;
    private long createdAt;
    private JSONObject customData;
    private double latitude;
    private double longitude;
    private String contact;
    public String filePath;
    public String thumbnail;
    private String fileUrl;
    private String thumbnailUrl;
    private String fileName;
    private long fileLength;
    private int duration;
    private float imageRatio;
    private String stickerCategory;
    private String stickerName;

    public Message() {
    }

    /** A new message of this user, with a local id of its own. */
    public Message(String conversationId, Type type, String text) {
        this.b = java.util.UUID.randomUUID().toString();
        this.c = conversationId;
        this.m = type;
        this.n = text;
    }

    public String getLocalId() {
        return b;
    }

    public String getConversationId() {
        return c;
    }

    public String getClientId() {
        return B;
    }

    public long getSequence() {
        return l;
    }

    public Type getType() {
        return m;
    }

    public String getText() {
        return n;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }
}
