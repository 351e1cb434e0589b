/**
 * The hub's answer to getOpenTunnel, as Gson fills it.
 */
public class TunnelResponse {
    boolean bSuccess;
    String sMessage;
    int tunnelId;
    String tunnelUser;
    String tunnelPassword;
    String remoteServer;
    String remotePort;
}
