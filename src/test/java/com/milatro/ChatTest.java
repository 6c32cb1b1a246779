/*
 * Drives chat against the stub server through connected clients: sending text and files, uploads
 * and their failure paths, loading history and conversations, user profiles, live-chat requests
 * and the remaining chat requests. Most tests wait on a Status or Result listener for either
 * success or an error string carrying a code and a message. They then check both the stub's
 * records and the rows UserRegistry stored. The helpers at the end send and wait, issue a raw
 * request under a fresh request id, set a display name and write sized temporary files.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.ChatStub;
import stub.StubServer;
import unnamed.ApiConfig;
import unnamed.ClientRequests;
import unnamed.ConversationRecentFirstComparator;
import unnamed.ConversationUpdateAtComparator;
import unnamed.MessageCreatedAtComparator;
import unnamed.MilatroGlobals;
import unnamed.UserRegistry;

/** Chat. */
public class ChatTest extends StubTestCase {

    /**
     * Blocks until the send reports success, so the next step sees the message already on the
     * stub.
     */
    private String send(MilatroClient client, Message message) throws Exception {
        Status status = new Status();
        client.sendMessage(message, status);
        return status.heard.await("success");
    }

    @Test
    public void textMessageIsSentAndStored() throws Exception {
        MilatroClient alice = connected("alice", new Events());
        stub.chat.createConversation("c1", "alice", "bob");
        send(alice, new Message("c1", Message.Type.TEXT, "hello"));
        assertEquals("hello", stub.chat.conversations.get("c1").messages.get(0).getJSONObject("content").getString("text"));

        Status refused = new Status();
        // The server refuses an unknown conversation with code 2.
        alice.sendMessage(new Message("c404", Message.Type.TEXT, "lost"), refused);
        assertEquals("error:2:Conversation not found", refused.heard.await("error"));
    }

    @Test
    public void photoIsUploadedWithItsThumbnailThenSent() throws Exception {
        MilatroClient alice = connected("alice", new Events());
        stub.chat.createConversation("c1", "alice");
        Message photo = new Message("c1", Message.Type.PHOTO, "");
        photo.filePath = file("photo", 3000);
        photo.thumbnail = file("thumb", 100);
        Status status = new Status();
        alice.sendMessage(photo, status);
        // Progress reaches 100 before success is reported.
        status.heard.await("progress:100");
        status.heard.await("success");

        // The stub names uploads in arrival order, so the photo is uploaded before its thumbnail:
        // the photo becomes file-1 and the thumbnail file-2. The stored message keeps file-1 as
        // its file url.
        assertEquals(3000, stub.files.get("file-1").length);
        assertEquals(100, stub.files.get("file-2").length);
        JSONObject sent = stub.chat.conversations.get("c1").messages.get(0).getJSONObject("content").getJSONObject("photo");
        assertEquals("file-1", sent.getString("filePath"));
        assertEquals("file-2", sent.getString("thumbnail"));
        assertEquals("file-1", UserRegistry.getInstance(context).findMessage("c1", photo.getLocalId(), "alice", true).getFileUrl());
    }

    @Test
    public void failedUploadDeletesTheLocalMessage() throws Exception {
        MilatroClient alice = connected("alice", new Events());
        stub.chat.createConversation("c1", "alice");
        List<MilatroChange> changes = Collections.synchronizedList(new ArrayList<>());
        alice.setChangeEventListener(changes::add);
        Message file = new Message("c1", Message.Type.FILE, "");
        // A zero-byte file makes the upload fail with code 3. The client then deletes its local
        // copy and emits one DELETE change, and nothing reaches the stub.
        file.filePath = file("empty", 0);
        Status status = new Status();
        alice.sendMessage(file, status);
        assertTrue(status.heard.await("error").startsWith("error:3:"));
        await(() -> changes.size() == 1);
        assertEquals(MilatroChange.Type.DELETE, changes.get(0).getType());
        assertNull(UserRegistry.getInstance(context).findMessage("c1", file.getLocalId(), "alice", true));
        assertTrue(stub.chat.conversations.get("c1").messages.isEmpty());

        // The base url is pointed at an address the upload cannot reach, which the test expects to
        // give error code -1.
        ApiConfig.getInstance().baseUrl = "http://127.0.0.1:1";
        Message unsent = new Message("c1", Message.Type.FILE, "");
        unsent.filePath = file("unsent", 10);
        Status unreachable = new Status();
        alice.sendMessage(unsent, unreachable);
        assertTrue(unreachable.heard.await("error").startsWith("error:-1:"));
    }

