package stubs;

import com.cyderex.generator.webapp.GeneratorFinalizer;

/**
 * Stands in for the IDE that hosts the generators: it runs one job of the generators,
 * named by the first argument, and prints what the job returned.
 * <p>
 * Jobs:
 * <ul>
 * <li><code>finalize JAR MILLIS</code>: stamps the expiration date MILLIS (epoch milliseconds)
 * into the MVC runtime jar JAR, see {@link GeneratorFinalizer#setExpirationDate(String, long)}.</li>
 * </ul>
 */
public final class Host {

	private static final String USAGE = "usage: Host finalize JAR MILLIS";

	private Host() {
	}

	public static void main(String[] args) throws Exception {
		String job = args.length > 0 ? args[0] : "";
		switch (job) {
		case "finalize":
			checkArgs(args, 3);
			System.out.println(GeneratorFinalizer.setExpirationDate(args[1], Long.parseLong(args[2])));
			break;
		default:
			System.err.println(USAGE);
			System.exit(2);
		}
	}

	private static void checkArgs(String[] args, int count) {
		if (args.length != count) {
			System.err.println(USAGE);
			System.exit(2);
		}
	}
}
