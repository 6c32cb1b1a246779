/*
 * Handles the server's reply to a push-token registration, running on the client's executor. It
 * reads the result code "r" and "requestId", and reports success or failure to the StatusListener
 * stored under that requestId in MilatroGlobals.statusListeners. It then records the outcome in
 * SessionPreferences against the token saved for this app's package.
 */
package unnamed;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushRegisterTask implements Runnable
{
    public final SignalingMessage message;
    public final MilatroClient client;
    
    public PushRegisterTask(final SignalingMessage message, final MilatroClient client) {
        this.message = message;
        this.client = client;
    }
    
    @Override
    public final void run() {
        message.parse();
        try {
            final int resultCode = this.message.getInt("r");
            final int requestId = this.message.getInt("requestId");
            final Context context = this.client.context;
            final String packageName = context.getPackageName();
            // The preference key is per package, for example "push_register_com.example.app".
            final String pushTokenKey = "push_register_" + packageName;
            final String status;
            final String errorMessage;
            boolean success = false;
            // Only codes 0 and 2 count as success. For example, r=1 gives the status "fail" and a
            // MilatroError with code 1.
            if (resultCode != 0 && resultCode != 2) {
                status = "fail";
                errorMessage = "Fail to register push token. Package name is not configured.";
            }
            else {
                success = true;
                status = "registered";
                errorMessage = "Push token is registered successfully.";
            }
            final StatusListener statusListener = MilatroGlobals.statusListeners.get(requestId);
            if (statusListener != null) {
                if (success) {
                    statusListener.onSuccess();
                }
                else {
                    statusListener.onError(new MilatroError(resultCode, errorMessage));
                }
            }
            // The stored value is JSON with a "token" field and is saved again with the same token
            // and the new status. A malformed value throws JSONException only after the listener
            // has already been called.
            final String savedToken = SessionPreferences.getInstance(context).getString(pushTokenKey);
            if (savedToken != null) {
                SessionPreferences.getInstance(context).saveTokenStatus(pushTokenKey, new JSONObject(savedToken).getString("token"), status);
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
