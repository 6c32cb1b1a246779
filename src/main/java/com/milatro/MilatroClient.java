package com.milatro;

import android.content.Context;
import android.provider.Settings;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.ApiConfig;
import unnamed.ClientRequests;
import unnamed.ClientUtils;
import unnamed.ConnectionHandler;
import unnamed.ConnectionMonitor;
import unnamed.ConnectionThread;
import unnamed.FileUploadTask;
import unnamed.MessageQueueThread;
import unnamed.MessageType;
import unnamed.MilatroGlobals;
import unnamed.ServerList;
import unnamed.SessionPreferences;
import unnamed.SignalingMessage;
import unnamed.TokenErrorListener;
import unnamed.UserRegistry;

/**
 * The client: one signaling connection to the first reachable server of its list, the listeners
 * the app sets, and the calls, rooms and requests in flight. Listener callbacks run on executor.
 */
public class MilatroClient {
    public static final Map<Integer, MilatroRoom> roomRequests = new ConcurrentHashMap<>();

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Context context;
    public final List<SocketAddress> servers;
    public MilatroConnectionListener connectionListener;
    public LiveChatEventListener liveChatEventListener;
    public ChangeEventListener changeEventListener;

    public MessageQueueThread messageQueue;
    public ConnectionThread connection;
    public ConnectionMonitor connectionMonitor;
    /** Authenticated. */
    public volatile boolean connected;
    /** A connect was asked for and not refused. */
    public boolean connectRequested;
    /** Access token, device id, session id, client IP. */
    public String token;
    public String deviceId;
    public String sessionId;
    public String clientIp;
    /** Has connected once. */
    public boolean connectedOnce;
    /** Attempts on the current server, and its index in the list (-1: a redirect's address). */
    public int attempts;
    public int serverIndex;
    public boolean secure;
    /** The certificate to trust alone, unless useDefaultMutalAuthFile asks for the platform's trust store. */
    public InputStream mutalAuthFile;
    public boolean useDefaultMutalAuthFile;

    public String userId;
    public int projectId;
    public MilatroVideoTrack.Options options;

    public final Map<String, MilatroCall> peerCallsByCallId = new ConcurrentHashMap<>();
    public final Map<String, MilatroCall2> callsByCallId = new ConcurrentHashMap<>();
    public final Map<Integer, MilatroCall2> callsByRequestId = new ConcurrentHashMap<>();
    public final Map<String, MilatroRoom> roomsById = new ConcurrentHashMap<>();
    public final Map<Integer, CallbackListener> callbacks = new ConcurrentHashMap<>();
    public final Map<String, ChatRequest> chatRequests = new ConcurrentHashMap<>();
    public final Map<String, LinkedBlockingQueue<?>> pendingQueues = new ConcurrentHashMap<>();
    /** Push unregisters asked for before the login; ConnectHandler runs them once it succeeded. */
    public final Queue<Runnable> unregistersBeforeLogin = new ConcurrentLinkedQueue<>();

