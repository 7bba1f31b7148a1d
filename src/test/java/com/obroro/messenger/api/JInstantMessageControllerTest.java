/*
 * Integration tests for /api/v1/instant-messenger against a server on a random port and the real
 * repository, emptied before each test. send posts an authored message and returns the id of the
 * sender's copy. The server also stores the receiver's copy with the next id, which is why many
 * tests use id + 1. Responses are read as JSON, where data holds the result and errors the
 * messages. Together the tests pin down encryption at rest, validation, ordering, unread and count
 * rules, and the maxId-bounded updates.
 */
package com.obroro.messenger.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.fasterxml.jackson.databind.JsonNode;
import com.obroro.messenger.api.entities.JInstantMessage;
import com.obroro.messenger.api.repositories.IInstantMessageRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Sort;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class JInstantMessageControllerTest {

    private static final String URL = "/api/v1/instant-messenger";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private IInstantMessageRepository repository;

    @BeforeEach
    void clean() {
        // An empty table keeps counts exact, but ids keep rising across tests, so every test
        // derives ids from responses.
        repository.deleteAll();
    }

    @Test
    void createStoresTheMessageAndItsEncryptedMirror() throws Exception {
        Map<String, Object> body = message("user1", "user2", "hi there", true);
        // A dateReceived from the client is not kept; both stored rows have it null.
        body.put("dateReceived", 0);
        JsonNode sent = rest.postForObject(URL, body, JsonNode.class).get("data");

        assertThat(sent.get("message").asText()).isEqualTo("hi there");
        // 17 digits followed by the author and then the receiver.
        assertThat(sent.get("protocol").asText()).matches("\\d{17}user1user2");
        // Sorting by id puts the sender's copy before the receiver's.
        List<JInstantMessage> rows = repository.findAll(Sort.by("id"));
        assertThat(rows).extracting(JInstantMessage::getUserA, JInstantMessage::getUserB, JInstantMessage::getIsAuthor)
                .containsExactly(tuple("user1", "user2", true), tuple("user2", "user1", false));
        assertThat(rows).allSatisfy(row -> {
            // Each stored row holds ciphertext, never the plain text.
            assertThat(row.getMessage()).isNotBlank().doesNotContain("hi there");
            assertThat(row.getProtocol()).isEqualTo(sent.get("protocol").asText());
            assertThat(row.getDateReceived()).isNull();
            assertThat(row.getIsDeleted()).isFalse();
        });
        // The returned id is the first row, the author's own copy.
        assertThat(rows.get(0).getId()).isEqualTo(sent.get("id").asLong());

        //de outro dispositivo: o espelho (do autor) e salvo primeiro
        JsonNode received = rest.postForObject(URL, message("user1", "user3", "yo", false), JsonNode.class).get("data");
        // Posting isAuthor false saves the receiver's copy, and the author's copy is stored first
        // with id one lower.
        JInstantMessage mirror = repository.findById(received.get("id").asLong() - 1).get();
        assertThat(mirror.getUserA()).isEqualTo("user3");
        assertThat(mirror.getIsAuthor()).isTrue();
        // The protocol names the author first: user3, then user1.
        assertThat(received.get("protocol").asText()).endsWith("user3user1");
    }

    @Test
    void invalidBodiesAreRefusedAndNothingIsStored() throws Exception {
        long id = send("user1", "user2", "hi");

        // Only userA is given, so validation reports every other required field and nothing is
        // saved.
        ResponseEntity<JsonNode> created = rest.postForEntity(URL, Map.of("userA", "user1"), JsonNode.class);
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(created.getBody().get("errors").toString()).contains("UserB is required", "Message is required", "IsAuthor is required");

        // PUT is validated the same way and also refused.
        ResponseEntity<JsonNode> updated = rest.exchange(URL + "/" + id, HttpMethod.PUT, new HttpEntity<>(Map.of("userA", "user1")), JsonNode.class);
        assertThat(updated.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // Still only the two rows created by send.
        assertThat(repository.count()).isEqualTo(2);
    }

    @Test
    void readReturnsThePlainTextOrNull() throws Exception {
        long id = send("user1", "user2", "hello");

        assertThat(get("/read?id=" + id).get("message").asText()).isEqualTo("hello");
        // An unknown id gives data null rather than an error status.
        assertThat(get("/read?id=" + (id + 100)).isNull()).isTrue();
    }

    @Test
    void listsAreNewestFirstAndLeaveDeletedMessagesOut() throws Exception {
        long first = send("user1", "user2", "one");
        long second = send("user2", "user1", "two");
        send("user1", "user3", "three");

        // Page 0 of the whole table: three sends give six rows, highest id first.
        assertThat(ids(get("?page=0"))).hasSize(6).isSortedAccordingTo((a, b) -> Long.compare(b, a));
        // user1's side of the user1-user2 chat: its received copy of "two" (second + 1), then its
        // authored "one". The user3 conversation is left out.
        assertThat(ids(get("/readByUser?page=0&userA=user1&userB=user2"))).containsExactly(second + 1, first);

        // Soft-deletes only this one copy, which then drops out of the list.
        assertThat(rest.postForObject(URL + "/markAsDeleted?id=" + first, null, JsonNode.class).get("data").asBoolean()).isTrue();
        assertThat(ids(get("/readByUser?page=0&userA=user1&userB=user2"))).containsExactly(second + 1);
    }

    @Test
    void lastMessagesAreTheNewestOfEachConversation() throws Exception {
        send("user1", "user2", "a");
        send("user1", "user3", "b");
        // user1's copy of "c" is the receiver's copy, one past user2's id.
        long newestWithUser2 = send("user2", "user1", "c") + 1;
        long newestWithUser4 = send("user1", "user4", "d");

        // amount 2 keeps the two conversations with the highest last ids, user4 ("d") then user2
        // ("c"). user3's last message "b" is older.
        assertThat(ids(get("/getLastMessagesByUser?amount=2&userA=user1"))).containsExactly(newestWithUser4, newestWithUser2);
        // Only three partners exist, so amount 5 still returns three rows.
        assertThat(ids(get("/getLastMessagesByUser?amount=5&userA=user1"))).hasSize(3);
    }

    @Test
    void unreadAndCountRules() throws Exception {
        send("user2", "user1", "a");
        // user1's received copy of "b".
        long maxId = send("user2", "user1", "b") + 1;
        send("user1", "user2", "mine");
        send("user3", "user1", "c");

        // Only received, unread copies from user2, oldest first. "mine" is authored by user1, and
        // "c" belongs to another chat.
        assertThat(ids(get("/getUnreadMessagesByUser?userA=user1&userB=user2"))).containsExactly(maxId - 2, maxId);
        assertThat(get("/getCountUnreadMessagesByUser?userA=user1&userB=user2").asInt()).isEqualTo(2);
        // Unlike the unread count, this count includes the authored "mine": three user1 copies
        // with user2.
        assertThat(get("/getCountMessagesByUser?userA=user1&userB=user2").asInt()).isEqualTo(3);
        // user1 has unread messages from user2 and user3, giving 2 chats. user2 has only "mine"
        // unread, giving 1.
        assertThat(get("/getCountUnreadChats?userA=user1").asInt()).isEqualTo(2);
        assertThat(get("/getCountUnreadChats?userA=user2").asInt()).isEqualTo(1);
    }

    @Test
    void markAsReceivedAndReadDateBothCopiesUpToMaxId() throws Exception {
        long maxId = send("user2", "user1", "a") + 1;
        long later = send("user2", "user1", "b") + 1;

        // Dates both copies of "a" with 50.
        assertThat(mark("/markAsReceived?maxId=" + maxId + "&userA=user1&userB=user2&dateReceived=50")).isTrue();
        // This call covers both messages, but the IS NULL guard keeps 50 on "a", so only "b"'s
        // copies get 60.
        assertThat(mark("/markAsReceived?maxId=" + later + "&userA=user1&userB=user2&dateReceived=60")).isTrue();
        // maxId stops at "a", so only its two copies get a read date.
        assertThat(mark("/markAsRead?maxId=" + maxId + "&userA=user1&userB=user2&dateRead=70")).isTrue();

        // Rows in id order: "a" author, "a" receiver, "b" author, "b" receiver.
        assertThat(repository.findAll(Sort.by("id"))).extracting(JInstantMessage::getDateReceived, JInstantMessage::getDateRead).containsExactly(
                tuple(50L, 70L), tuple(50L, 70L),
                tuple(60L, null), tuple(60L, null));
        // "b" is still unread for user1.
        assertThat(get("/getCountUnreadMessagesByUser?userA=user1&userB=user2").asInt()).isEqualTo(1);
    }

    @Test
    void markAllAsDeletedFlagsOnlyTheOwnersCopiesUpToMaxId() throws Exception {
        long maxId = send("user1", "user2", "a");
        long later = send("user1", "user2", "b");

        // maxId is user1's authored copy of "a". The receiver's copy belongs to user2, and "b"'s
        // rows are above maxId, so only one row is flagged.
        assertThat(mark("/markAllAsDeleted?maxId=" + maxId + "&userA=user1&userB=user2")).isTrue();

        assertThat(repository.findAll(Sort.by("id"))).extracting(JInstantMessage::getId, JInstantMessage::getIsDeleted).containsExactly(
                tuple(maxId, true), tuple(maxId + 1, false),
                tuple(later, false), tuple(later + 1, false));
    }

    @Test
    void updateReplacesAndReencryptsTheMessage() throws Exception {
        long id = send("user1", "user2", "old");
        String before = repository.findById(id).get().getMessage();

        Map<String, Object> body = message("user1", "user2", "new text", true);
        JsonNode updated = rest.exchange(URL + "/" + id, HttpMethod.PUT, new HttpEntity<>(body), JsonNode.class).getBody().get("data");

        assertThat(updated.get("message").asText()).isEqualTo("new text");
        // A fresh random IV makes the new ciphertext differ from the old, and the plain text stays
        // hidden.
        assertThat(repository.findById(id).get().getMessage()).isNotEqualTo(before).doesNotContain("new text");
        assertThat(get("/read?id=" + id).get("message").asText()).isEqualTo("new text");
    }

    @Test
    void deleteRemovesOneOrAll() throws Exception {
        long id = send("user1", "user2", "a");

        // TestRestTemplate.delete returns nothing, so the outcome is checked on the repository.
        rest.delete(URL + "/" + id);
        assertThat(repository.existsById(id)).isFalse();
        // A second delete of the same id gives 400 with the id in the error text.
        ResponseEntity<JsonNode> unknown = rest.exchange(URL + "/" + id, HttpMethod.DELETE, null, JsonNode.class);
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(unknown.getBody().get("errors").get(0).asText()).isEqualTo("Invalid instant message id: " + id);

        // Empties the table and reports true.
        JsonNode all = rest.exchange(URL + "/deleteAll", HttpMethod.DELETE, null, JsonNode.class).getBody();
        assertThat(all.get("data").asBoolean()).isTrue();
        assertThat(repository.count()).isZero();
    }

    private static Map<String, Object> message(String userA, String userB, String text, boolean isAuthor) {
        Map<String, Object> body = new HashMap<>(Map.of("userA", userA, "userB", userB, "message", text, "isAuthor", isAuthor));
        // dateCreated is the current time in milliseconds.
        body.put("dateCreated", System.currentTimeMillis());
        return body;
    }

    /** userA envia para userB; retorna o id da copia de userA (o espelho vem logo depois) */
    private long send(String userA, String userB, String text) throws InterruptedException {
        Thread.sleep(2); //o protocolo tem resolucao de milissegundos
        // data.id is the sender's copy.
        return rest.postForObject(URL, message(userA, userB, text, true), JsonNode.class).get("data").get("id").asLong();
    }

    private JsonNode get(String path) {
        // Unwraps data; the errors list is not looked at here.
        return rest.getForObject(URL + path, JsonNode.class).get("data");
    }

    private boolean mark(String path) {
        return rest.postForObject(URL + path, null, JsonNode.class).get("data").asBoolean();
    }

    /**
     * Keeps the response order so tests can assert on sorting.
     */
    private static List<Long> ids(JsonNode list) {
        List<Long> ids = new ArrayList<>();
        list.forEach(message -> ids.add(message.get("id").asLong()));
        return ids;
    }
}
