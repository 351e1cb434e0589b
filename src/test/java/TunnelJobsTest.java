/*
 * Runs the client as a child process against one HubStandIn and one local web server, both shared
 * by all tests. Each mode is checked by sending real HTTP through the port the hub assigned for
 * the reverse tunnel, and by inspecting the form calls the hub recorded. The hub's call list is
 * cleared before each test and the client is killed after it, so awaitCall sees only the current
 * run's calls. Tests that need the tunnel up first wait for the saveTunnelInfo call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each job of the program, end to end through the stand-in hub. */
public class TunnelJobsTest {
    static HubStandIn hub;
    static int hubPort;
    static HttpServer web;
    static int webPort;
    ClientRun run;

    @BeforeClass
    public static void startHubAndWebServer() throws Exception
    {
        hub = new HubStandIn("KEY");
        hubPort = hub.start();
        // Port 0 lets the system choose a free port; webPort is read back after the server starts.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/x", ex -> {
            byte[] b = "hello from the local server".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        web.start();
        webPort = web.getAddress().getPort();
    }

    @AfterClass
    public static void stopHubAndWebServer() throws Exception
    {
        web.stop(0);
        hub.stop();
    }

    @Before
    public void clearCalls()
    {
        hub.calls.clear();
    }

    @After
    public void stopClient()
    {
        // destroyForcibly kills the child outright, so no shutdown hooks of the client run here.
        if (run != null) run.process.destroyForcibly();
    }

    Map<String, String> awaitCall(String function) throws Exception
    {
        // Polls every 100 ms for up to 300 rounds, about 30 seconds. It stops early once the
        // client process has died, then fails with the client's output.
        for (int i = 0; i < 300; i++) {
            // Iterating a synchronized list needs the list's own lock, because the hub's handler
            // thread adds calls concurrently.
            synchronized (hub.calls) {
                for (Map<String, String> call : hub.calls) {
                    if (function.equals(call.get("function"))) return call;
                }
            }
            if (run != null && !run.process.isAlive()) break;
            Thread.sleep(100);
        }
        throw new AssertionError("the hub got no " + function + "; client said:\n" + (run == null ? "" : run.output()));
    }

    /** Starts the client and returns the saveTunnelInfo call that tells the tunnel is up. */
    Map<String, String> startTunnel(String... args) throws Exception
    {
        run = new ClientRun(hubPort, args);
        return awaitCall("saveTunnelInfo");
    }

    static String get(String url, Proxy proxy) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void dirModeServesFilesAndListing() throws Exception
    {
        File dir = Files.createTempDirectory("www").toFile();
        Files.write(new File(dir, "page.html").toPath(), "<p>my page</p>".getBytes("UTF-8"));
        Map<String, String> info = startTunnel("-authkey", "KEY", "-dir", dir.getPath());
        // lastRemotePort is the port the hub handed out in its latest getOpenTunnel answer, so the
        // tunnel's remote end listens there.
        String tunnel = "http://127.0.0.1:" + hub.lastRemotePort;

        assertEquals("<p>my page</p>", get(tunnel + "/page.html", Proxy.NO_PROXY));
        assertTrue(get(tunnel + "/", Proxy.NO_PROXY).contains("page.html"));
        assertEquals("webserver", info.get("tunnelmode"));
        assertEquals(dir.getPath(), info.get("directory"));
        // Integer.valueOf throws on a missing or non-numeric value, so this checks that a numeric
        // local port was reported.
        assertNotNull(Integer.valueOf(info.get("localport")));
        assertTrue(run.output().contains("CONNECTED for Local HTML Files"));
    }

    @Test
    public void simpleProxyMapsLocalToThisMachine() throws Exception
    {
        Map<String, String> info = startTunnel("-authkey", "KEY");
        // In the default simple-proxy mode the tunnel end acts as an HTTP proxy. The request
        // therefore names host local, and the client maps that to localhost, where the web server
        // runs.
        Proxy tunnel = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", hub.lastRemotePort));

        assertEquals("hello from the local server", get("http://local:" + webPort + "/x", tunnel));
        assertEquals("simpleproxy", info.get("tunnelmode"));
    }