    public MilatroClient(Context context, List<SocketAddress> servers) {
        this.context = context;
        this.servers = Collections.unmodifiableList(servers);
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setConnectionListener(MilatroConnectionListener listener) {
        this.connectionListener = listener;
    }

    /** Connects over TLS, trusting only the given certificate unless useDefaultMutalAuthFile. */
    public void setSecure(InputStream mutalAuthFile, boolean useDefaultMutalAuthFile) {
        this.secure = true;
        this.mutalAuthFile = mutalAuthFile;
        this.useDefaultMutalAuthFile = useDefaultMutalAuthFile;
    }

    /**
     * Checks the token with the REST API, then connects to the configured servers. A refused
     * token is reported through TokenErrorListener; an unreachable API is passed over.
     */
    public void connect(final String token) {
        this.connectRequested = true;
        this.token = token;
        resetServers(this, true);
        // Requests made from here on wait in the queue until the login reply.
        if (messageQueue == null) {
            messageQueue = new MessageQueueThread(this);
            messageQueue.start();
        }
        StringRequest check = new StringRequest(Request.Method.GET, ApiConfig.getInstance().baseUrl + "/v1/token/check",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                openConnection(MilatroClient.this, token);
                            }
                        });
                    }
                }, new TokenErrorListener(this, token)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Collections.singletonMap("X-MILATRO-AUTH", token);
            }
        };
        Volley.newRequestQueue(context).add(check);
    }

    /** Starts over from the first configured server. */
    public static void resetServers(MilatroClient client, boolean fromFirstServer) {
        if (fromFirstServer) {
            ServerList.servers = client.servers;
            ServerList.triedIps.clear();
            ServerList.currentAddress = client.servers.get(0);
            client.serverIndex = 0;
            client.attempts = 0;
        }
    }

    /** Opens the connection to the current server with the given token. */
    public static void openConnection(MilatroClient client, String token) {
        client.token = token;
        SocketAddress address = ServerList.currentAddress;
        ConnectionThread connection = new ConnectionThread(new ConnectionHandler(client), address.getIp(), address.getPort(),
                client.secure, address.getSslAcceptedIP(), client.mutalAuthFile, client.useDefaultMutalAuthFile);
        client.connection = connection;
        client.messageQueue.dispatcher = connection;
        if (client.connectionMonitor == null) {
            client.connectionMonitor = new ConnectionMonitor(client, connection);
        }
        client.connectionMonitor.connection = connection;
        connection.start();
    }

    public void setLiveChatEventListener(LiveChatEventListener listener) {
        this.liveChatEventListener = listener;
    }

    public void setChangeEventListener(ChangeEventListener listener) {
        this.changeEventListener = listener;
    }

    /**
     * Stores and sends a chat message of this user. One with a local file is uploaded first
     * (FileUploadTask). The listener hears the server's reply.
     */
    public void sendMessage(Message message, StatusListener listener) {
        int requestId = MilatroGlobals.register(listener);
        MilatroGlobals.milatroObjects.put(requestId, message);
        message.clientId = userId;
        message.senderId = userId;
        message.msgType = Message.MsgType.SEND;
        UserRegistry.getInstance(context).insertMessage(message);
        if (!ClientUtils.isEmpty(message.getFilePath())) {
            new FileUploadTask(this, requestId, message).execute(message);
        } else {
            ClientRequests.sendChatMessage(this, requestId, message);
        }
    }

    private int register(CallbackListener<?> callback) {
        int requestId = MilatroGlobals.nextRequestId();
        if (callback != null) {
            callbacks.put(requestId, callback);
        }
        return requestId;
    }

    /** Loads the messages of a conversation whose sequence lies between the two bounds. */
    public void loadMessages(String convId, long seqGreater, long seqSmaller, int count, String sort, CallbackListener<List<Message>> callback) {
        ClientRequests.loadChatMessages(register(callback), this, convId, seqGreater, seqSmaller, count, sort, 0, 0, false);
    }

    /** Loads this user's conversations, newest first. */
    public void loadConversations(int count, CallbackListener<List<Conversation>> callback) {
        ClientRequests.loadConversations(register(callback), this, 0, System.currentTimeMillis(), count, false, false, null, null, null);
    }

    /** Fetches the profiles of the given users. */
    public void getUsers(List<String> userIds, CallbackListener<List<User>> callback) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_GET_USERS);
        request.put("requestId", register(callback));
        request.put("userIds", new JSONArray(userIds));
        if (messageQueue != null) {
            messageQueue.enqueue(request);
        }
    }

    /** Sends this user's profile; it is stored once the server took it. */
    public void updateUserInfo(User user, StatusListener listener) {
        executor.execute(new ClientUserTask(this, user, listener));
    }

    /**
     * Registers this device's push token. It is kept with its status, so that one not yet
     * registered is sent again when the client connects.
     */
    public void registerPushToken(String token, StatusListener listener) {
        String pkg = context.getPackageName();
        if (!ClientUtils.isEmpty(token)) {
            SessionPreferences.getInstance(context).saveTokenStatus("push_register_" + pkg, token, "registering");
        }
        int requestId = MilatroGlobals.register(listener);
        ClientRequests.sendPushDeviceTokenRegister(this, token, pkg, requestId);
    }

    /**
     * Unregisters a push token of this user. It is kept until the server confirms, so that it is
     * sent again when the client connects. One asked for before the login waits until the user is
     * known.
     */
    public void unregisterPushToken(final String token, final StatusListener listener) {
        if (userId == null) {
            unregistersBeforeLogin.add(new Runnable() {
                @Override
                public void run() {
                    unregisterPushToken(token, listener);
                }
            });
            return;
        }
        String pkg = context.getPackageName();
        SessionPreferences preferences = SessionPreferences.getInstance(context);
        try {
            String stored = preferences.getString("push_unregister");
            JSONArray pending = stored == null ? new JSONArray() : new JSONArray(stored);
            JSONObject entry = new JSONObject();
            entry.put("token", token);
            entry.put("user_id", userId);
            entry.put("project_id", projectId);
            entry.put("user_name", pkg + "." + projectId + "." + userId);
            preferences.putString("push_unregister", pending.put(entry).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int requestId = MilatroGlobals.register(listener);
        ClientRequests.sendPushDeviceTokenUnregister(this, token, pkg, userId, projectId, requestId);
    }

    /** Loads the chat requests waiting for this agent. */
    public void getChatRequests(CallbackListener<List<ChatRequest>> callback) {
        SignalingMessage request = new SignalingMessage(MessageType.CHAT_REQUESTS_LOAD);
        request.put("requestId", register(callback));
        if (messageQueue != null) {
            messageQueue.enqueue(request);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return projectId;
    }
}
