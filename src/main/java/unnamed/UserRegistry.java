/*
 * Keeps users, conversations and messages in one SQLite database, opened once through a
 * synchronized singleton whose writable handle serves every query and write. Users are keyed by
 * user_id alone. Conversations and messages also carry the signed-in user's id, so each account
 * keeps its own copy. Reads turn cursor rows into User, Conversation and Message objects. Writes
 * go through the two values() helpers, whose column lists must stay in step with the table
 * definitions in onCreate and with the readers.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local SQLite store of users, conversations and messages. Conversations and messages are
 * kept per signed-in user (user_id).
 */
public final class UserRegistry extends SQLiteOpenHelper {
    /**
     * Null until getInstance first runs; after that every caller shares this one helper.
     */
    public static UserRegistry instance;

    public final SQLiteDatabase database;

    private UserRegistry(Context context) {
        super(context, "milatro.db", null, 1);
        // Opening the writable database here runs onCreate on first use, so the tables exist
        // before any method below touches database.
        database = getWritableDatabase();
    }

    /**
     * Synchronized so that two threads arriving together cannot build two helpers. The application
     * context is kept rather than the caller's, so the singleton does not hold on to a
     * shorter-lived context.
     */
    public static synchronized UserRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new UserRegistry(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (user_id TEXT PRIMARY KEY, name TEXT, avatar_url TEXT, email TEXT, phone TEXT,"
                + " location TEXT, browser TEXT, platform TEXT, device TEXT, ip_address TEXT, host_name TEXT, user_agent TEXT)");
        // The key (id, user_id) lets the same conversation be stored once per signed-in user. In
        // this class the three seq columns are written only by saveConversation and read only
        // through seq().
        db.execSQL("CREATE TABLE conversations (id TEXT, user_id TEXT, update_at INTEGER, ended INTEGER,"
                + " delivered_seq INTEGER, read_seq INTEGER, read_seq_other INTEGER, PRIMARY KEY (id, user_id))");
        // The messages table declares no key; rows are found by conversation_id and user_id
        // together with either local_id or msg_id.
        db.execSQL("CREATE TABLE messages (local_id TEXT, user_id TEXT, conversation_id TEXT, msg_id TEXT, created_at INTEGER,"
                + " sender TEXT, seq INTEGER, type INTEGER, text TEXT, state INTEGER, msg_type INTEGER, deleted INTEGER,"
                + " file_path TEXT, thumbnail TEXT, file_url TEXT, thumbnail_url TEXT, file_name TEXT, file_length INTEGER,"
                + " duration INTEGER, image_ratio REAL, contact TEXT, latitude REAL, longitude REAL,"
                + " sticker_category TEXT, sticker_name TEXT, custom_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Order matters: findUser reads these by position and values(User) pairs them by index with
     * its getter array, so index 8 is ip_address in all three places.
     */
    private static final String[] USER_COLUMNS = {"name", "avatar_url", "email", "phone", "location", "browser",
            "platform", "device", "ip_address", "host_name", "user_agent"};

    /**
     * Returns null when no row has userId; otherwise it reads the single row the primary key
     * allows.
     */
    public User findUser(String userId) {
        try (Cursor c = database.query("users", USER_COLUMNS, "user_id = ?", new String[]{userId}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            User user = new User(userId);
            user.setName(c.getString(0));
            user.setAvatarUrl(c.getString(1));
            user.setEmail(c.getString(2));
            user.setPhone(c.getString(3));
            user.setLocation(c.getString(4));
            user.setBrowser(c.getString(5));
            user.setPlatform(c.getString(6));
            user.setDevice(c.getString(7));
            user.setIpAddress(c.getString(8));
            user.setHostName(c.getString(9));
            user.setUserAgent(c.getString(10));
            return user;
        }
    }

    /**
     * Builds a full row including the key, so updateUser also rewrites user_id with the same
     * value; a null getter is stored as SQL NULL.
     */
    private static ContentValues values(User user) {
        ContentValues v = new ContentValues();
        v.put("user_id", user.getUserId());
        String[] fields = {user.getName(), user.getAvatarUrl(), user.getEmail(), user.getPhone(), user.getLocation(),
                user.getBrowser(), user.getPlatform(), user.getDevice(), user.getIpAddress(), user.getHostName(), user.getUserAgent()};
        for (int i = 0; i < fields.length; i++) {
            v.put(USER_COLUMNS[i], fields[i]);
        }
        return v;
    }

    /**
     * SQLiteDatabase.insert does not throw when user_id already exists; it returns -1 and leaves
     * the stored row, so an already stored user must go through updateUser instead.
     */
    public void insertUser(User user) {
        database.insert("users", null, values(user));
    }

    /**
     * Changes nothing when the user is not stored yet.
     */
    public void updateUser(User user) {
        database.update("users", values(user), "user_id = ?", new String[]{user.getUserId()});
    }

    /**
     * Reads only the time and the ended flag; the sequence marks stay in the table and are fetched
     * through the seq getters.
     */
    public Conversation getConversation(String convId, String userId) {
        try (Cursor c = database.query("conversations", new String[]{"update_at", "ended"}, "id = ? AND user_id = ?",
                new String[]{convId, userId}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            Conversation conversation = new Conversation();
            conversation.id = convId;
            conversation.clientId = userId;
            conversation.updateAt = c.getLong(0);
            conversation.ended = c.getInt(1) != 0;
            return conversation;
        }
    }

    /** Stores a conversation with its sequence marks, replacing the stored one. */
    public void saveConversation(Conversation conversation) {
        ContentValues v = new ContentValues();
        v.put("id", conversation.id);
        v.put("user_id", conversation.clientId);
        v.put("update_at", conversation.getUpdateAt());
        v.put("ended", conversation.isEnded() ? 1 : 0);
        v.put("delivered_seq", conversation.deliveredSeq);
        v.put("read_seq", conversation.readSeq);
        v.put("read_seq_other", conversation.readSeqOfOther);
        // CONFLICT_REPLACE deletes any old (id, user_id) row and writes this one, so every column,
        // all three marks included, takes the conversation's current values.
        database.insertWithOnConflict("conversations", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Unlike saveConversation, this touches only update_at and ended, leaving the sequence marks
     * as they were; it does nothing if the row is missing.
     */
    public void updateConversation(Conversation conversation) {
        ContentValues v = new ContentValues();
        v.put("update_at", conversation.getUpdateAt());
        v.put("ended", conversation.isEnded() ? 1 : 0);
        database.update("conversations", v, "id = ? AND user_id = ?", new String[]{conversation.id, conversation.clientId});
    }

    /**
     * column is one of the fixed names passed by the three getters below, never caller text. A
     * conversation not stored yet reads as 0.
     */
    private long seq(String column, String convId, String userId) {
        try (Cursor c = database.query("conversations", new String[]{column}, "id = ? AND user_id = ?",
                new String[]{convId, userId}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public long getDeliveredSeq(String convId, String userId) {
        return seq("delivered_seq", convId, userId);
    }

    public long getReadSeq(String convId, String userId) {
        return seq("read_seq", convId, userId);
    }

    public long getReadSeqOfOther(String convId, String userId) {
        return seq("read_seq_other", convId, userId);
    }

    /** A stored message of userId in convId, found by its local id or else by its server id. */
    public Message findMessage(String convId, String id, String userId, boolean byLocalId) {
        // Null columns select every column, which is why each value below is found by name rather
        // than by position. The id column is chosen from two fixed names and only the values are
        // bound. If several rows match, the first one is used.
        try (Cursor c = database.query("messages", null, "conversation_id = ? AND user_id = ? AND " + (byLocalId ? "local_id" : "msg_id") + " = ?",
                new String[]{convId, userId, id}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            Message m = new Message();
            m.localId = c.getString(c.getColumnIndexOrThrow("local_id"));
            m.clientId = userId;
            m.conversationId = convId;
            m.serverId = c.getString(c.getColumnIndexOrThrow("msg_id"));
            m.setCreatedAt(c.getLong(c.getColumnIndexOrThrow("created_at")));
            m.senderId = c.getString(c.getColumnIndexOrThrow("sender"));
            m.sequence = c.getLong(c.getColumnIndexOrThrow("seq"));
            // type is restored through Message.Type.getType from the stored getValue() number.
            // state and msg_type are stored ordinals indexed back into values(), so reordering
            // those two enums would change how old rows read.
            m.type = Message.Type.getType(c.getInt(c.getColumnIndexOrThrow("type")));
            m.text = c.getString(c.getColumnIndexOrThrow("text"));
            m.setState(Message.State.values()[c.getInt(c.getColumnIndexOrThrow("state"))]);
            m.msgType = Message.MsgType.values()[c.getInt(c.getColumnIndexOrThrow("msg_type"))];
            m.deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) != 0;
            m.filePath = c.getString(c.getColumnIndexOrThrow("file_path"));
            m.thumbnail = c.getString(c.getColumnIndexOrThrow("thumbnail"));
            m.setFileUrl(c.getString(c.getColumnIndexOrThrow("file_url")));
            m.setThumbnailUrl(c.getString(c.getColumnIndexOrThrow("thumbnail_url")));
            m.setFileName(c.getString(c.getColumnIndexOrThrow("file_name")));
            m.setFileLength(c.getLong(c.getColumnIndexOrThrow("file_length")));
            m.setDuration(c.getInt(c.getColumnIndexOrThrow("duration")));
            m.setImageRatio(c.getFloat(c.getColumnIndexOrThrow("image_ratio")));
            m.setContact(c.getString(c.getColumnIndexOrThrow("contact")));
            m.setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")));
            m.setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")));
            m.setStickerCategory(c.getString(c.getColumnIndexOrThrow("sticker_category")));
            m.setStickerName(c.getString(c.getColumnIndexOrThrow("sticker_name")));
            // custom_data is stored as JSON text. NULL leaves the message without custom data,
            // while text that fails to parse makes the whole lookup return null through the catch
            // below.
            String customData = c.getString(c.getColumnIndexOrThrow("custom_data"));
            if (customData != null) {
                m.setCustomData(new JSONObject(customData));
            }
            return m;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * local_id, user_id and conversation_id come from getters, while msg_id and sender are read as
     * fields. A null state or msgType is written as 0, which reads back as the first constant of
     * that enum.
     */
    private static ContentValues values(Message m) {
        ContentValues v = new ContentValues();
        v.put("local_id", m.getLocalId());
        v.put("user_id", m.getClientId());
        v.put("conversation_id", m.getConversationId());
        v.put("msg_id", m.serverId);
        v.put("created_at", m.getCreatedAt());
        v.put("sender", m.senderId);
        v.put("seq", m.getSequence());
        v.put("type", m.getType().getValue());
        v.put("text", m.getText());
        v.put("state", m.getState() == null ? 0 : m.getState().ordinal());
        v.put("msg_type", m.msgType == null ? 0 : m.msgType.ordinal());
        v.put("deleted", m.deleted ? 1 : 0);
        v.put("file_path", m.getFilePath());
        v.put("thumbnail", m.getThumbnail());
        v.put("file_url", m.getFileUrl());
        v.put("thumbnail_url", m.getThumbnailUrl());
        v.put("file_name", m.getFileName());
        v.put("file_length", m.getFileLength());
        v.put("duration", m.getDuration());
        v.put("image_ratio", m.getImageRatio());
        v.put("contact", m.getContact());
        v.put("latitude", m.getLatitude());
        v.put("longitude", m.getLongitude());
        v.put("sticker_category", m.getStickerCategory());
        v.put("sticker_name", m.getStickerName());
        v.put("custom_data", m.getCustomData() == null ? null : m.getCustomData().toString());
        return v;
    }

    public void insertMessage(Message message) {
        // Adds a new row on every call; the table has no key that would merge a repeated message.
        database.insert("messages", null, values(message));
    }

    /**
     * Finds the row by server id, so it only reaches messages stored with their msg_id. Every
     * column, local_id included, is rewritten from the message.
     */
    public void updateMessage(Message message) {
        database.update("messages", values(message), "conversation_id = ? AND user_id = ? AND msg_id = ?",
                new String[]{message.getConversationId(), message.getClientId(), message.serverId});
    }
}