    /** Own messages take their state from how far the others got them; the list is oldest first. */
    @Test
    public void historyIsStoredWithStatesFromTheSequenceMarks() throws Exception {
        MilatroClient alice = connected("alice", new Events());
        MilatroClient bob = connected("bob", new Events());
        stub.chat.createConversation("c1", "alice", "bob");
        for (String text : new String[]{"one", "two", "three"}) {
            send(alice, new Message("c1", Message.Type.TEXT, text));
        }
        send(bob, new Message("c1", Message.Type.TEXT, "four"));
        // Alice's three messages get server ids c1-1 to c1-3, c1-3 being the third as looked up
        // below; the first one is then revoked by its id.
        assertEquals("success", status(id -> ClientRequests.revokeChatMessage(alice, id, "c1", new JSONArray().put("c1-1"), 1)));
        Message second = new Message("c1", Message.Type.TEXT, "");
        second.sequence = 2;
        // Bob's report on the message with sequence 2 is what the expected states follow: alice's
        // first two messages become READ while her third stays DELIVERED.
        assertEquals("success", status(id -> ClientRequests.sendChatMessageReport(bob, id, second, 2)));
        Result<List<Conversation>> conversations = new Result<>();
        alice.loadConversations(10, conversations);
        conversations.heard.await("success");

        Result<List<Message>> history = new Result<>();
        // Although DESC is requested, the resulting list is checked oldest first.
        alice.loadMessages("c1", 0, 0, 10, "DESC", history);
        history.heard.await("success");
        List<String> seen = new ArrayList<>();
        for (Message m : history.result) {
            seen.add(m.getText() + ":" + m.getState());
        }
        assertEquals(Arrays.asList("one:READ", "two:READ", "three:DELIVERED", "four:DELIVERED"), seen);
        // The revoked first message comes back marked deleted, and the second does not.
        assertTrue(history.result.get(0).deleted && !history.result.get(1).deleted);
        assertEquals("three", UserRegistry.getInstance(context).findMessage("c1", "c1-3", "alice", false).getText());
        // Four rows only, one per message: messages already stored when sent are not stored a
        // second time when the history loads.
        assertEquals(4, android.database.DatabaseUtils.queryNumEntries(UserRegistry.getInstance(context).database, "messages",
                "conversation_id = ? AND user_id = ?", new String[]{"c1", "alice"}));

        stub.chat.createConversation("c2", "alice");
        Result<List<Message>> none = new Result<>();
        alice.loadMessages("c2", 0, 0, 10, "ASC", none);
        // A conversation with no messages answers code -3 rather than an empty success.
        assertEquals("error:-3:No message found.", none.heard.await("error"));
    }

    /** Unsent messages take their local time; equal times compare equal. */
    @Test
    public void messagesWithoutCreationTimeAreOrderedByLocalTime() {
        Message sent = new Message();
        sent.setCreatedAt(2000);
        Message unsent = new Message();
        // With no creation time, the local time 1000 is what gets compared, so the unsent message
        // sorts before the one created at 2000.
        unsent.localTime = 1000;
        List<Message> messages = new ArrayList<>(Arrays.asList(sent, unsent));
        Collections.sort(messages, new MessageCreatedAtComparator());
        assertEquals(Arrays.asList(unsent, sent), messages);

        Message sameTime = new Message();
        sameTime.setCreatedAt(2000);
        assertEquals(0, new MessageCreatedAtComparator().compare(sent, sameTime));
        Conversation first = new Conversation();
        Conversation second = new Conversation();
        // Two conversations with no fields set compare equal under both conversation comparators.
        assertEquals(0, new ConversationRecentFirstComparator().compare(first, second));
        assertEquals(0, new ConversationUpdateAtComparator().compare(first, second));
    }

