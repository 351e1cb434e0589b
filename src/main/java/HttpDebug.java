import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a debug line of a tunnel to the hub. A failure is ignored.
 */
public class HttpDebug {
    public static void dbg_post(String server, String tunnelId, String msg)
    {
        try {
            StringBuffer params = new StringBuffer();
            params.append("function=tunnelDebug&tunnelid=");
            params.append(URLEncoder.encode(tunnelId, "UTF-8"));
            params.append("&msg=");
            params.append(URLEncoder.encode(msg, "UTF-8"));

            URL url = new URL("https://" + server + "/ajax/tunnel.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(params.toString());
            wr.close();
            // Asking for the input stream is what completes the request and waits for the answer.
            // Its body is not read.
            connection.getInputStream().close();
            connection.disconnect();
        } catch (Exception e) {
        }
    }
}
