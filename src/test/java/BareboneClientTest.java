/*
 * Tests BareboneClient in two ways. Two tests run its main in a child JVM through ClientRun and
 * read its usage text. The others call its request filter directly with Netty request and response
 * objects, without starting any proxy. The child runs pass hub port 0, so no proxy or trust-store
 * settings are given to them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import org.junit.Test;
import org.littleshoot.proxy.HttpFilters;

public class BareboneClientTest {

    @Test
    public void withoutAuthkeyPrintsUsage() throws Exception
    {
        ClientRun run = new ClientRun(0);
        // Printing usage still exits with code 0; the wait is bounded at 30 seconds.
        assertEquals(0, run.exitCode(30));
        assertTrue(run.output(), run.output().startsWith("Usage - Version: 884"));
    }

    @Test
    public void dirThatIsNoFolderPrintsUsageAndMessage() throws Exception
    {
        ClientRun run = new ClientRun(0, "-authkey", "K", "-dir", "/no/such/folder");
        assertEquals(0, run.exitCode(30));
        assertTrue(run.output(), run.output().startsWith("Usage - Version: 884"));
        assertTrue(run.output(), run.output().contains("ERR: Invalid directory name: /no/such/folder"));
    }

    private DefaultHttpRequest filtered(String uri, String host)
    {
        DefaultHttpRequest req = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri);
        if (host != null) req.headers().set("Host", host);
        // filterRequest gets a null context, and requestPre rewrites the request in place, so the
        // caller reads the result from the same object.
        new BareboneClient(null).filter.filterRequest(req, null).requestPre(req);
        return req;
    }

    @Test
    public void simpleProxyMapsLocalToLocalhost()
    {
        assertEquals("http://localhost/x", filtered("http://local/x", null).getUri());
        assertEquals("http://localhost:8000/x", filtered("http://local:8000/x", null).getUri());
        // Only a host named local is rewritten. A path segment named local leaves the URI as is,
        // and a port on the host is kept.
        assertEquals("http://example.org/local/", filtered("http://example.org/local/", null).getUri());
        assertEquals("localhost", filtered("/", "local").headers().get("Host"));
        assertEquals("localhost:8000", filtered("/", "local:8000").headers().get("Host"));
        assertEquals("example.org", filtered("/", "example.org").headers().get("Host"));
    }

    @Test
    public void unauthorizedAnswerGetsProxySupport()
    {
        DefaultHttpRequest req = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "http://local/");
        HttpFilters filters = new BareboneClient(null).filter.filterRequest(req, null);
        DefaultHttpResponse denied = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED);
        DefaultHttpResponse ok = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        // Both responses pass through the same HttpFilters, so the second one shows that the
        // header is added only to the 401 answer.
        filters.responsePost(denied);
        filters.responsePost(ok);
        assertEquals("Session-Based-Authentication", denied.headers().get("Proxy-Support"));
        assertEquals(null, ok.headers().get("Proxy-Support"));
    }
}
