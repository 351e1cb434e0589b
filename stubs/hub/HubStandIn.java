import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.sshd.common.forward.DefaultForwarder;
import org.apache.sshd.common.session.helpers.AbstractSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

/**
 * Stand-in for the hub that the client talks to, which can't be had here: its HTTPS endpoint
 * /ajax/tunnel.php and the SSH server on port 22 that takes the reverse tunnels. The client
 * reaches the endpoint through a proxy (its https.proxyHost/https.proxyPort settings) that
 * leads every host here, and trusts the certificate made in TRUST_STORE for the hub's names.
 * Start: HubStandIn AUTHKEY
 */
public class HubStandIn {
    static String TRUST_STORE = "target/hub.p12";
    static String STORE_PASSWORD = "changeit";
    String authKey;
    HttpsServer http;
    HttpProxyServer proxy;
    SshServer sshd;
    int nextTunnelId = 1000;
    int lastRemotePort = -1;
    Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public HubStandIn(String authKey)
    {
        this.authKey = authKey;
    }

    /** Starts the hub and returns the port of the proxy that leads to it. */
    public int start() throws Exception
    {
        new File(TRUST_STORE).delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", TRUST_STORE,
                "-storepass", STORE_PASSWORD, "-alias", "hub", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=examplehub.example",
                "-ext", "SAN=dns:examplehub.example,dns:test.examplehub.example").inheritIO().start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(TRUST_STORE), STORE_PASSWORD.toCharArray()), STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/ajax/tunnel.php", this::handle);
        http.start();
        int proxyPort = freePort();
        proxy = DefaultHttpProxyServer.bootstrap()
                .withAddress(new InetSocketAddress("127.0.0.1", proxyPort))
                .withServerResolver((host, port) -> http.getAddress())
                .start();

        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(22);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> password.equals(passwords.get(user)));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        // The client asks for the hub's own address, which this machine doesn't have.
        sshd.setForwarderFactory(service -> new DefaultForwarder(service) {
            @Override
            public synchronized SshdSocketAddress localPortForwardingRequested(SshdSocketAddress local) throws IOException {
                System.out.println("hub: forwarding asked for " + local);
                return super.localPortForwardingRequested(new SshdSocketAddress("127.0.0.1", local.getPort()));
            }
        });
        sshd.start();
        return proxyPort;
    }

    /** A port that nothing on this machine listens on just now. */
    static int freePort() throws IOException
    {
        try (ServerSocket ss = new ServerSocket(0)) { return ss.getLocalPort(); }
    }

    public void dropSessions()
    {
        for (AbstractSession s : sshd.getActiveSessions()) s.close(true);
    }

    public void stop() throws IOException
    {
        proxy.stop();
        http.stop(0);
        sshd.stop(true);
    }

    void handle(HttpExchange ex) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        form.put("host", ex.getRequestHeaders().getFirst("Host"));
        System.out.println("hub: " + form);
        calls.add(form);

        String answer = "{\"bSuccess\":true}";
        if ("getOpenTunnel".equals(form.get("function"))) {
            if (!authKey.equals(form.get("auth_key"))) {
                answer = "{\"bSuccess\":false,\"sMessage\":\"The auth key is not valid\"}";
            } else {
                String user = "t" + UUID.randomUUID().toString().substring(0, 8);
                String password = UUID.randomUUID().toString();
                passwords.put(user, password);
                int port = freePort();
                lastRemotePort = port;
                answer = "{\"bSuccess\":true,\"tunnelId\":" + (nextTunnelId++) + ",\"tunnelUser\":\"" + user
                        + "\",\"tunnelPassword\":\"" + password + "\",\"remoteServer\":\"localhost\",\"remotePort\":\"" + port + "\"}";
            }
        }
        byte[] bytes = answer.getBytes("UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println("hub proxy port: " + new HubStandIn(args[0]).start());
    }
}
