/*
 * Turns a failed token request into either a new connection attempt or a connection error reported
 * to the app. If there is no HTTP response, or the body is not JSON, it resets the server list and
 * reopens the connection with the same token. Otherwise it reads the result code "r" and reports a
 * MilatroError to the client's connection listener.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a failed token request. All handling runs through client.executor, and nothing happens unless
 * client.connectRequested is true at that time.
 */
public final class TokenErrorListener implements Response.ErrorListener {
   public final String token;
   public final MilatroClient client;

   public TokenErrorListener(MilatroClient client, String token) {
      this.client = client;
      this.token = token;
   }

   public final void onErrorResponse(VolleyError error) {
      this.client.executor.execute(new Runnable() {
         public final void run() {
            // The flag is checked when the task runs, not when the error arrives, so any change to
            // connectRequested in between is respected.
            if (TokenErrorListener.this.client.connectRequested) {
               NetworkResponse networkResponse = error.networkResponse;
               if (networkResponse == null) {
                  MilatroClient.resetServers(TokenErrorListener.this.client, true);
                  MilatroClient.openConnection(TokenErrorListener.this.client, TokenErrorListener.this.token);
               } else {
                  try {
                     // The body is decoded with the platform's default charset.
                     JSONObject response = new JSONObject(new String(networkResponse.data));
                     int code = response.getInt("r");
                     String message = response.optString("message", "");
                     // Known codes replace the server's text: 1, 2, 4 and 5 get fixed messages.
                     // Any other code keeps "message", or "" if that key is absent.
                     if (code == 1) {
                        message = "Access token is invalid";
                     }

                     if (code == 4 || code == 5) {
                        message = "Key SID not found or access token invalid";
                     }

                     // Code 2 first calls onRequestNewToken, then still goes on to
                     // onConnectionError below with code 2.
                     if (code == 2) {
                        message = "Access token is expired or invalid.";
                        MilatroConnectionListener listener = TokenErrorListener.this.client.connectionListener;
                        if (listener != null) {
                           listener.onRequestNewToken(TokenErrorListener.this.client);
                        }
                     }

                     MilatroConnectionListener listener = TokenErrorListener.this.client.connectionListener;
                     if (listener != null) {
                        listener.onConnectionError(TokenErrorListener.this.client, new MilatroError(code, message));
                     }
                  } catch (JSONException ex) {
                     ex.printStackTrace();
                     // A body that cannot be parsed is handled like a missing response: the
                     // servers are reset and the same token is used again.
                     MilatroClient.resetServers(TokenErrorListener.this.client, true);
                     MilatroClient.openConnection(TokenErrorListener.this.client, TokenErrorListener.this.token);
                  }

               }
            }
         }
      });
   }
}