    /** Users are inserted the first time and updated after; none found is -3. */
    @Test
    public void usersAreFetchedAndStored() throws Exception {
        MilatroClient alice = connected("alice", new Events());
        MilatroClient bob = connected("bob", new Events());
        updateName(bob, "bob", "Bob");
        Result<List<User>> users = new Result<>();
        // The unknown id is dropped, so two ids give one user, which is stored locally.
        alice.getUsers(Arrays.asList("bob", "nobody"), users);
        users.heard.await("success");
        assertEquals(1, users.result.size());
        assertEquals("Bob", UserRegistry.getInstance(context).findUser("bob").getName());

        // The second fetch updates the stored row with the new name instead of inserting again.
        updateName(bob, "bob", "Robert");
        Result<List<User>> again = new Result<>();
        alice.getUsers(Collections.singletonList("bob"), again);
        again.heard.await("success");
        assertEquals("Robert", UserRegistry.getInstance(context).findUser("bob").getName());

        Result<List<User>> none = new Result<>();
        alice.getUsers(Collections.singletonList("nobody"), none);
        // Asking only for an unknown user is an error with code -3, not an empty list.
        assertEquals("error:-3:No user found", none.heard.await("error"));
    }

    @Test
    public void ownUserInfoIsSentAndStored() throws Exception {
        MilatroClient alice = connected("alice", new Events());
        updateName(alice, "alice", "Alice A");
        assertEquals("Alice A", UserRegistry.getInstance(context).findUser("alice").getName());
        // The name is stored locally and also sent to the stub, which keeps it as display_name.
        assertEquals("Alice A", stub.chat.users.get("alice").getString("display_name"));
    }

    @Test
    public void agentLoadsChatRequestsAndHearsTheirTimeout() throws Exception {
        // The agent flag and the waiting request both exist before the agent connects, so the
        // client loads the request when it connects.
        stub.chatAgents.put("agent", true);
        stub.chat.requestChat("c9", "customer");
        MilatroClient agent = connected("agent", new Events());
        await(() -> agent.chatRequests.containsKey("c9"));
        List<ChatRequest> timedOut = Collections.synchronizedList(new ArrayList<>());
        agent.setLiveChatEventListener(new LiveChatEventListener() {
            public void onTimeoutAnswerChat(ChatRequest request) {
                timedOut.add(request);
            }

            public void onConversationEnded(Conversation conversation, User endedBy) {
            }
        });
        // The stub's timeout reaches the listener with the request flagged timedOut.
        stub.chat.timeOutChat("c9");
        await(() -> timedOut.size() == 1);
        assertTrue(timedOut.get(0).timedOut);
    }

    /** The event names carol, whom alice has not stored: it waits until carol's profile is fetched. */
    @Test
    public void conversationEndedByAnUnknownUserWaitsForThatUser() throws Exception {
        MilatroClient alice = connected("alice", new Events());
        // Carol exists only on the stub, so the client must fetch her profile before it can report
        // who ended the conversation.
        stub.chat.users.put("carol", StubServer.object("display_name", "Carol"));
        stub.chat.createConversation("c1", "alice", "carol");
        Result<List<Conversation>> conversations = new Result<>();
        alice.loadConversations(10, conversations);
        conversations.heard.await("success");
        List<String> ended = Collections.synchronizedList(new ArrayList<>());
        alice.setLiveChatEventListener(new LiveChatEventListener() {
            public void onTimeoutAnswerChat(ChatRequest request) {
            }

            public void onConversationEnded(Conversation conversation, User endedBy) {
                ended.add(conversation.getId() + ":" + endedBy.getName());
            }
        });
        stub.chat.endConversation("c1", "carol");
        await(() -> ended.size() == 1);
        assertEquals("c1:Carol", ended.get(0));
        // Alice's stored conversation is marked ended as well.
        assertTrue(UserRegistry.getInstance(context).getConversation("c1", "alice").isEnded());
    }

