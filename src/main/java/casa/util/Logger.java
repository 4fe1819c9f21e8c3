package casa.util;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes tagged log lines to a print stream. Nothing is printed until {@link #enable} is called.
 * Each line starts with a date-time field of exactly 25 characters, then the prefix, the tag and
 * the message.
 */
public class Logger {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static PrintStream out = null;
	private static String prefix = "";

	private Logger() {}

	/**
	 * Sends the log lines to a print stream.
	 *
	 * @param stream The print stream.
	 * @param linePrefix Text written before the tag of each line.
	 */
	public static synchronized void enable(PrintStream stream, String linePrefix) {
		out = stream;
		prefix = linePrefix;
	}

	/**
	 * Writes a line, if logging is enabled.
	 *
	 * @param tag The tag, naming the part that logs.
	 * @param msg The message.
	 */
	public static synchronized void log(String tag, String msg) {
		if (out != null)
			out.println(String.format("%-25s", DATE_FORMAT.format(new Date())) + prefix + tag + ": " + msg);
	}
}
