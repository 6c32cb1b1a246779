/*
 * Processes the server's reply to a push-token unregister request. On success it drops the current
 * user's entries from the push_unregister list kept in SessionPreferences. On failure it picks a
 * message for codes 1 and 2. The listener under the requestId is told the outcome only when the
 * reply's projectId and userId match this client.
 */
package unnamed;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushUnregisterTask implements Runnable {
    public final SignalingMessage message;
    public final MilatroClient client;

    public PushUnregisterTask(SignalingMessage message, MilatroClient client) {
        this.message = message;
        this.client = client;
    }


    @Override
    public final void run() {
        this.message.parse();
        boolean success = false;
        String statusMessage = "";

        try {
            int responseCode = this.message.getInt("r");
            int requestId = this.message.getInt("requestId");
            Context context;
            JSONArray storedEntries;
            JSONArray remainingEntries;
            // break unregistered leaves only this if block; control still falls through to the
            // code checks and the listener call below.
            unregistered:
            if (responseCode == 0) {
                success = true;
                statusMessage = "Push token is unregistered successfully.";
                context = this.client.context;
                String pushRegisters = SessionPreferences.getInstance(context).getString("push_unregister");
                if (pushRegisters != null) {
                    try {
                        storedEntries = new JSONArray(pushRegisters);
                        remainingEntries = new JSONArray();
                        // Entries are matched on package name, project id and user id joined with
                        // dots.
                        String currentUserName = context.getPackageName() + "." + this.client.getProjectId() + "." + this.client.getUserId();

                        // keep only the entries that belong to other users
                        for (int i = storedEntries.length() - 1; i >= 0; --i) {
                            // Walking from the end puts the kept entries into remainingEntries in
                            // reverse order: with stored A, B, C and B removed, the saved list is
                            // C, A.
                            JSONObject entry = storedEntries.getJSONObject(i);
                            String userName = entry.getString("user_name");
                            // An entry without user_name throws JSONException from getString,
                            // which ends the filtering and leaves the stored list as it was.
                            if (userName == null || !userName.equals(currentUserName)) {
                                remainingEntries.put(entry);
                            }
                        }

                        if (remainingEntries.length() > 0) {
                            SessionPreferences.getInstance(context).putString("push_unregister", remainingEntries.toString());
                            break unregistered;
                        }
                        // When no entries remain the key is removed instead of saving an empty
                        // array; getInstance runs before the static editor is used for remove and
                        // commit.
                        SessionPreferences.getInstance(context);
                        SessionPreferences.editor.remove("push_unregister");
                        SessionPreferences.editor.commit();
                    } catch (JSONException ignored) {

                    }
                }
                break unregistered;
            }


            // Codes other than 0, 1 and 2 keep the empty status message.
            if (responseCode == 1) {
                statusMessage = "Fail to unregister push token. Package name is not configured.";
            } else if (responseCode == 2) {
                statusMessage = "Fail to unregister push token. Device token does not exist.";
            }

            int projectId = this.message.getInt("projectId");
            String userId = this.message.getString("userId");
            // A reply for another project or user is read but not reported.
            if (projectId == this.client.getProjectId() && userId.equals(this.client.getUserId())) {

                StatusListener handler = MilatroGlobals.statusListeners.get(requestId);
                if (handler != null) {
                    if (success) {
                        handler.onSuccess();
                    } else {
                        handler.onError(new MilatroError(responseCode, statusMessage));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
