/*
 * End-to-end checks of the /api/v1/system endpoints. They start the real application through its
 * main method on a free port, outside any Spring test context. The tests share a config.properties
 * file under the user's home directory. They count the "restart messenger-api.service" lines in
 * stubs/systemctl.log. firstStart deletes the config file before the first start, so the
 * application writes its defaults. Later tests reuse that running instance, and the fallback test
 * starts more instances in the same JVM. Because all tests share one file and one process, they
 * see each other's writes.
 */
package com.obroro.messenger;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.obroro.messenger.api.services.JPropertyFileService;

import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Sobe o servico pelo JApplication.main, como o systemd faria, e usa os endpoints de /api/v1/system. */
class JApplicationTest {

    /**
     * The folder the application reads its settings from; tests overwrite its config.properties
     * directly.
     */
    private static final Path CONFIG_DIR = Paths.get(System.getProperty("user.home"), ".obroro/messenger");
    /**
     * A relative path, so it resolves against the directory the tests run in.
     */
    private static final Path SYSTEMCTL_LOG = Paths.get("stubs/systemctl.log");
    private static final TestRestTemplate rest = new TestRestTemplate();
    private static String system;

    @BeforeAll
    static void firstStart() throws Exception {
        Files.createDirectories(CONFIG_DIR);
        // Removing the file makes this a first start, which the next test expects to have written
        // db.addr localhost and db.port 3306.
        Files.deleteIfExists(CONFIG_DIR.resolve("config.properties"));
        system = "http://localhost:" + start() + "/api/v1/system";
    }

    @Test
    void firstStartWritesTheLocalAddressAndServes() throws Exception {
        assertThat(config()).containsEntry("db.addr", "localhost").containsEntry("db.port", "3306");
        // The root endpoint reports whether this directory exists on the machine running the
        // tests, so the expected value depends on the host.
        assertThat(rest.getForObject(system, Boolean.class)).isEqualTo(Files.isDirectory(Paths.get("/opt/examplevendor/iphost")));
        // Four dot-separated numbers, for example 1.2.3.4.
        assertThat(rest.postForObject(system + "/version", null, String.class)).matches("\\d+\\.\\d+\\.\\d+\\.\\d+");
    }

    @Test
    void databaseAddressIsSavedReadAndClearsTheError() throws Exception {
        // Sets the error flag first so the update can be seen clearing it.
        new JPropertyFileService().addDatabaseError();

        assertThat(rest.postForObject(system + "/updateDatabaseAddress", Map.of("host", "dbhost", "port", "3307"), Boolean.class)).isTrue();
        assertThat(config()).containsEntry("db.addr", "dbhost").containsEntry("db.port", "3307");
        assertThat(rest.postForObject(system + "/getDatabaseError", null, Boolean.class)).isFalse();

        JsonNode address = rest.postForObject(system + "/getDatabaseAddress", null, JsonNode.class);
        assertThat(address.toString()).isEqualTo("{\"data\":{\"host\":\"dbhost\",\"port\":\"3307\"},\"errors\":[]}");

        // Without host, @NotEmpty gives 400, and the saved port stays 3307.
        ResponseEntity<String> noHost = rest.postForEntity(system + "/updateDatabaseAddress", Map.of("port", "3308"), String.class);
        assertThat(noHost.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(config()).containsEntry("db.port", "3307");
    }

    @Test
    void restartCallsSystemctlAndRedirects() throws Exception {
        long before = restarts();
        ResponseEntity<String> answer = rest.postForEntity(system + "/restartApplication", null, String.class);

        // A 302 redirect to /admin/ssl. The systemctl call happens outside this request, hence
        // awaitRestarts.
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(answer.getHeaders().getLocation().getPath()).isEqualTo("/admin/ssl");
        assertThat(awaitRestarts(before)).isEqualTo(before + 1);
    }

    @Test
    void failedStartFallsBackToTheLocalDatabase() throws Exception {
        // Port 1 points at a database the application cannot reach, so this start fails.
        Files.writeString(CONFIG_DIR.resolve("config.properties"), "db.addr=localhost\ndb.port=1\n");
        long before = restarts();

        // After the failed start, the config is reset to localhost:3306 and one restart has been
        // requested.
        start();

        assertThat(config()).containsEntry("db.addr", "localhost").containsEntry("db.port", "3306");
        assertThat(awaitRestarts(before)).isEqualTo(before + 1);

        // Starts the application again by hand, since the restart was only requested through
        // systemctl. The new instance reports the recorded database error.
        String restarted = "http://localhost:" + start() + "/api/v1/system";
        assertThat(rest.postForObject(restarted + "/getDatabaseError", null, Boolean.class)).isTrue();
        assertThat(rest.postForObject(restarted + "/removeDatabaseError", null, Boolean.class)).isTrue();
        assertThat(rest.postForObject(restarted + "/getDatabaseError", null, Boolean.class)).isFalse();
    }

    private static int start() throws IOException {
        int port;
        // Binding port 0 lets the operating system pick a free port, which is released before main
        // binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        JApplication.main(new String[] {"--server.port=" + port});
        return port;
    }

    private static Properties config() throws IOException {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(CONFIG_DIR.resolve("config.properties").toFile())) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Counts exact restart lines; a missing log counts as 0.
     */
    private static long restarts() throws IOException {
        return Files.exists(SYSTEMCTL_LOG)
                ? Files.readAllLines(SYSTEMCTL_LOG).stream().filter("restart messenger-api.service"::equals).count()
                : 0;
    }

    //o systemctl roda em outro processo
    private static long awaitRestarts(long before) throws Exception {
        // Polls every 100 ms, up to 50 times (about 5 s), until the count moves off before. On
        // timeout it returns a count still equal to before.
        for (int i = 0; i < 50 && restarts() == before; i++) {
            Thread.sleep(100);
        }
        return restarts();
    }
}
