/*
 * Opens a JSch session with password authentication to a remote SSH server and asks that server to
 * forward one of its ports to a local host and port, so connections arriving there reach the local
 * server. connectTunnel reports each stage to the JschSessionNotify and never throws; it leaves
 * the outcome in errno and errmsg for callers to read afterwards. isConnected and destroy work on
 * the session that connectTunnel stored.
 */
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JschSessionNotify;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;

/**
 * The reverse tunnel: an SSH session with password auth, and a remote port of that
 * server forwarded to a local server and port.
 */
public class RT {
    public static int SUCCESS = 0;
    public static int FAILURE = 1;

    JschSessionNotify notify = null;
    Logger logger = null;
    Session session = null;
    int sshTimeout = 0;
    boolean debug = false;
    /**
     * Starts as FAILURE, so reading it before any connectTunnel call reports failure.
     */
    int errno = FAILURE;
    String errmsg = null;

    public RT(JschSessionNotify notify)
    {
        this.notify = notify;
    }

    public void setSshTimeout(int ms) { sshTimeout = ms; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public void setLogger(Logger logger) { this.logger = logger; }
    public int getErrno() { return errno; }
    public String getErrmsg() { return errmsg; }

    private void dbg(String s)
    {
        if (debug) System.out.println("DBG: rt: " + s);
    }

    public void connectTunnel(String user, String password, int sshport, String remoteServer, int remotePort,
                              String localserver, int localport, String binding_address)
    {
        try {
            JSch jsch = new JSch();
            if (logger != null) jsch.setInstanceLogger(logger);
            dbg("connecting " + user + "@" + remoteServer + ":" + sshport);
            session = jsch.getSession(user, remoteServer, sshport);
            session.setPassword(password);
            // Host keys are accepted without checking, so an unknown server key does not make
            // connect fail.
            session.setConfig("StrictHostKeyChecking", "no");
            // The same value bounds both the socket timeout and the connect; 0 means JSch waits
            // without limit.
            session.setTimeout(sshTimeout);
            session.connect(sshTimeout);
            notify.sessionNotification("session connected to " + remoteServer + ":" + sshport);

            dbg("forwarding " + binding_address + ":" + remotePort + " to " + localserver + ":" + localport);
            session.setPortForwardingR(binding_address, remotePort, localserver, localport);
            notify.sessionNotification("forwarding set " + binding_address + ":" + remotePort + " to " + localserver + ":" + localport);
            errno = SUCCESS;
            errmsg = null;
        } catch (Exception e) {
            dbg("failed: " + e.getMessage());
            errno = FAILURE;
            errmsg = e.getMessage();
        }
    }

    public boolean isConnected()
    {
        return session != null && session.isConnected();
    }

    public void destroy()
    {
        if (session != null) {
            dbg("disconnecting");
            session.disconnect();
            session = null;
            notify.sessionNotification("session ended");
        }
    }
}
