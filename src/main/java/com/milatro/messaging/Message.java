/*
 * Holds one chat message: its ids, conversation, sender, sequence, content type and text, plus
 * data for particular kinds such as location, contact, file, media duration and sticker. Type maps
 * wire integers to content kinds and back, while State and MsgType are plain enums. The content
 * constructor gives the message a fresh random local id. The no-argument constructor leaves every
 * id for the caller to fill.
 */
package com.milatro.messaging;

import org.json.JSONObject;

/**
 * A chat message. The public fields are the ones the history reply fills; msgType is its
 * direction and clientId the user who owns the stored copy.
 */
public class Message extends MilatroObject {
    public enum Type {
        /**
         * The wire values are not contiguous: 5 to 8 have no type, so getType searches by value
         * instead of indexing values().
         */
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
            // Linear scan over the eight constants; e.g. 9 returns LOCATION, while 6 or -1 matches
            // none and falls through to the default.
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

    public String serverId;
    public String localId;
    public String conversationId;
    public String senderId;
    public String senderName;
    public String senderAvatar;
    /**
     * The field initializer runs for both constructors, so every message starts stamped with its
     * creation time in milliseconds since the epoch.
     */
    public long localTime = System.currentTimeMillis();
    public long sequence;
    /**
     * Defaults to TEXT, so a message built without a type reads as text.
     */
    public Type type = Type.TEXT;
    public String text;
    public MsgType msgType;
    public String clientId;
    public boolean deleted;

    /**
     * Null until setState is called; neither constructor sets it.
     */
    private State state;
    private long createdAt;
    private JSONObject customData;
    /**
     * Both coordinates stay 0.0 until their setters are called.
     */
    private double latitude;
    private double longitude;
    private String contact;
    /**
     * filePath and thumbnail are public with getters but no setters, so callers assign them
     * directly; fileUrl and thumbnailUrl go through setters.
     */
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

    /**
     * Leaves localId, serverId and conversationId null for the caller to fill through the public
     * fields.
     */
    public Message() {
    }

    /** A new message of this user, with a local id of its own. */
    public Message(String conversationId, Type type, String text) {
        // A random UUID string gives the message an id of its own before any serverId exists;
        // serverId stays null here.
        this.localId = java.util.UUID.randomUUID().toString();
        this.conversationId = conversationId;
        this.type = type;
        this.text = text;
    }

    public String getLocalId() {
        return localId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getClientId() {
        return clientId;
    }

    public long getSequence() {
        return sequence;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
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
