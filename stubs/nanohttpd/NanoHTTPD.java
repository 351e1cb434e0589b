import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the small embedded web server that BareboneClient was written against:
 * only the two members it calls. The work is done by SimpleWebServer of nanohttpd-webserver,
 * which serves the folder's files and a listing of each folder.
 */
public class NanoHTTPD {
    SimpleWebServer server = null;

    public NanoHTTPD(int port, File wwwroot) throws IOException
    {
        server = new SimpleWebServer(null, port, wwwroot, true);
        server.start();
    }

    public void stop()
    {
        server.stop();
    }
}
