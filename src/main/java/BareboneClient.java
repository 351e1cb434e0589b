/*
 * Runs a command-line client that gets tunnel details from a remote web service through
 * form-encoded POSTs, brings up a local endpoint, passes it to an RT instance's connectTunnel, and
 * reports the result back. main checks the arguments and calls cmdline_run. cmdline_run picks the
 * server addresses, registers a shutdown hook, calls getOpenTunnel, chooses a mode (a NanoHTTPD
 * directory server, a LittleProxy HTTP proxy with request filters, or a caller-given ip and port)
 * and calls connect. The steps pass state through instance fields (mode, localserver, localport,
 * tr_getOpenTunnel, err, rt), so connect depends on cmdline_run having filled them first. Success
 * posts saveTunnelInfo. Failure exits the process. On JVM exit the hook posts endActiveTunnel for
 * the stored tunnel id.
 */
import com.google.gson.Gson;
import com.jcraft.jsch.JschSessionNotify;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.littleshoot.proxy.HttpFilters;
import org.littleshoot.proxy.HttpFiltersAdapter;
import org.littleshoot.proxy.HttpFiltersSource;
import org.littleshoot.proxy.HttpFiltersSourceAdapter;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class BareboneClient implements JschSessionNotify {
    /**
     * Sentinel for "no tunnel yet". BareboneShutdown skips the endActiveTunnel post while its id
     * still holds this value.
     */
    public static int INVALID_TUNNEL=-1;
    /**
     * Sentinel compared against args.forceport() to tell whether the user forced a proxy port.
     */
    public static int INVALID_PORT=-1;
    /**
     * Passed unchanged to connectTunnel as its binding address argument.
     */
    public static String BINDING_ADDRESS = "10.191.1.60";
    public static String SUCCESS = "SUCCESS";
    /**
     * Milliseconds the main loop sleeps between connection checks.
     */
    public static int SLEEP_LOOP_TIME = 5000;
    /**
     * These server statics are not final because cmdline_setup swaps in the TEST_ values when
     * args.test() is set, and every later post uses whichever values are current.
     */
    public static String LOGGING_SERVER= "examplehub.example";
    public static String CBTCALLSITE = "https://examplehub.example/ajax/tunnel.php";
    public static String TEST_LOGGING_SERVER= "test.examplehub.example";
    public static String TEST_CBTCALLSITE = "https://test.examplehub.example/ajax/tunnel.php";

    /**
     * 30 seconds in milliseconds, handed to rt.setSshTimeout before each connect.
     */
    public static int SSH_TIMEOUT = 30*1000;
    /**
     * Sent as the "version" parameter of getOpenTunnel, and logged next to Version.version.
     */
    public static String VERSION = "20150106";

    CommandLineArgs args = null;

    /**
     * shutdown holds the tunnel id and auth key for the hook. shutdownThread is kept so doPost can
     * tell when it is running inside the hook.
     */
    BareboneShutdown shutdown=null;
    Thread shutdownThread = null;

    String mode = null;
    String username = null;
    String password = null;
    String remoteserver = null;
    int remoteport = INVALID_PORT;
    String localserver = null;
    /**
     * Starts as the mode's default port. The port probes may raise it, and the final value goes to
     * connectTunnel and to saveTunnelInfo.
     */
    int localport = INVALID_PORT;
    /**
     * Parsed getOpenTunnel reply. Its tunnelId, credentials and remote server are read by the
     * tunnel, logging and notify steps.
     */
    TunnelResponse tr_getOpenTunnel = null;
    /**
     * Filled lazily from tr_getOpenTunnel the first time dbg_post runs after the reply arrives.
     */
    String tunnelIdString = null;

    RT rt = null;
    String binding_address = null;
    /**
     * Holds SUCCESS or the last failure message. connect prints it before exiting on failure.
     */
    String err = null;

    /**
     * At most one NanoHTTPD and one proxy server are held. Each is stopped and cleared before a
     * new one is started.
     */
    NanoHTTPD nano = null;
    HttpProxyServer server = null;

    private StringBuffer postAdvice;

    /**
     * Prints with a raw epoch-millisecond prefix. The shutdown runnable uses it for its first
     * message.
     */
    public static void p(String s)
    {
        long ct = System.currentTimeMillis();
        System.out.println("DBG: "+ ct + " "+ s);
    }

    /**
     * Shared by warn, err and dbg. Each call resets calendar to the current time before
     * formatting, so output looks like "2015-01-06 10:00:00.123 DBG: a: msg".
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private Calendar calendar  = Calendar.getInstance();
    /**
     * Messages are forwarded only once a tunnel id is known. Anything logged before getOpenTunnel
     * returns is only printed.
     */
    private void dbg_post(String remote_server, String msg)
    {
        if (tunnelIdString == null && tr_getOpenTunnel !=  null) {
            tunnelIdString = Integer.toString(tr_getOpenTunnel.tunnelId);
        }
        if (tunnelIdString != null) {
            HttpDebug.dbg_post(remote_server, tunnelIdString, msg);
        }
    }
    private void warn(String s)
    {
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        System.out.print(formatter.format(calendar.getTime()));
        System.out.println(" WARN: a: "+s);
    }
    private void err(String s)
    {
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        System.out.print(formatter.format(calendar.getTime()));
        System.out.println(" ERR: a: "+s);
    }
    private void dbg(String s)
    {
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        System.out.print(formatter.format(calendar.getTime()));
        System.out.println(" DBG: a: "+s);
        // Every debug line is also sent to the logging server once the tunnel id exists.
        dbg_post(LOGGING_SERVER, s);
    }
    /**
     * Gives each proxied request its own filter. The filter rewrites "local" URIs and Host headers
     * to localhost before the request goes upstream, and marks 401 responses with a Proxy-Support
     * header.
     */
    final HttpFiltersSource filter =  new HttpFiltersSourceAdapter() {
            @Override
            public HttpFilters filterRequest(HttpRequest originalRequest) {
                return new HttpFiltersAdapter(originalRequest) {

                    long id = System.currentTimeMillis();

                    void p(String msg)
                    {
                        System.out.println("\t"+msg);
                    }

                    // "local:" is 6 characters long
                    public void adjust_host_header_for_local(HttpObject httpObject)
                    {
                        // Only the request head is a DefaultHttpRequest. Body chunks and other
                        // objects pass through untouched.
                        if (httpObject instanceof DefaultHttpRequest) {
                            DefaultHttpRequest h = (DefaultHttpRequest)httpObject;
                            HttpHeaders headers = h.headers();
                            if (headers.contains("Host")) {
                                String origHost = headers.get("Host");
                                // Example: Host "local:8000" gives substring(6) = "8000" and then
                                // "localhost:8000". This prefix test is case-sensitive, while the
                                // bare "local" test below lowercases first.
                                if (origHost.startsWith("local:")) {
                                    String otherpart = origHost.substring(6);
                                    String newhost = "localhost:" + otherpart;
                                    // Removing before adding leaves exactly one Host value, even
                                    // if the request carried several.
                                    headers.remove("Host");
                                    headers.add("Host", newhost);
                                } else if ("local".equals(origHost.toLowerCase())) {
                                    headers.remove("Host");
                                    headers.add("Host","localhost");
                                }
                            }
                        }
                    }

                    public void adjust_uri_for_local(HttpObject httpObject)
                    {
                        // A proxy receives absolute-form URIs, so the scheme and host are matched
                        // literally.
                        if (httpObject instanceof DefaultHttpRequest) {
                            DefaultHttpRequest h = (DefaultHttpRequest)httpObject;
                            String uri = h.getUri();
                            if (uri.startsWith("http://local/")) {
                                String otherpart = uri.substring(13);
                                String newuri = "http://localhost/"+otherpart;
                                h.setUri(newuri);
                            } else if (uri.startsWith("http://local:")) {
                                String otherpart = uri.substring(13);
                                String newuri = "http://localhost:"+otherpart;
                                h.setUri(newuri);
                            }

                            if (uri.equals("http://local")) {
                                h.setUri("http://localhost");
                            }
                        }
                    }

                    @Override
                    public HttpObject responsePost(HttpObject httpObject) {
                        System.out.println("FILTER:responsePost:begin: "+httpObject);

                        // Every 401 passing back to the client gets Proxy-Support:
                        // Session-Based-Authentication. Other statuses are returned unchanged.
                        if (httpObject instanceof HttpResponse) {
                            HttpResponse resp = (HttpResponse)httpObject;
                            if (resp.getStatus().code() == HttpResponseStatus.UNAUTHORIZED.code()) {
                                resp.headers().set("Proxy-Support", "Session-Based-Authentication");
                            }
                        }
                        return httpObject;
                    }

                    @Override
                    public HttpObject responsePre(HttpObject httpObject) {
                        System.out.println("FILTER:responsePre:begin: "+httpObject);
                        if (httpObject instanceof HttpResponse) {
                            HttpResponse resp = (HttpResponse)httpObject;
                            if (resp.getStatus().code() == HttpResponseStatus.UNAUTHORIZED.code())  {
                            }
                        }
                        return httpObject;
                    }

                    @Override
                    public HttpResponse requestPre(HttpObject httpObject) {
                        // The URI is rewritten before the Host header. Both read only their own
                        // field, so the order does not change the result. Returning null lets
                        // LittleProxy forward the request instead of answering it here.
                        adjust_uri_for_local(httpObject);
                        adjust_host_header_for_local(httpObject);
                        return null;
                    }

                    @Override
                    public HttpResponse requestPost(HttpObject httpObject) {
                        return null;
                    }
                };
            }
        };


    /**
     * Registered as a JVM shutdown hook by cmdline_setup. cmdline_run fills its id and key only
     * after getOpenTunnel succeeds, so a run that fails earlier posts nothing on exit.
     */
    class BareboneShutdown implements Runnable {
        int tunnelId = INVALID_TUNNEL;
        BareboneClient parent = null;
        String auth_key = null;

        public void setAuthKey(String auth_key)
        {
            this.auth_key = auth_key;
        }
        public void setTunnelid(int tunnelId)
        {
            this.tunnelId = tunnelId;
        }

        public void setParent(BareboneClient parent)
        {
            this.parent = parent;
        }

        public void run() {
            p("shutting down now");
            if (tunnelId != INVALID_TUNNEL) {
                StringBuffer params = new StringBuffer();

                // Builds a body like function=endActiveTunnel&auth_key=K&tunnelid=42.
                encode_param(params, "function", "endActiveTunnel");
                params.append("&");
                encode_param(params, "auth_key", auth_key);
                params.append("&");
                encode_param(params, "tunnelid", tunnelId);
                // This runs on shutdownThread, so a failed post here returns null instead of
                // calling System.exit.
                StringBuffer response=doPost(CBTCALLSITE, params.toString());
                if (args != null && args.internaldebug()) {
                    dbg("result from shutdown is: " + response);
                }
                dbg("finished shutdown");
            }
        }
    }

    public BareboneClient(CommandLineArgs args)
    {
        this.args = args;
    }

    /**
     * Converts the int to its decimal string and delegates to the String overload.
     */
    public void encode_param(StringBuffer sb, String key, int value)
    {
        encode_param(sb, key, Integer.toString(value));
    }

    /**
     * Appends one URL-encoded key=value pair with no separator. Callers add the '&' between pairs.
     * UTF-8 is a charset every Java platform must support, so the catch is not expected to run.
     */
    public void encode_param(StringBuffer sb, String key, String value)
    {
        try {
            sb.append(URLEncoder.encode(key, "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            warn("unssuported encoding: "+ e.getMessage());
        }
    }

    /**
     * Sends string_params as a form POST and returns the response body. Each line read is followed
     * by '\r'. On any exception it exits the process, except on the shutdown hook thread, where it
     * returns null.
     */
    public StringBuffer doPost(String callsite, String string_params)  {
        if (args != null && args.internaldebug())
            dbg("doPost: "+ callsite + " "+ string_params);

        DataOutputStream wr = null;
        InputStream is = null;
        BufferedReader rd = null;

        try {
            URL url = new URL(callsite);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // The params are URL-encoded and so pure ASCII. getBytes() therefore yields one byte
            // per char, which matches what writeBytes sends.
            connection.setRequestProperty("Content-Length", Integer.toString(string_params.getBytes().length));

            connection.setUseCaches (false);
            wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(string_params);
            wr.flush();
            wr.close();
            // Clearing the reference after a normal close keeps the finally block from closing the
            // stream a second time. The same applies to rd and is below.
            wr = null;

            // Get Response
            is = connection.getInputStream();
            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            // readLine strips line terminators, so a body "a\nb" comes back as "a\rb\r".
            while((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();

            rd=null;
            is=null;

            connection.disconnect();
            return response;
        } catch(Exception exception) {
            dbg("ERR: err on doPost: " + exception.getMessage());
            exception.printStackTrace();
            System.out.println("ERR: Unable to contact examplehub exiting");
            // exit would block forever inside the shutdown hook, which ends the program anyway
            if (Thread.currentThread() != shutdownThread) System.exit(-1);
            // System.exit does not return, so null only reaches callers that run on the shutdown
            // hook thread.
            return null;
        } finally {

            // Reached with non-null streams only when an exception interrupted the normal path.
            if (wr != null) {
                try {
                    wr.close();
                }  catch (Exception e) {
                    dbg("WARN: wr close: "+ e.getMessage());
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    dbg("WARN: is close: "+ e.getMessage());
                }
            }
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception e) {
                    dbg("WARN rd close: "+e.getMessage());
                }
            }
        }
    }

    /**
     * Must run before any post, because it fixes which servers are used. It gives log4j a basic
     * console configuration and registers the shutdown hook.
     */
    public void cmdline_setup()
    {
        if (args.test()) {
            LOGGING_SERVER = TEST_LOGGING_SERVER;
            CBTCALLSITE = TEST_CBTCALLSITE;
            if (args.internaldebug()) {
                dbg("set servers to test values");
            }
        }

        BasicConfigurator.configure();

        dbg("setting up shutdown handler");
        shutdown = new BareboneShutdown();

        // The reference is kept so that doPost can compare it with the current thread.
        shutdownThread = new Thread(shutdown);
        Runtime.getRuntime().addShutdownHook(shutdownThread);
    }
    /**
     * Posts function=getOpenTunnel with the auth key and VERSION, then parses the JSON reply into
     * a TunnelResponse. If parsing fails, the process exits.
     */
    private TunnelResponse webcall_getOpenTunnel()
    {
        String auth_key = args.key();

        StringBuffer params = new StringBuffer();
        encode_param(params, "function", "getOpenTunnel");
        params.append("&");

        encode_param(params, "auth_key", auth_key);
        params.append("&");

        encode_param(params, "version", VERSION);
        StringBuffer response = doPost(CBTCALLSITE, params.toString());

        // response is non-null here, because doPost exits on failure when called outside the
        // shutdown hook.
        if (args != null && args.internaldebug())  dbg(response.toString());
        Gson gson = new Gson();
        TunnelResponse tr = null;
        try {
            tr = gson.fromJson(response.toString(), TunnelResponse.class);
        } catch (Exception e) {
            err("ERR: unable to parse JSON from server");
            System.exit(-1);
        }
        return tr;
    }

    private void handle_post_advice()
    {
        postAdvice = new StringBuffer();
        postAdvice.append("\n");
        postAdvice.append("\n");
        postAdvice.append("\n");
        ArrayList<String> al= determineIP();
        String myip = null;

        boolean myip_valid = (al.size() == 1);
        if (myip_valid) {
            myip = al.get(0);
        } else {
            myip = al.toString();
        }
        // The branch order matches cmdline_run: dir first, then simpleproxy, else tunnel.
        if (args.dir() != null) {
            postAdvice.append("CONNECTED for Local HTML Files:\n");
            postAdvice.append("For Live Tests:\n");
            postAdvice.append("\n");

            postAdvice.append("Enter \"http://local/\" and click Run Test. The specified browser ");
            postAdvice.append("will launch and display a directory listing of the files in the directory ");
            postAdvice.append("specified when you created the Local Connection.\n");
            postAdvice.append("\n");

            postAdvice.append("Alternatively, you can enter \"http://local/mypage.html\" to launch directly to a ");
            postAdvice.append("specific page in that directory.\n");
            postAdvice.append("\n");

            postAdvice.append("For Screenshots:\n");
            postAdvice.append("\n");

            postAdvice.append("Enter \"http://local/mypage.html\" to test a specific page in the directory specified ");
            postAdvice.append("when you created the Local Connection.\n");
            postAdvice.append("\n");
            postAdvice.append("NOTE: Only requests for http://local/ will be forwarded to your local machine.\n");
        } else if (args.simpleproxy()) {
            postAdvice.append("CONNECTED for Internal Websites\n");
            postAdvice.append("1. Run a Live Test or Screenshot Test\n");
            postAdvice.append("2. Enter the URL for the page you wish to test. All requests will be sent to your local machine and forwarded to your local web server.\n");
            postAdvice.append("Example:\n");
            postAdvice.append("Use: http://local/  - access web server on your machine listening on port 80\n");
            postAdvice.append("http://local:8000 - access web server on your machine listening on port 8000\n");
            postAdvice.append("http://192.168.1.100 - access web server on 192.168.1.100 listening on port 80\n");
            postAdvice.append("http://yourinternaldns.com - access internal web server via internal dns name\n");

        } else {
            postAdvice.append("CONNECTED for Internal Websites (specific ip and port)\n");
            postAdvice.append("1. Run a Live Test or Screenshot Test\n");
            postAdvice.append("2. Enter the URL for the page you wish to test. All requests will be sent to your local machine and forwarded to your local web server.\n");
            postAdvice.append("Example:\n");
            if (myip_valid) {
                postAdvice.append("Use: http://" + myip + ":80\n");
            } else {
                postAdvice.append("Use: http://<IP ADDRESS>:80\n");
                postAdvice.append("Try on of these: " + myip + "\n");
            }
            postAdvice.append("To test a web server running on port 80 on your local computer\n");
            postAdvice.append("Note: use your full IP address, then 127.0.0.1 or localhost.\n");
        }
        postAdvice.append("Hit Control-C to stop the process and close your connection...\n");

        System.out.println(postAdvice.toString());
    }

    public void cmdline_run()
    {
        cmdline_setup();

        tr_getOpenTunnel = webcall_getOpenTunnel();

        // The server's own sMessage explains the refusal. The hook is not yet armed with a tunnel
        // id, so nothing is ended on this exit.
        if (!tr_getOpenTunnel.bSuccess) {
            err("**************************");
            err(tr_getOpenTunnel.sMessage);
            System.exit(-1);
        }

        dbg("Version: " + Version.version);
        dbg("Version-intermal: "+ VERSION);
        // The shutdown hook can end the tunnel only from this point on.
        shutdown.setTunnelid(tr_getOpenTunnel.tunnelId);
        shutdown.setAuthKey(args.key());

        if (args.dir() != null) {
            dbg("mode is set to webserver");
            mode = "webserver";
            localserver = "localhost";
            // 8080 is only where the search starts. start_web_server may move the server to a
            // higher free port.
            localport = 8080;
            connect();
        } else if (args.simpleproxy()) {
            dbg("mode is set to simpleproxy");
            mode = "simpleproxy";
            localserver = "localhost";
            // A forced port replaces the 8082 default, and connect_simple_proxy may still move it
            // up if it is busy.
            if (args.forceport() != INVALID_PORT) {
                localport = args.forceport();
            } else {
                localport = 8082;
            }
            connect();
        } else {
            dbg("mode is set to tunnel");
            mode = "tunnel";
            // Tunnel mode starts no local server. The user's proxyip and proxyport are passed
            // straight to the tunnel.
            localserver = args.proxyip();
            localport = args.proxyport();
            connect();
        }

        // connect exits on failure, so the advice is printed only after a successful start.
        handle_post_advice();

        // Keeps the main thread alive. Every SLEEP_LOOP_TIME ms it exits with -2 when
        // quit_on_error is set and rt.isConnected() returns false. Any exception, including an
        // interrupt, is logged and the loop continues.
        while(true) {
            try {
                Thread.sleep(SLEEP_LOOP_TIME);
                if (args.quit_on_error() && (rt.isConnected() == false)) {
                    System.out.println("WARN: no longer connected!");
                    System.out.println("WARN: stopping local connection");
                    System.exit(-2);
                }
            }  catch (Exception e) {
                dbg("WARN: interuppted sleep loop");
            }
        }
    }

    private boolean stop_web_server()
    {
        // Safe to call when no server exists. It always reports success.
        if (nano != null) {
            nano.stop();
            nano = null;
        }
        err = SUCCESS;
        return true;
    }

    /**
     * Probes by binding a ServerSocket on the port and closing it at once. Any failure to bind
     * counts as unavailable.
     */
    private boolean isPortAvailable(int port)
    {
      boolean return_value = true;

      ServerSocket ss = null;
      try {
          ss = new ServerSocket(port);
      } catch (Exception e) {
          return_value = false;
      } finally {
          if (ss != null) {
              try {
              ss.close();
              } catch (IOException ee) {
                  dbg("WARN: ioexception in finding port: "+ ee.getMessage());
              }
              ss = null;
          }
      }
      return return_value;
    }

    private boolean start_web_server(int http_port)
    {
        // Without a directory there is nothing to serve, so no port is probed.
        if (args.dir() == null) {
            dbg("invalid directory must select a directory");
            err = "Must provide a directory";
            return false;
        }

        dbg("stopping web server");
        stop_web_server();
        dbg("finished stopping webserver");
        
        // Example: 8080 busy and 8081 free gives 8081. When every probe fails, the loop stops once
        // the port passes orig_port + 10 and uses orig_port + 11 without checking it.
        int orig_port = http_port;
        while (isPortAvailable(http_port) == false) {
            http_port++;
            if (http_port > 10 + orig_port) break;
        }
        try {
            File selFile = new File(args.dir());
            nano = new NanoHTTPD(
                    http_port,
                    selFile);

            // localport is updated so the tunnel and saveTunnelInfo report the port actually in
            // use.
            if (http_port != orig_port) {
                localport = http_port;
            }
        } catch(Exception e) {
            e.printStackTrace();
            err = e.getMessage();
            return false;
        }
        err = SUCCESS;
        return true;
    }

    public boolean handle_webserver_connect()
    {
         // The tunnel is attempted only after the web server started. Its result becomes the
         // overall result.
         boolean web_server_result = start_web_server(localport);
         if (web_server_result) {
               boolean res = handle_tunnel_connect();
               if (res) {
                   dbg("started tunnel success for webserver");
               } else {
                   dbg("got error starting tunnel for a webserver");
               }
               return res;
        } else {
            dbg("got an error starting webserver");
            dbg("did not try to start tunnel");
            return false;
        }
    }
	
    /**
     * Starts LittleProxy on dport with the shared filter and the user's idle timeout. It returns
     * true whenever start() returns normally.
     */
    private boolean start_little_proxy(int dport)
    {
        dbg("idle time out set: - "+ args.getIdleTimeout());
        server = DefaultHttpProxyServer.bootstrap()
                .withPort(dport)
                .withFiltersSource(filter)
                .withIdleConnectionTimeout(args.getIdleTimeout())
                .start();
        return true;
    }
    private boolean connect_simple_proxy(int dport)
    {
        // Any earlier proxy is stopped first so that its port can be probed as free.
        if (server != null) {
            dbg("stopping little proxy before start");
            server.stop();
            server = null;
            dbg("finished stopping little proxy before start");
        }
        // Same probe as start_web_server: it moves up from the requested port by at most ten
        // steps, and localport follows the change.
        int orig_port = dport;
        while (isPortAvailable(dport) == false) {
            dport++;
            if (dport > orig_port + 10)  break;
        }
        if (orig_port != dport) {
            localport = dport;
        }
        return start_little_proxy(dport);
    }
	
    public boolean handle_simpleproxy_connect()
    {
        boolean pres = connect_simple_proxy(localport);
        if (pres) {
            dbg("started simple proxy");
            boolean tres = handle_tunnel_connect();
            if (tres) {
                dbg("started tunnel for simple proxy");
            } else {
                dbg("failed to start tunnel for simpleproxy");
            }
            return tres;
        } else {
            dbg("unable to start simple proxy");
            return false;
        }
    }

    /**
     * Replaces any existing rt with a fresh one that has the timeout, debug flags and a
     * TunnelLogger tagged with the tunnel id. The outcome comes from rt.getErrno() compared with
     * RT.SUCCESS, and on failure the message is copied into err.
     */
    public boolean handle_tunnel_connect()
    {
        dbg("in handle tunnel connect");
        if (rt != null) {
            dbg("stopping tunnel before connecting...");
            rt.destroy();
            rt = null;
        }
        rt = new RT(this);
        rt.setSshTimeout(SSH_TIMEOUT);
        TunnelLogger tl = new TunnelLogger(LOGGING_SERVER);
        tl.setTunnelId(Integer.toString(tr_getOpenTunnel.tunnelId));
        tl.setDebug(true);
        rt.setDebug(true);
        rt.setLogger(tl);

        int sshport = 22;
        binding_address = BINDING_ADDRESS;

        // remotePort arrives as a string and is parsed here. A non-numeric value throws
        // NumberFormatException out of this method.
        rt.connectTunnel(tr_getOpenTunnel.tunnelUser,tr_getOpenTunnel.tunnelPassword,sshport,tr_getOpenTunnel.remoteServer,Integer.parseInt(tr_getOpenTunnel.remotePort),localserver,localport, binding_address);

        int errno  = rt.getErrno();
        dbg("errno from rt layer is: "+ errno);

        if (errno != RT.SUCCESS) {
            dbg("err from rt layer: "+errno+" "+rt.getErrmsg());
            err = rt.getErrmsg();
            return false;
        }
        return true;
    }

    /**
     * Posts saveTunnelInfo with state=1 and msg=SUCCESS, plus the mode, local ip and port, and
     * directory, e.g. ...&tunnelmode=simpleproxy&localip=localhost&localport=8082&directory=.
     */
    private void notify_cbt_success()
    {
        StringBuffer params = new StringBuffer();
        encode_param(params,"function", "saveTunnelInfo");
        params.append("&");
        encode_param(params,"auth_key",args.key());
        params.append("&");
        encode_param(params, "tunnelid",Integer.toString(tr_getOpenTunnel.tunnelId));
        params.append("&");
        encode_param(params, "state", "1");
        params.append("&");
        encode_param(params, "msg", "SUCCESS");
        params.append("&");

        // The mode is derived from args in the same order cmdline_run used, so it agrees with the
        // mode field.
        if (args.dir() != null) {
            encode_param(params, "tunnelmode",  "webserver");
        } else if (args.simpleproxy()) {
            encode_param(params, "tunnelmode",  "simpleproxy");
        } else {
            encode_param(params, "tunnelmode",  "tunnel");
        }
        params.append("&");

        encode_param(params, "localip", localserver);
        params.append("&");

        encode_param(params, "localport", Integer.toString(localport));
        params.append("&");

        // Modes other than webserver send an empty directory so the parameter is always present.
        if (args.dir() != null) {
            encode_param(params, "directory", args.dir());
        } else {
            encode_param(params, "directory" , "");
        }

        StringBuffer response=doPost(CBTCALLSITE, params.toString());

        if (args != null && args.internaldebug()) {
            System.out.println("DBG: called examplehub: "+ response.toString());
        }
    }

    /**
     * Dispatches on mode. It depends on cmdline_run having set mode, localserver, localport and
     * tr_getOpenTunnel. Success is reported to the service, and failure exits with -1 after
     * printing err.
     */
    public void connect() {
        boolean result = false;
        if ("webserver".equals(mode)) {
            dbg("going to handle webserver connect");
            result =handle_webserver_connect();
        }  else if ("simpleproxy".equals(mode)) {
            dbg("going to handle simple proxy connect");
            result = handle_simpleproxy_connect();
        } else if ("tunnel".equals(mode)) {
            dbg("going to handle tunnel connect");
            result = handle_tunnel_connect();
        } else {
            dbg("mode is invalid or null "+mode);
            dbg("exiting");
            // An unknown mode exits with status 0 and never reaches the success or failure
            // handling below.
            System.exit(0);
        }
        if (result) {
            notify_cbt_success();
        } else {
            dbg("failed to start "+err);
            System.exit(-1);
        }

    }

    /**
     * Callback required by JschSessionNotify. Each message is routed through dbg, so it is printed
     * and also posted once the tunnel id is known.
     */
    public  void sessionNotification(String msg)
    {
        dbg("sessionNotification: "+msg);
    }

    public static void usage()
    {
        System.out.println("Usage - Version: " + Version.version);
        System.out.println("-authkey <KEY>");
        System.out.println("-authkey <KEY> -dir <dir>");
        System.out.println("-authkey <KEY> -proxyip <IP ADDRESS> -proxyport <PORT>");
    }

    /**
     * Collects IPv4 addresses of interfaces that are up, not loopback and not virtual. IPv6
     * addresses are skipped. A SocketException leaves whatever was gathered so far.
     */
    public static ArrayList<String> determineIP()
    {
        ArrayList<String> al = new ArrayList<String>();

        try {

            Enumeration<NetworkInterface> interfaces =NetworkInterface.getNetworkInterfaces ();
            while (interfaces.hasMoreElements()) {
                NetworkInterface current = interfaces.nextElement();
                if (!current.isUp() || current.isLoopback() || current.isVirtual()) continue;
                Enumeration<InetAddress> addresses = current.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress current_addr = addresses.nextElement();
                    if (current_addr.isLoopbackAddress()) continue;
                    if (current_addr instanceof Inet4Address) {
                        if (Pattern.matches("\\d+.\\d+.\\d+.\\d+", current_addr.getHostAddress())) {
                            al.add(current_addr.getHostAddress());
                        }
                    } else if (current_addr instanceof Inet6Address) {
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // With zero or one candidate there is nothing to choose between, so the list is returned
        // as is.
        if (al.size() == 1 || al.size() == 0) {
            return al;
        }

        // drop link-local addresses when there is more than one candidate
        for (int i = 0; i < al.size(); i++) {
            if (al.get(i).startsWith("169"))  {
                al.remove(i);
                i--;
            }
        }
        return al;
    }

    public static void main(String[] args)
    {
        // Set before any networking class reads it. The ipv6 option below flips it back before the
        // client starts.
        System.setProperty("java.net.preferIPv4Stack" , "true");

        CommandLineArgs cargs= new CommandLineArgs(args);
        cargs.parse();

        // Without an auth key no web call can succeed, so the client prints usage and exits.
        if (cargs.key() == null) {
            usage();
            System.exit(0);
        }

        // The directory is checked up front. An invalid path exits with status 0 before any
        // network call or shutdown hook.
        if (cargs.dir() != null) {
            File tmpf = null;
            boolean isDir = false;
            try {
                tmpf = new File(cargs.dir());
                isDir = tmpf.isDirectory();
            } catch (Exception e) {
                isDir = false;
            }
            if (!isDir) {
                usage();
                System.out.println("ERR: Invalid directory name: "+ cargs.dir());
                StringBuffer sb = new StringBuffer();
                sb.append("An example of a valid directory on a PC would look like: c:\\\\Users\\\\Bob\\\\Documents or c:\\\\data\n");
                sb.append("An example of a valid directory on a Mac or a Linux machine would look like: ");
                sb.append("/Users/Bob/Sites or /opt/usr/local/html\n");
                System.out.print(sb.toString());
                System.exit(0);
            }
        }

        if (cargs.ipv6()) {
            System.setProperty("java.net.preferIPv4Stack", "false");
        }
        BareboneClient ctunnel = new BareboneClient(cargs);

        ctunnel.cmdline_run();
    }
}
