/*
 * Launches BareboneClient in a separate JVM with this test's class path and merges its stdout and
 * stderr into a temporary file. Tests can then wait for its exit code or read what it has printed
 * so far. With a positive hub port, the child's HTTPS goes through the proxy on that port and
 * trusts the store that the hub generated.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The program started as users start it: its main in a child JVM, its output kept in a file. */
class ClientRun {
    Process process;
    File out;

    ClientRun(int hubPort, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        if (hubPort > 0) {
            cmd.add("-Dhttps.proxyHost=localhost");
            cmd.add("-Dhttps.proxyPort=" + hubPort);
            cmd.add("-Djavax.net.ssl.trustStore=" + HubStandIn.TRUST_STORE);
            cmd.add("-Djavax.net.ssl.trustStorePassword=" + HubStandIn.STORE_PASSWORD);
        }
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "BareboneClient"));
        cmd.addAll(Arrays.asList(args));
        out = File.createTempFile("client", ".log");
        out.deleteOnExit();
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    }

    int exitCode(int seconds) throws Exception
    {
        // A child still alive at the deadline is killed, and the test fails with its output
        // instead of hanging.
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("still running after " + seconds + "s:\n" + output());
        }
        return process.exitValue();
    }

    String output() throws Exception
    {
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }
}
