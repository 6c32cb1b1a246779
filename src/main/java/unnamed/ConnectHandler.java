/*
 * Processes the server's reply to a connect request on client.executor, branching on the integer
 * result r. On r == 0 it marks the client connected, stores the user, project, ICE servers and
 * client IP, moves deferred messages into the pending queue, replays push token registration and
 * unregistration saved in SessionPreferences, runs queued pre-login unregisters, notifies the
 * connection listener and uploads saved stats. On r == 15 it points ServerList at the address in
 * change_to_server, resolves it and starts a new ConnectionThread wired into the message queue and
 * connection monitor. Any other r closes the current streams, clears connectRequested and reports
 * a MilatroError whose text is chosen by r.
 */
package unnamed;

import android.content.Context;

import androidx.core.util.PatternsCompat;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields of its own: every value it reads or writes lives on the MilatroClient passed in or
 * in static ServerList, MilatroVideo, MilatroGlobals and SessionPreferences state.
 */
public final class ConnectHandler extends EventHandler {

    /**
     * Returns as soon as the work is queued; client and message are final so the anonymous
     * Runnable can capture them.
     */
    @Override
    public final void handle(final MilatroClient client, final SignalingMessage message) {
        // All handling runs inside the Runnable passed to client.executor, not in the calling thread.
        client.executor.execute(new Runnable() {

            @Override
            public final void run() {

                message.parse();
                // The listener is read once into a local, so every callback below goes to that
                // same listener even if client.connectionListener is replaced while this runs.
                final MilatroConnectionListener connectionListener = client.connectionListener;
                message.parse();
                try {
                    // getInt throws JSONException when r is missing, which sends control straight
                    // to the outer catch with only a stack trace and no listener callback.
                    int r = message.getInt("r");

                    // Zero is the only success value; every other value, including the redirect
                    // code, goes to the else branch.
                    if (r == 0) {
                        client.connected = true;
                        JSONObject data = new JSONObject();
                        // userId is required because getString throws when it is absent, while
                        // displayName uses optString and comes back empty when absent, which the
                        // ClientUtils.isEmpty checks below treat as no new name.
                        String userId = message.getString("userId");
                        String displayName = message.optString("displayName");
                        int projectId = 0;
                        JSONObject body = message.json;
                        if (body != null) {
                            // projectId is read from message.json with optInt, so a null body or a
                            // missing key leaves it at 0 instead of throwing.
                            projectId = body.optInt("projectId", projectId);
                        }
                        // A missing connectionId or chatAgent throws after client.connected is already
                        // set, and every step below is skipped.
                        int connectionId = message.getInt("connectionId");
                        boolean isChatAgent = message.getBoolean("chatAgent");
                        data.put("userId", userId);
                        data.put("connectionId", connectionId);

                        // MilatroVideo.receivedIceServers is replaced only when the message carries ice_servers.
                        // Each entry needs urls, username and credential, and one missing field
                        // aborts the rest of the handling.
                        JSONArray iceServers = message.optJSONArray("ice_servers");
                        if (iceServers != null) {
                            LinkedList<IceServer> allIceServers = new LinkedList<IceServer>();
                            for (int i = 0; i < iceServers.length(); i++) {
                                JSONObject iceServer = iceServers.getJSONObject(i);
                                IceServer is = new IceServer(iceServer.getString("urls"), iceServer.getString("username"), iceServer.getString("credential"));
                                allIceServers.add(is);
                            }
                            MilatroVideo.receivedIceServers = allIceServers;
                        }
                        // client.userId and client.projectId are assigned only after the ICE list
                        // has been parsed, so a malformed ice_servers entry leaves both at their
                        // previous values.
                        client.userId = userId;
                        client.projectId = projectId;
                        // The local user record is created when findUser returns null and updated
                        // otherwise; in both cases an empty displayName keeps whatever name the
                        // record already has.
                        UserRegistry reg = UserRegistry.getInstance(client.context);
                        User user = reg.findUser(userId);
                        if (user == null) {
                            user = new User(userId);
                            if (!ClientUtils.isEmpty(displayName)) {
                                user.setName(displayName);
                            }
                            reg.insertUser(user);
                        } else {
                            if (!ClientUtils.isEmpty(displayName)) {
                                user.setName(displayName);
                            }
                            reg.updateUser(user);
                        }
                        // clientIp is optional; when absent optString gives an empty string and
                        // the pattern match is skipped.
                        String clientIp = message.optString("clientIp");
                        if (!ClientUtils.isEmpty(clientIp)) {
                            // Only text matching the IP address pattern is stored in client.clientIp, the
                            // last match when there are several. If the value has no match,
                            // client.clientIp is left unchanged.
                            Matcher matcher = PatternsCompat.IP_ADDRESS.matcher(clientIp);

                            while (matcher.find()) {
                                client.clientIp = clientIp.substring(matcher.start(), matcher.end());
                            }
                        }
                        // Move messages queued before the connection was ready into the send queue
                        final MessageQueueThread mqt = client.messageQueue;
                        if (mqt != null) {
                            // An InterruptedException from take or put is printed and the loop
                            // goes on to the next isEmpty check.
                            while (!mqt.deferredMessages.isEmpty()) {
                                try {
                                    SignalingMessage signalingMessage = (SignalingMessage) mqt.deferredMessages.take();
                                    mqt.pendingMessages.put(signalingMessage);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        Context context = client.context;
                        String pkg = context.getPackageName();
                        // The saved registration is a JSON object stored under a key built from
                        // the package name; it is sent again whenever its status is anything other
                        // than registered.
                        String pushToken = SessionPreferences.getInstance(context).getString("push_register_" + pkg);

                        if (pushToken != null) {
                            JSONObject pushObj;
                            String status;
                            try {
                                pushObj = new JSONObject(pushToken);
                                // A saved object without status or token throws here, so the inner
                                // catch skips the registration while the rest of the success path
                                // still runs.
                                status = pushObj.getString("status");

                                if (status == null || !status.equals("registered")) {
                                    String token = pushObj.getString("token");
                                    int requestId;
                                    // Each request id comes from the shared counter, incremented
                                    // and read under MilatroGlobals.lock, so concurrent senders
                                    // get distinct ids; a counter at 5 yields id 6.
                                    synchronized (MilatroGlobals.lock) {
                                        MilatroGlobals.requestIdCounter++;
                                        requestId = MilatroGlobals.requestIdCounter;
                                    }
                                    ClientRequests.sendPushDeviceTokenRegister(client, token, pkg, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // push_unregister holds a JSON array of objects with token, user_id and
                        // project_id, and each entry sends its own unregister with a fresh request
                        // id. A malformed entry stops the loop at that entry, but the handling
                        // after this block continues.
                        String unregPref = SessionPreferences.getInstance(context).getString("push_unregister");
                        if (unregPref != null) {
                            try {
                                JSONArray unregArr = new JSONArray(unregPref);
                                for (int i = 0; i < unregArr.length(); i++) {
                                    JSONObject unregObj = unregArr.getJSONObject(i);
                                    String token = unregObj.getString("token");
                                    String userId1 = unregObj.getString("user_id");
                                    int projectId1 = unregObj.getInt("project_id");
                                    int requestId;
                                    synchronized (MilatroGlobals.lock) {
                                        MilatroGlobals.requestIdCounter++;
                                        requestId = MilatroGlobals.requestIdCounter;
                                    }
                                    ClientRequests.sendPushDeviceTokenUnregister(client, token, pkg,
                                            userId1, projectId1, requestId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Unregisters asked for before the login are made now that the user is known.
                        Runnable waiting;
                        while ((waiting = client.unregistersBeforeLogin.poll()) != null) {
                            // Each queued Runnable runs on this executor thread, one after
                            // another, until poll returns null.
                            waiting.run();
                        }

                        // While client.connectedOnce is false, the listener gets false and client.connectionMonitor is started
                        // if it is not running. Every later successful result passes true instead.
                        if (!client.connectedOnce) {
                            client.connectedOnce = true;
                            if (connectionListener != null) {
                                connectionListener.onConnectionConnected(client, false);
                            }
                            if (!client.connectionMonitor.started) {
                                client.connectionMonitor.start();
                            }

                            // Chat agents reload the chat request list through ChatRequestsLoader
                            // after both the first and every later connection.
                            if (isChatAgent) {
                                client.getChatRequests(new ChatRequestsLoader(client));
                            }
                        } else {
                            if (connectionListener != null) {
                                connectionListener.onConnectionConnected(client, true);
                            }

                            if (isChatAgent) {
                                client.getChatRequests(new ChatRequestsLoader(client));
                            }
                        }

                        // Saved stats are a JSON array of objects, and only the first key of each
                        // object is read, naming the stat group whose array follows. A stats value
                        // that is not valid JSON throws to the outer catch, after all earlier
                        // steps have already run.
                        String statsPref = SessionPreferences.getInstance(context).getString("stats");

                        if (statsPref != null && statsPref.length() > 0) {
                            JSONArray statsArray = new JSONArray(statsPref);
                            if (statsArray.length() > 0) {

                                for (int i = 0; i < statsArray.length(); i++) {
                                    JSONObject statsObj = statsArray.getJSONObject(i);

                                    String key = statsObj.keys().next();
                                    JSONArray statArray = statsObj.getJSONArray(key);
                                    if (statArray != null && statArray.length() > 0) {
                                        // Large stat lists are sent in chunks of about 60 entries
                                        if (statArray.length() > 60) {
                                            JSONArray temp = new JSONArray();
                                            for (int u = 0; u < statArray.length(); u++) {
                                                temp.put(statArray.getJSONObject(u));
                                                // With 130 entries, sends happen at u = 60 (entries
                                                // 0 to 60, 61 items), at u = 120 (entries 61 to 120,
                                                // 60 items) and at u = 129 (entries 121 to 129, 9
                                                // items); temp is reset after each send so every
                                                // entry goes out once.
                                                if ((u > 0 && u % 60 == 0) || u == statArray.length() - 1) {
                                                    ClientUtils.sendStats(context, client.token, key, client.deviceId, temp);
                                                    temp = new JSONArray();
                                                }
                                            }
                                        } else {
                                            ClientUtils.sendStats(context, client.token, key, client.deviceId, statArray);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Every non-zero r, including the redirect code, first clears the
                        // handler's reconnecting flag and then closes the current connection's
                        // streams before branching on r.
                        if (client.connection != null) {
                            if (client.connection.handler != null) {
                                client.connection.handler.reconnecting = false;
                            }
                            client.connection.closeStreams();
                        }

                        // Code 15 is a redirect rather than a failure. It leaves client.connectRequested
                        // unchanged and reports no error.
                        if (r != 15) {
                            client.connectRequested = false;
                            MilatroError error;
                            // connectRequested is cleared even when no listener is set, in which
                            // case no error is reported at all.
                            if (connectionListener != null) {
                                // Codes 1 to 8 and 10 to 12 have fixed texts; 9, 13, 14 and any
                                // other value fall to the generic default text. Only code 6 also
                                // asks the listener for a new token through onRequestNewToken.
                                switch (r) {
                                    case 1:
                                        error = new MilatroError(r, "Access token is missing.");
                                        connectionListener.onConnectionError(client, error);
                                        break;
                                    case 2:
                                        error = new MilatroError(r, "Access token can not be decoded.");
                                        connectionListener.onConnectionError(client, error);
                                        break;
                                    case 3:
                                        error = new MilatroError(r, "Access token format is invalid.");
                                        connectionListener.onConnectionError(client, error);
                                        break;
                                    case 4:
                                        error = new MilatroError(r, "HS256 must be used to generate the access token.");
                                        connectionListener.onConnectionError(client, error);
                                        break;
                                    case 5:
                                        error = new MilatroError(r, "API key is not found.");
                                        connectionListener.onConnectionError(client, error);
                                        break;
                                    case 6:
                                        error = new MilatroError(r, "Access token is expired or invalid.");
                                        connectionListener.onConnectionError(client, error);
                                        connectionListener.onRequestNewToken(client);
                                        break;
                                    case 7:
                                        error = new MilatroError(r, "Access token payload is incorrect.");
                                        connectionListener.onConnectionError(client, error);
                                        break;
                                    case 8:
                                        error = new MilatroError(r, "Project is not found.");
                                        connectionListener.onConnectionError(client, error);
                                        break;
                                    case 10:
                                        error = new MilatroError(r, "Invalid signature.");
                                        connectionListener.onConnectionError(client, error);
                                        break;
                                    case 11:
                                        error = new MilatroError(r, "Account expired.");
                                        connectionListener.onConnectionError(client, error);
                                        break;
                                    case 12:
                                        error = new MilatroError(r, "Account deactivated.");
                                        connectionListener.onConnectionError(client, error);
                                        break;
                                    default:
                                        error = new MilatroError(r, "Authentication failed.");
                                        connectionListener.onConnectionError(client, error);
                                        break;
                                }
                            }
                        } else {
                            // The server asks the client to reconnect to another server
                            String changeTo = message.getString("change_to_server");

                            // The address being left is recorded in triedIps at most once, before
                            // currentAddress is overwritten.
                            if (!ServerList.triedIps.contains(ServerList.currentAddress.getIp())) {
                                ServerList.triedIps.add(ServerList.currentAddress.getIp());
                            }

                            try {
                                // getPort returns -1 when the URI names no port, and that -1 is
                                // stored in the new address as is; a value that is not a valid URI
                                // reaches the URISyntaxException catch and nothing further is
                                // done.
                                URI uri = new URI(changeTo);
                                String host = uri.getHost();
                                int port = uri.getPort();
                                ServerList.currentAddress = ServerList.defaultAddress = new SocketAddress(host, port, host);

                                client.serverIndex = -1;
                                client.attempts = 0;
                                String connectAddress = ServerList.defaultAddress.getIp();

                                // DNS resolution
                                String ipv4 = "";
                                String ipv6 = "";
                                try {
                                    InetAddress[] adds = InetAddress.getAllByName(connectAddress);
                                    if (adds != null) {
                                        // When DNS returns several addresses of one family, the
                                        // last of each family is kept; a lookup failure leaves
                                        // both strings empty.
                                        for (InetAddress address : adds) {
                                            if (address != null) {
                                                if (address instanceof Inet4Address) {
                                                    ipv4 = address.getHostAddress();
                                                } else if (address instanceof Inet6Address) {
                                                    ipv6 = address.getHostAddress();
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // IPV4 support
                                boolean hasIPV4 = false;
                                try {
                                    Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
                                    if (interfaces != null) {
                                        while (interfaces.hasMoreElements()) {
                                            NetworkInterface network = (NetworkInterface) interfaces.nextElement();

                                            Enumeration<InetAddress> addrs = network.getInetAddresses();
                                            if (addrs != null) {
                                                while (addrs.hasMoreElements()) {
                                                    InetAddress add = addrs.nextElement();
                                                    String addr = add.getHostAddress();

                                                    // hasIPV4 stays false when interface enumeration
                                                    // fails or finds no qualifying address, which steers
                                                    // the choice below to the IPv6 result.
                                                    if (addr != null && !add.isLoopbackAddress() && addr.length() < 17) {
                                                        hasIPV4 = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // IPV4
                                if (hasIPV4) {
                                    if (ipv4.length() > 0) {
                                        connectAddress = ipv4;
                                    }
                                }
                                // IPV6
                                else {
                                    if (ipv6.length() > 0) {
                                        connectAddress = ipv6;
                                    }
                                }

                                // The new ConnectionHandler is bound to the same client, so events
                                // on the new thread reach this client's handlers.
                                ConnectionHandler ch = new ConnectionHandler(client);
                                // This reads the secure flag of the old connection thread. It must
                                // run before client.connection is replaced below.
                                ConnectionThread ct = new ConnectionThread(ch, connectAddress, ServerList.defaultAddress.getPort(), client.connection.secure,
                                        ServerList.defaultAddress.getSslAcceptedIP(), client.mutalAuthFile, client.useDefaultMutalAuthFile);
                                client.connection = ct;
                                // Both client.messageQueue and client.connectionMonitor are pointed at the new thread so they
                                // stop using the closed one.
                                if (client.messageQueue != null) {
                                    client.messageQueue.dispatcher = ct;
                                }
                                if (client.connectionMonitor != null) {
                                    client.connectionMonitor.connection = ct;
                                }
                                try {
                                    // An exception from start is printed, and client.connection,
                                    // the message queue and the monitor still refer to the new
                                    // thread.
                                    ct.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Any JSONException not caught by an inner handler ends here, after whatever
                    // steps before it had already run.
                    e.printStackTrace();
                }
            }
        });
    }
}
