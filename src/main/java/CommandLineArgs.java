/**
 * Turns a raw argument array into typed settings. The constructor only stores the array, parse
 * walks it once to fill the fields, and the accessors then read those fields. Until parse runs,
 * every field keeps its default (null, -1, false or 240), and simpleproxy stays false. parse also
 * switches on simple proxy mode when no directory and no proxy setting was given.
 */
public class CommandLineArgs {

  private String[] args;
  private String   key = null;
  private String   dir = null;
  private boolean  simpleproxy = false;
  private String   proxyip = null;
  private int      proxyport = -1;
  private boolean  internaldebug = false;
  private boolean  showrequest = false;
  private boolean  test = false;
  private boolean  ipv6 = false;
  private int      forceport = -1;
  private boolean  quit_on_error = false;
  private int      idle_timeout = 240;

  public CommandLineArgs(String[] args) {
    this.args = args;
  }

  /**
   * Scans args once, so a repeated flag overwrites the earlier value. Flags that take a value
   * consume the next element through ++i, and are skipped when they come last.
   */
  public void parse() {
    for (int i = 0; i < args.length; i++) {
      if ("-internaldebug".equals(args[i]))
        internaldebug = true;
      if ("-authkey".equals(args[i]) && i + 1 < args.length)
        key = args[++i];
      if ("-dir".equals(args[i]) && i + 1 < args.length)
        dir = args[++i];
      if ("-proxyip".equals(args[i]) && i + 1 < args.length)
        proxyip = args[++i];
      if ("-proxyport".equals(args[i]) && i + 1 < args.length) {
        // A missing or non-numeric value leaves -1, the same as omitting the flag.
        try { proxyport = Integer.parseInt(args[++i]); } catch (Exception e) { proxyport = -1; }
      }
      if ("-showrequest".equals(args[i]))
        showrequest = true;
      if ("-test".equals(args[i]))
        test = true;
      if ("-ipv6".equals(args[i]))
        ipv6 = true;
      if ("-forceport".equals(args[i]) && i + 1 < args.length) {
        // A non-numeric value resets forceport to -1 rather than keeping an earlier one, so
        // "-forceport 8080 -forceport x" ends with -1.
        try { forceport = Integer.parseInt(args[++i]); } catch (Exception e) { forceport = -1; }
      }
      if ("-quit_on_error".equals(args[i]))
        quit_on_error = true;
      if ("-idle_timeout".equals(args[i])) {
        // A value that is not a number prints a stack trace and resets idle_timeout to 240,
        // whatever an earlier occurrence set.
        try { idle_timeout = Integer.parseInt(args[++i]); } catch(Exception e) { e.printStackTrace(); idle_timeout = 240; }
      }
    }

    // Without a directory or proxy settings, fall back to the simple proxy
    if (dir == null && proxyport == -1 && proxyip == null) {
      // Only dir, proxyport and proxyip decide this, so "-authkey k -forceport 80" alone still
      // selects the simple proxy.
      simpleproxy = true;
      if (internaldebug) {
        System.out.println("dir, proxyport, proxyip not set");
        System.out.println("picking simpleproxy");
      }
    }
  }

  public int getIdleTimeout() { return idle_timeout; }

  public boolean test() { return test; }
  public boolean showrequest() { return showrequest; }
  public boolean internaldebug() { return internaldebug; }
  public boolean simpleproxy() { return simpleproxy; }
  public String key() { return key; }
  public String dir() { return dir; }
  public String proxyip() { return proxyip; }
  public int proxyport() { return proxyport; }
  public boolean ipv6() { return ipv6; }
  public int forceport() { return forceport; }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Booleans and forceport are left out, null fields print as "null", and a trailing ", "
    // follows the last entry.
    sb.append("key: "); sb.append(key); sb.append(", ");
    sb.append("dir: "); sb.append(dir); sb.append(", ");
    sb.append("proxyip: "); sb.append(proxyip); sb.append(", ");
    sb.append("proxyport: "); sb.append(proxyport); sb.append(", ");
    sb.append("idle_timeout: "); sb.append(idle_timeout); sb.append(", ");
    return sb.toString();
  }

  public boolean quit_on_error() { return quit_on_error; }

}
