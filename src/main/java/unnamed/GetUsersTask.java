/*
 * Handles the server's reply to a user lookup. It stores each returned user and replays any
 * messages that were waiting for that user, then answers the callback registered under the reply's
 * requestId. A result code of 0 with a non-empty users array yields onSuccess with the users in
 * reply order. An empty or absent array yields error -3, and any other code is passed to onError.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetUsersTask implements Runnable {

    public final SignalingMessage signaling;
    public final MilatroClient client;

    public GetUsersTask(SignalingMessage signaling, MilatroClient milatroClient) {
        this.signaling = signaling;
        client = milatroClient;
    }

    @Override
    public final void run() {
        signaling.parse();

        try {
            int r = signaling.getInt("r");
            int requestId = signaling.getInt("requestId");
            // Each callback use below checks for null, so a reply with no registered callback is
            // still stored without anyone being told.
            CallbackListener callback = client.callbacks.get(requestId);
            if (r == 0) {
                JSONArray jsonArray = (JSONArray) signaling.get("users");
                if (jsonArray != null && jsonArray.length() > 0) {
                    List<User> users = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonUser = jsonArray.getJSONObject(i);
                        String userId = jsonUser.getString("userId");
                        // optString returns "" for a missing key, so the setters below overwrite a
                        // stored user's field with "" whenever the server leaves that field out.
                        String name = jsonUser.optString("displayName");
                        String avatarUrl = jsonUser.optString("avatarUrl");
                        String email = jsonUser.optString("email");
                        String phone = jsonUser.optString("phone");
                        String location = jsonUser.optString("location");
                        String browser = jsonUser.optString("browser");
                        String platform = jsonUser.optString("platform");
                        String device = jsonUser.optString("device");
                        String ipaddress = jsonUser.optString("ipaddress");
                        String hostname = jsonUser.optString("hostname");
                        String useragent = jsonUser.optString("useragent");
                        // Updates an existing user or inserts a new one, so the same id sent twice
                        // keeps a single record.
                        User user = UserRegistry.getInstance(client.context).findUser(userId);
                        boolean isExisting = true;
                        if (user == null) {
                            isExisting = false;
                            user = new User(userId);
                        }
                        user.setName(name);
                        user.setAvatarUrl(avatarUrl);
                        user.setEmail(email);
                        user.setPhone(phone);
                        user.setLocation(location);
                        user.setBrowser(browser);
                        user.setPlatform(platform);
                        user.setDevice(device);
                        user.setIpAddress(ipaddress);
                        user.setHostName(hostname);
                        user.setUserAgent(useragent);
                        if (isExisting) {
                            UserRegistry.getInstance(client.context).updateUser(user);
                        } else {
                            UserRegistry.getInstance(client.context).insertUser(user);
                        }
                        users.add(user);
                        // messages held back until this user's info arrived
                        Queue<SignalingMessage> queue = UserWaitingQueues.queues.get(userId);
                        if (queue != null) {
                            while (!queue.isEmpty()) {
                                SignalingMessage sendListMessage = queue.remove();
                                client.connection.handler.dispatch(sendListMessage, client.connection);
                            }
                            UserWaitingQueues.queues.remove(userId);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(users);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(new MilatroError(-3, "No user found"));
                    }
                }
            } else {
                if (callback != null) {
                    callback.onError(new MilatroError(r, "SERVER ERROR"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
