/*
 * Integration tests of the STOMP channel using real WebSocket clients against /ws on a random
 * port, each named by a userWS connect header. Every Client subscribes to the broadcast
 * destination, its own user destination and /topic/messages. It queues incoming frames as maps and
 * waits for its user list before the test goes on. Tests drive the server through REST calls or
 * STOMP sends under /app/message, then wait for frames by type, user or content. All tests share
 * one server and its session registry, so user names carry a per-test suffix to keep them apart.
 */
package com.obroro.messenger.ws;

import static org.assertj.core.api.Assertions.assertThat;

import com.obroro.messenger.ws.entities.JMessage;
import com.obroro.messenger.ws.service.JWsSessionHandlerService;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.CompositeMessageConverter;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/** Clientes STOMP reais contra o servico numa porta aleatoria. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class JWsChannelTest {

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    /**
     * The session registry, checked directly after the last disconnect.
     */
    @Autowired
    private JWsSessionHandlerService sessionHandler;

    @Test
    void connectAnnouncesTheUserAndListsWhoIsOnline() throws Exception {
        // watcher connects first, so it is already subscribed when alice's connect is broadcast.
        Client watcher = connect("watcher1");
        Client alice = connect("alice1");

        // The filter skips frames about other users, such as watcher1's own connect.
        assertThat(watcher.next(watcher.broadcast, frame -> "alice1".equals(frame.get("user")))).containsEntry("type", "MSG_CONNECTED");
        // The list sent to alice includes herself and the users who connected earlier.
        assertThat(users(alice)).contains("alice1", "watcher1");
    }

    @Test
    void restMessagesAndStatusReachTheOtherUser() throws Exception {
        Client sender = connect("sender2");
        Client receiver = connect("receiver2");
        String url = "/api/v1/instant-messenger";

        // Only the REST call creates the message; the server then pushes it to the receiver.
        Map<String, Object> created = (Map<String, Object>) rest.postForObject(url, Map.of("userA", "sender2", "userB", "receiver2",
                "message", "hi there", "isAuthor", true), Map.class).get("data");
        Map<String, Object> delivered = receiver.next(receiver.own, frame -> "MSG_CONTENT".equals(frame.get("type")));
        // The pushed content is the receiver's copy, so its userA is receiver2.
        assertThat((Map<String, Object>) delivered.get("content")).containsEntry("message", "hi there").containsEntry("userA", "receiver2");

        // maxId is the receiver's copy, one past the author's id.
        long maxId = ((Number) created.get("id")).longValue() + 1;
        rest.postForObject(url + "/markAsReceived?maxId=" + maxId + "&userA=receiver2&userB=sender2&dateReceived=1", null, Map.class);
        // The sender hears that receiver2 got the message.
        assertThat(sender.next(sender.own, frame -> "MSG_RECEIVED".equals(frame.get("type")))).containsEntry("userA", "receiver2");
        rest.postForObject(url + "/markAsRead?maxId=" + maxId + "&userA=receiver2&userB=sender2&dateRead=2", null, Map.class);
        assertThat(sender.next(sender.own, frame -> "MSG_READ".equals(frame.get("type")))).containsEntry("userB", "sender2");
        // Deleting the sender's copy notifies the receiver with MSG_DELETED.
        rest.postForObject(url + "/markAsDeleted?id=" + created.get("id"), null, Map.class);
        assertThat(receiver.next(receiver.own, frame -> "MSG_DELETED".equals(frame.get("type")))).containsEntry("userA", "sender2");
    }

    @Test
    void typingReachesTheOtherUser() throws Exception {
        Client alice = connect("alice3");
        Client bob = connect("bob3");

        // A raw JSON string, which StringMessageConverter sends as text.
        alice.session.send("/app/message/typing", "{\"type\":\"MSG_TYPING\",\"userA\":\"alice3\",\"userB\":\"bob3\"}");

        Map<String, Object> typing = bob.next(bob.own, frame -> "MSG_TYPING".equals(frame.get("type")));
        assertThat((Map<String, Object>) typing.get("content")).containsEntry("userA", "alice3");
    }

    @Test
    void toUserAndBroadcastDeliverContent() throws Exception {
        Client alice = connect("alice4");
        Client bob = connect("bob4");

        // toUser delivers to the user named in userA, so bob4 gets it on his own queue.
        alice.session.send("/app/message/toUser", "{\"userA\":\"bob4\",\"userB\":\"alice4\",\"message\":\"direct\"}");
        assertThat(bob.next(bob.own, frame -> "MSG_CONTENT".equals(frame.get("type"))).get("content").toString()).contains("message=direct");

        // broadcast reaches every client on /message/respMessage.
        alice.session.send("/app/message/broadcast", "{\"userA\":\"alice4\",\"message\":\"to all\"}");
        assertThat(bob.next(bob.broadcast, frame -> "MSG_CONTENT".equals(frame.get("type"))).get("content").toString()).contains("message=to all");
    }

    @Test
    void chat2EchoesOnTopicMessages() throws Exception {
        Client alice = connect("alice5");
        JMessage message = new JMessage();
        message.setFrom("alice5");
        message.setText("echo");

        // JMessage is not a String, so the Jackson converter writes it as JSON.
        alice.session.send("/app/message/chat2", message);

        // Accepts the first frame, since only chat2 writes to this topic in this test.
        assertThat(alice.next(alice.topic, frame -> true)).containsEntry("from", "alice5").containsEntry("text", "echo");
    }

    @Test
    void malformedJsonSendsNothingAndKeepsTheSession() throws Exception {
        Client alice = connect("alice6");
        Client bob = connect("bob6");

        // Sends broken JSON to each mapping; none of these may deliver anything or close the
        // session.
        for (String mapping : List.of("broadcast", "typing", "toUser")) {
            alice.session.send("/app/message/" + mapping, "{\"userA\":\"bob6\", broken");
        }
        alice.session.send("/app/message/toUser", "{\"userA\":\"bob6\",\"message\":\"after\"}");

        // This must be the first frame on bob's own queue after his user list, showing none of the
        // broken sends reached him.
        assertThat(bob.next(bob.own, frame -> true).get("content").toString()).contains("message=after");
        // Checked without waiting, so only frames that have already arrived are covered.
        assertThat(bob.broadcast).noneMatch(frame -> "MSG_CONTENT".equals(frame.get("type")));
        assertThat(alice.session.isConnected()).isTrue();
    }

    @Test
    void disconnectAnnouncesTheUserOnlyWhenItsLastSessionCloses() throws Exception {
        Client alice = connect("alice7");
        Client aliceAgain = connect("alice7");
        Client bob = connect("bob7");

        // alice7 still has a second session open, so no disconnect should be announced.
        alice.session.disconnect();
        Client carol = connect("carol7");
        // carol7's connect serves as a marker: had MSG_DISCONNECTED arrived first, the filter
        // would return it and the assertion would fail.
        assertThat(bob.next(bob.broadcast, frame -> "carol7".equals(frame.get("user")) || "MSG_DISCONNECTED".equals(frame.get("type"))))
                .containsEntry("user", "carol7");
        assertThat(users(carol)).contains("alice7");

        // This closes alice7's last session, so MSG_DISCONNECTED for her must now follow.
        aliceAgain.session.disconnect();
        assertThat(bob.next(bob.broadcast, frame -> "MSG_DISCONNECTED".equals(frame.get("type")))).containsEntry("user", "alice7");
        // The registry no longer holds a handler for alice7.
        assertThat(sessionHandler.getHandler("alice7")).isNull();
        assertThat(users(connect("dave7"))).contains("bob7").doesNotContain("alice7");
    }

    private static List<Object> users(Client client) {
        // The list frame's content is a list of maps, each with a user key.
        return ((List<Map<String, Object>>) client.online.get("content")).stream().map(user -> user.get("user")).collect(Collectors.toList());
    }

    private Client connect(String user) throws Exception {
        WebSocketStompClient stompClient = new WebSocketStompClient(new StandardWebSocketClient());
        // Strings go out as text and other objects as JSON, while incoming frames decode to Map
        // through Jackson.
        stompClient.setMessageConverter(new CompositeMessageConverter(List.of(new StringMessageConverter(), new MappingJackson2MessageConverter())));
        StompHeaders connectHeaders = new StompHeaders();
        // The server reads the user name of this session from this header.
        connectHeaders.add("userWS", user);
        StompSession session = stompClient.connect("ws://localhost:" + port + "/ws", new WebSocketHttpHeaders(), connectHeaders,
                new StompSessionHandlerAdapter() {}).get(5, TimeUnit.SECONDS);
        return new Client(session);
    }

    private static class Client {
        final StompSession session;
        final BlockingQueue<Map<String, Object>> broadcast = new LinkedBlockingQueue<>();
        final BlockingQueue<Map<String, Object>> own = new LinkedBlockingQueue<>();
        final BlockingQueue<Map<String, Object>> topic = new LinkedBlockingQueue<>();
        final Map<String, Object> online;

        Client(StompSession session) throws Exception {
            this.session = session;
            subscribe("/message/respMessage", broadcast);
            subscribe("/user/message/respMessage", own);
            subscribe("/topic/messages", topic);
            //a lista de usuarios chega 500 ms depois da conexao: entao as inscricoes ja valem
            online = next(own, frame -> "MSG_STATUS_USER_LIST".equals(frame.get("type")));
        }

        private void subscribe(String destination, BlockingQueue<Map<String, Object>> queue) {
            session.subscribe(destination, new StompFrameHandler() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    // Asks Jackson to decode every frame into a Map.
                    return Map.class;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    // Runs on the client's thread; the blocking queue hands frames over to the
                    // test thread.
                    queue.add((Map<String, Object>) payload);
                }
            });
        }

        /** o proximo quadro da fila que atende ao filtro, em ate 5 segundos */
        Map<String, Object> next(BlockingQueue<Map<String, Object>> queue, Predicate<Map<String, Object>> filter) throws InterruptedException {
            // A single 5 s deadline covers all polls, and frames that fail the filter are dropped
            // from the queue.
            long end = System.currentTimeMillis() + 5000;
            Map<String, Object> frame;
            do {
                frame = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            } while (frame != null && !filter.test(frame));
            // A timeout leaves frame null and fails here, naming the frame.
            assertThat(frame).as("frame").isNotNull();
            return frame;
        }
    }
}
