/*
 * Starts an HTTP server on a free loopback port and stores its base URL in the app's shared
 * preferences under ServerConfig's keys, so requests built from that setting reach it. The handler
 * decodes each posted form, keeps it in forms under the path after the common prefix, and replies
 * with the status and body set by answer. Tests call answer before making a request, then await or
 * awaitAnswer to run the Robolectric main looper while replies arrive on other threads, and call
 * stop at the end.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * A scripted server on 127.0.0.1 with ServerConfig pointed at it: it keeps the last form posted to
 * each name (login.do, ...) and answers with the status and body that the test set, else 404.
 */
class TestServer {

    /**
     * Only the latest form per name is kept, because each request replaces the last one. The maps
     * are concurrent because the handler thread writes them while the test thread reads them.
     */
    final Map<String, Map<String, String>> forms = new ConcurrentHashMap<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * Port 0 lets the system choose a free port, which the constructor reads back through
     * getAddress.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    TestServer() throws IOException {
        server.createContext("/edrone/api/app/common/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                // The limit of 2 keeps any further '=' inside the value.
                String[] parts = pair.split("=", 2);
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            // 23 is the length of "/edrone/api/app/common/", so "/edrone/api/app/common/login.do"
            // gives "login.do".
            String name = exchange.getRequestURI().getPath().substring(23);
            forms.put(name, form);
            Object[] answer = answers.getOrDefault(name, new Object[] {404, ""});
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // For an empty body, a length of 0 makes the JDK server use chunked encoding, and the
            // response then ends with no data.
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // commit writes synchronously, so the URL is in place before the constructor returns and
        // before any test request reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(ServerConfig.PREFS, 0).edit().putString(
                ServerConfig.KEY_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/edrone").commit();
    }

    void answer(String name, int status, String body) {
        answers.put(name, new Object[] {status, body});
    }

    void stop() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, as answers come from Volley's threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // This gives up to 1500 rounds of 10 ms real sleep plus 20 ms of looper time, so the wait
        // times out after about 15 seconds of real time.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out", condition.getAsBoolean());
        // The extra 100 ms runs main-thread tasks that the answer's handling posted after the
        // condition became true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits until the answer is handled, which closes every progress dialog. */
    static void awaitAnswer() throws InterruptedException {
        // This also holds when no progress dialog was ever shown, and then the wait returns at
        // once.
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }
}
