public class Version
{
	/**
	 * Build number, kept as a string constant rather than parsed.
	 */
	public static final String version="884";
}
