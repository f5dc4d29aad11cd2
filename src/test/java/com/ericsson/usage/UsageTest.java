/*
 * Runs the library's report calls against an embedded HTTP server on loopback port 80 and checks
 * the requests it receives. The server handler records each request's Host header, path with
 * query, and body in a queue, and answers 500 for any host in a failing set. Each test pulls
 * requests in arrival order through next(), which waits because the sends happen off the test
 * thread. Before each test the queue and the failing set are emptied so no test sees another's
 * requests.
 */
package com.ericsson.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ericsson.usage.shared.Parameters;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the library against one server on port 80 that plays every usage server, reached
 * under the code's own names through stubs/hosts.
 */
public class UsageTest {

    private static final Tool TOOL = new Tool("mytool");
    /**
     * Two reports, so that order can be checked; the space in "batch mode" is expected to arrive
     * encoded as "+".
     */
    private static final List<Report> REPORTS = Arrays.asList(new Report("batch mode", "1.0"), new Report("gui", "2.1"));
    /**
     * The tests expect each posted document to take its mode and version from the report, not from
     * these null fields.
     */
    private static final Parameters PARAMETERS = new Parameters(null, "Linux", "17", "tester", "mytool", null, "first", null, false);

    /** What the server received: host, path and query, body. */
    private static final BlockingQueue<String[]> RECEIVED = new LinkedBlockingQueue<String[]>();
    /** Hosts that answer 500. */
    private static final Set<String> FAILING = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 80 with backlog 0, which HttpServer treats as the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", exchange -> {
            final String host = exchange.getRequestHeaders().getFirst("Host");
            // decided before the test can see the request and move on to the next test
            final int status = FAILING.contains(host) ? 500 : 200;
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final InputStream in = exchange.getRequestBody();
            // The whole body is read before the request is recorded, so the recorded body is
            // complete.
            for (int b = in.read(); b != -1; b = in.read()) {
                body.write(b);
            }
            // Recorded before the status is sent, so next() can return while the client is still
            // waiting for its answer.
            RECEIVED.add(new String[] {host, exchange.getRequestURI().toString(), body.toString("UTF-8")});
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void reset() {
        RECEIVED.clear();
        FAILING.clear();
    }

    private static String[] next() throws InterruptedException {
        // Returns null after ten seconds, so the assertion below fails with a message instead of
        // blocking the test forever.
        final String[] request = RECEIVED.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        return request;
    }

    @Test
    public void reportSendsEachReportToLiveServer() throws Exception {
        final String user = System.getProperty("user.name");
        // The expected uname below depends on this value: "Test User" arrives as test+user. The
        // finally block restores the old value for later tests.
        System.setProperty("user.name", "Test User");
        try {
            Usage.report(TOOL, REPORTS);
            final String query = "&uuid=BE092A414817FF761949E046F4ADF169&uname=test+user";
            // subList(0, 2) compares only host and path and ignores the empty body.
            assertEquals(Arrays.asList("usage-frontend.example", "/usage/storage?name=mytool&mode=batch+mode&version=1.0" + query),
                    Arrays.asList(next()).subList(0, 2));
            assertEquals(Arrays.asList("usage-frontend.example", "/usage/storage?name=mytool&mode=gui&version=2.1" + query),
                    Arrays.asList(next()).subList(0, 2));
        } finally {
            System.setProperty("user.name", user);
        }
    }

    @Test
    public void liveFailureSendsWholeListToBackend() throws Exception {
        FAILING.add("usage-frontend.example");
        Usage.report(TOOL, REPORTS);
        assertEquals("usage-frontend.example", next()[0]);
        final String[] first = next();
        assertEquals("usage-backend.example", first[0]);
        // Splitting "/usage/storage?name=mytool&mode=batch+mode&..." on "&" gives
        // "mode=batch+mode" at index 1, so the backend list starts again from the first report.
        assertEquals("mode=batch+mode", first[1].split("&")[1]);
        // Only one frontend request is expected before both reports go to the backend.
        assertEquals("usage-backend.example", next()[0]);
    }

    @Test
    public void reportToDevSendsToDevServer() throws Exception {
        Usage.report(TOOL, REPORTS, true);
        assertEquals("usage-backend-dev.example", next()[0]);
        assertEquals("usage-backend-dev.example", next()[0]);
    }

    @Test
    public void insightPostsEachReportAsJson() throws Exception {
        UsageInsight.report(PARAMETERS, REPORTS);
        final JsonObject[] docs = new JsonObject[2];
        for (int i = 0; i < 2; i++) {
            final String[] request = next();
            assertEquals("usage-frontend.example", request[0]);
            assertEquals("/dispatcher/doc/create", request[1]);
            // Each body is a JSON array whose first element is the document.
            docs[i] = JsonParser.parseString(request[2]).getAsJsonArray().get(0).getAsJsonObject();
            assertEquals(REPORTS.get(i).getMode(), docs[i].get("mode").getAsString());
            assertEquals(REPORTS.get(i).getVersion(), docs[i].get("version").getAsString());
            assertEquals("first", docs[i].get("flag").getAsJsonArray().get(0).getAsString());
        }
        // Equal hash and timestamp show that one call gives all its documents the same values.
        assertEquals(docs[0].get("hash"), docs[1].get("hash"));
        assertEquals(docs[0].get("timestamp"), docs[1].get("timestamp"));
    }

    @Test
    public void insightFailureMovesOnToBackend() throws Exception {
        FAILING.add("usage-frontend.example");
        UsageInsight.report(PARAMETERS, Collections.singletonList(REPORTS.get(0)));
        final String[] refused = next();
        assertEquals("usage-frontend.example", refused[0]);
        final String[] request = next();
        assertEquals("usage-backend.example", request[0]);
        // The refused body is sent unchanged to the next host.
        assertEquals(refused[2], request[2]);
    }
}
