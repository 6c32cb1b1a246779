package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * One frame: HEADER, the body length (int), flags (short) and the body, a flat UTF-8 JSON object
 * whose "service" field is the MessageType value. An outgoing message is built into json; a
 * received one holds the body bytes until parse() decodes them.
 */
public final class SignalingMessage {
    public static final byte[] HEADER = {(byte) 0x4D, (byte) 0x4C};

    public JSONObject json;
    public byte[] body;
    public int length;
    public short flags;
    public int type;

    public SignalingMessage(MessageType messageType) {
        json = new JSONObject();
        type = messageType.value;
        put("service", type);
    }

    public SignalingMessage(byte[] body, short flags) {
        this.body = body;
        this.flags = flags;
        parse();
    }

    /** Decodes the body into json once; a body that is not a JSON object leaves an empty one. */
    public void parse() {
        if (json != null) {
            return;
        }
        try {
            json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        type = json.optInt("service", -1);
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Object get(String key) {
        return json.opt(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return json.getBoolean(key);
    }

    public int getInt(String key) throws JSONException {
        return json.getInt(key);
    }

    public String getString(String key) throws JSONException {
        return json.getString(key);
    }

    public String optString(String key) {
        return json.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public JSONArray optJSONArray(String key) {
        return json.optJSONArray(key);
    }

    @Override
    public String toString() {
        return String.valueOf(json);
    }
}