    @Test
    public void tunnelModeReachesGivenServer() throws Exception
    {
        Map<String, String> info = startTunnel("-authkey", "KEY", "-proxyip", "127.0.0.1", "-proxyport", Integer.toString(webPort));

        assertEquals("hello from the local server", get("http://127.0.0.1:" + hub.lastRemotePort + "/x", Proxy.NO_PROXY));
        assertEquals("tunnel", info.get("tunnelmode"));
        List<String> ips = BareboneClient.determineIP();
        // The expected hint depends on how many addresses determineIP finds on this machine, so it
        // is computed the same way here.
        String advice = ips.size() == 1 ? "Use: http://" + ips.get(0) + ":80" : "Try on of these: " + ips;
        assertTrue(run.output(), run.output().contains(advice));
    }

    @Test
    public void stoppingEndsTheTunnel() throws Exception
    {
        String tunnelId = startTunnel("-authkey", "KEY", "-proxyip", "127.0.0.1", "-proxyport", Integer.toString(webPort)).get("tunnelid");

        // destroy asks for normal termination, unlike the forced kill in stopClient, so the
        // client's shutdown can still send endActiveTunnel.
        run.process.destroy();
        run.exitCode(30);
        Map<String, String> end = awaitCall("endActiveTunnel");
        assertEquals(tunnelId, end.get("tunnelid"));
        assertEquals("KEY", end.get("auth_key"));

        // A hub that answers with an error must not keep the program from ending.
        hub.calls.clear();
        startTunnel("-authkey", "KEY", "-proxyip", "127.0.0.1", "-proxyport", Integer.toString(webPort));
        // With the endpoint removed the hub's HTTPS server answers 404 for it. The client must
        // still exit and report that it could not reach the hub.
        hub.http.removeContext("/ajax/tunnel.php");
        try {
            run.process.destroy();
            run.exitCode(30);
            assertTrue(run.output(), run.output().contains("Unable to contact examplehub"));
        } finally {
            hub.http.createContext("/ajax/tunnel.php", hub::handle);
        }
    }

    @Test
    public void refusedKeyOrNoHubExits() throws Exception
    {
        run = new ClientRun(hubPort, "-authkey", "WRONG");
        assertEquals(255, run.exitCode(30));
        assertTrue(run.output(), run.output().contains("The auth key is not valid"));

        // A port with no listener means the client cannot reach the hub at all; both this failure
        // and the refused key exit with 255.
        run = new ClientRun(HubStandIn.freePort(), "-authkey", "KEY");
        assertEquals(255, run.exitCode(30));
        assertTrue(run.output(), run.output().contains("Unable to contact examplehub"));
    }

    @Test
    public void quitOnErrorExitsWhenSessionDrops() throws Exception
    {
        startTunnel("-authkey", "KEY", "-proxyip", "127.0.0.1", "-proxyport", Integer.toString(webPort), "-quit_on_error");

        // Closing every SSH session on the hub side drops the tunnel, and with -quit_on_error the
        // client then exits with 254.
        hub.dropSessions();
        assertEquals(254, run.exitCode(30));
        assertTrue(run.output(), run.output().contains("WARN: no longer connected!"));
    }

    @Test
    public void debugLinesReachTestHost() throws Exception
    {
        String tunnelId = startTunnel("-authkey", "KEY", "-test", "-proxyip", "127.0.0.1", "-proxyport", Integer.toString(webPort)).get("tunnelid");

        List<String> debug = new ArrayList<String>();
        synchronized (hub.calls) {
            for (Map<String, String> call : hub.calls) {
                // With -test, every call goes to the test host name, not only the debug calls.
                assertEquals("test.examplehub.example", call.get("host"));
                if ("tunnelDebug".equals(call.get("function"))) {
                    assertEquals(tunnelId, call.get("tunnelid"));
                    debug.add(call.get("msg"));
                }
            }
        }
        assertTrue(debug.toString(), debug.contains("mode is set to tunnel"));
        assertTrue(debug.toString(), debug.contains("Connection established"));
    }
}
