/*
 * Process-wide store for SDK key/value settings backed by one private SharedPreferences file. The
 * instance, preferences and editor are static and created once under a lock by the first
 * getInstance call, using that caller's context. Later calls reuse them whatever context they
 * pass. Writes call commit, which writes synchronously, so a value is persisted before put
 * returns.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionPreferences {

    public static Object lock = new Object();
    public static SessionPreferences instance;
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    public static SessionPreferences getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {

                instance = new SessionPreferences();

                preferences = context.getSharedPreferences("com.milatro.android.sdk",
                        Context.MODE_PRIVATE);
                editor = preferences.edit();
            }
            return instance;
        }
    }

    public final String getString(String key) {
        // Returns null when the key was never stored.
        return preferences.getString(key, null);
    }

    public final void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Stores the token and status together as one JSON string under key. If building the JSON
     * fails, the key is set to null instead.
     */
    public final void saveTokenStatus(String key, String token, String status) {
        JSONObject object = new JSONObject();
        String str = null;
        try {
            object.put("token", token);
            object.put("status", status);
            str = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString(key, str);
        editor.commit();
    }
}