    /** The other chat requests reach the stub, which acts on them; their listeners hear r. */
    @Test
    public void otherChatRequestsAreActedOn() throws Exception {
        stub.chatAgents.put("agent", true);
        MilatroClient alice = connected("alice", new Events());
        MilatroClient agent = connected("agent", new Events());
        ChatStub.Conversation c1 = stub.chat.createConversation("c1", "alice", "bob");
        send(alice, new Message("c1", Message.Type.TEXT, "oops"));
        stub.chat.requestChat("c9", "customer");
        stub.chat.createConversation("c8", "bob");

        // Each request is issued with a fresh id whose Status receives the reply; the stub's own
        // state is then checked to show that it acted.
        assertEquals("success", status(id -> ClientRequests.revokeChatMessage(alice, id, "c1", new JSONArray().put("c1-1"), 1)));
        assertEquals(1, c1.messages.get(0).getInt("deletedStatus"));
        assertEquals("success", status(id -> ClientRequests.setChatRole(alice, id, "c1", "bob", User.Role.ADMIN)));
        assertEquals("admin", c1.roles.get("bob"));
        // Giving a role to a user who is not a member is refused with code 2 and the same message
        // as a missing conversation.
        assertEquals("error:2:Conversation not found", status(id -> ClientRequests.setChatRole(alice, id, "c1", "carol", User.Role.ADMIN)));
        assertEquals("success", status(id -> ClientRequests.blockChatUser(alice, id, "bob", null)));
        assertTrue(stub.chat.blocked.get("alice").contains("bob"));
        // Accepting the pending request adds the agent to that conversation, and accepting the
        // transfer does the same for c8.
        assertEquals("success", status(id -> ClientRequests.sendChatAgentResponse(agent, id, "c9", true, 1)));
        assertTrue(stub.chat.conversations.get("c9").members.contains("agent"));
        assertEquals("success", status(id -> ClientRequests.sendChatTransferResponse(agent, id, "c8", true)));
        assertTrue(stub.chat.conversations.get("c8").members.contains("agent"));

        // The pause makes c2's time later than c1's, so the recent-first list starts with c2.
        Thread.sleep(20);
        stub.chat.createConversation("c2", "alice");
        send(alice, new Message("c2", Message.Type.TEXT, "later"));
        Result<List<Conversation>> conversations = new Result<>();
        alice.loadConversations(10, conversations);
        conversations.heard.await("success");
        assertEquals("c2", conversations.result.get(0).getId());
        Result<List<Conversation>> one = new Result<>();
        // getConversation takes no listener, so a Result is first registered in alice's callbacks
        // under the request id. An unknown conversation answers code 2.
        int id = MilatroGlobals.nextRequestId();
        alice.callbacks.put(id, one);
        ClientRequests.getConversation(id, alice, "c404");
        assertEquals("error:2:Conversation not found", one.heard.await("error"));
    }

    /**
     * The listener is put into statusListeners before the request goes out, so a fast reply finds
     * it. Awaiting with an empty argument returns whichever outcome is heard first, success or an
     * error string.
     */
    private String status(java.util.function.IntConsumer request) throws Exception {
        Status status = new Status();
        int id = MilatroGlobals.nextRequestId();
        MilatroGlobals.statusListeners.put(id, status);
        request.accept(id);
        return status.heard.await("");
    }

    /**
     * Waits for success, so the name is stored both locally and on the stub before the caller
     * checks it.
     */
    private static void updateName(MilatroClient client, String userId, String name) throws Exception {
        User user = new User(userId);
        user.setName(name);
        Status status = new Status();
        client.updateUserInfo(user, status);
        status.heard.await("success");
    }

    /**
     * Writes size zero bytes to a new temporary file and returns its path; size 0 gives the empty
     * file used for the failing upload.
     */
    private static String file(String name, int size) throws Exception {
        File file = File.createTempFile(name, ".bin");
        Files.write(file.toPath(), new byte[size]);
        return file.getPath();
    }
}
