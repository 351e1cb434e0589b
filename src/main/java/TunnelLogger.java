import com.jcraft.jsch.Logger;

/**
 * JSch's logger for a tunnel: prints each message and posts it to the hub.
 * With debug off only warnings and worse are taken.
 */
public class TunnelLogger implements Logger {
    String loggingServer = null;
    String tunnelId = null;
    boolean debug = false;

    public TunnelLogger(String loggingServer)
    {
        this.loggingServer = loggingServer;
    }

    public void setTunnelId(String tunnelId)
    {
        this.tunnelId = tunnelId;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public boolean isEnabled(int level)
    {
        return debug || level >= WARN;
    }

    public void log(int level, String message)
    {
        System.out.println("JSCH: " + level + " " + message);
        HttpDebug.dbg_post(loggingServer, tunnelId, message);
    }
}
