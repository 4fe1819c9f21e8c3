package casa.util.conf;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Singleton loader for configuration properties
 * 
 */
public class ConditionalPropertiesLoader {
	
	/*
	 * Singleton instance
	 */
	private static ConditionalPropertiesLoader instance;

	/**
	 * Get the singleton instance
	 * 
	 * @return The singleton instance
	 */
	public static ConditionalPropertiesLoader getInstance() {
		if (instance == null)
			instance = new ConditionalPropertiesLoader();
		return instance;
	}
	
	/**
	 * Default empty private constructor
	 */
	private ConditionalPropertiesLoader() {
	
	}

	/**
	 * Load properties froma reader with a particular syntax
	 * @param reader The reader
	 * @param props The properties to update
	 * @param overwrite Whether or not the new properties should overwrite existing definitions
	 * @throws IOException
	 */
	public void loadProperties(BufferedReader reader, Properties props,	boolean overwrite) throws IOException {
		// Each pass returns true on a stray endif, so loading carries on until the reader is
		// exhausted.
		boolean endIfFound = true;
		do {
			endIfFound = loadProperties(reader, props, overwrite, true, true);
		} while (endIfFound);
	}

	/**
	 * Load properties 
	 * @param reader Reader to be used
	 * @param props Properties map to be filled
	 * @param overwrite Overwrite existing properties
	 * @param ancestorsDefined Whether the ancestors are defined
	 * @param currentDefined Whether the current block is defined or not 
	 * @return Whether the loading should continue or not after that (for nested conditional definitions)
	 * @throws IOException
	 */
	private boolean loadProperties(BufferedReader reader, Properties props,
			boolean overwrite, boolean ancestorsDefined, boolean currentDefined)
			throws IOException {

		String line = readLine(reader);
		while (line != null) {
			line = line.trim();
			if (line.startsWith("#")) {
				String[] tokens = line.substring(1).split("( |\t)+");
				if (tokens.length > 0) {
					boolean innerdefined = false;
					if (tokens[0].equalsIgnoreCase("else")) {
						// An else flips only this block's flag; the ancestors' flag still decides
						// whether lines apply.
						currentDefined = !currentDefined;
					} else if (tokens[0].equalsIgnoreCase("endif")) {
						// Ends a nested block; the caller resumes reading after the endif.
						return true; // endif encountered, the current block is
										// finished
					} else if (tokens.length > 1) {
						if (tokens[0].equalsIgnoreCase("ifdef")) {
							// The test looks at properties loaded so far, so a key defined later
							// in the input counts as undefined here.
							innerdefined = isDefined(props, tokens[1]);
							// The nested block reads from the same reader, and it applies lines
							// only if every enclosing block is active.
							loadProperties(reader, props, overwrite,
									ancestorsDefined && currentDefined,
									innerdefined);
						} else if (tokens[0].equalsIgnoreCase("ifndef")) {
							innerdefined = isDefined(props, tokens[1]);
							loadProperties(reader, props, overwrite,
									ancestorsDefined && currentDefined,
									!innerdefined);
						}
					}
				}
			} else {
				// Lines are skipped, not buffered, while any enclosing condition is false.
				if (ancestorsDefined && currentDefined)
					addProperty(line, props, overwrite);
			}
			line = readLine(reader);
		}
		return false;
	}
	
	/*
	 * Check if a property is defined
	 */
	private boolean isDefined(Properties props, String key) {
		String value = props.getProperty(key);
		// A key set to an empty value counts as undefined.
		return (value != null && !value.equals(""));
	}
	
	/**
	 * Add a property, based on a line read from an input
	 * @param line Line to be parsed
	 * @param props Properites to update
	 * @param overwrite Wether to overwrite existing properties or not
	 */
	private void addProperty(String line, Properties props, boolean overwrite) {
		if (!line.equals("")) {
			int idx = line.indexOf("=");
			// A line starting with "=" or with no "=" is reported and ignored.
			if (idx > 0) {
				String key = line.substring(0, idx);
				// The key and value are not trimmed, so "a = b" stores the key "a " and the value
				// " b".
				if (overwrite || !props.containsKey(key)) {
					String value = line.substring(idx + 1);
					props.setProperty(key, value);
				}
								
			} else {
				System.err.println("Failed to load property \"" + line + "\"");
			}
		}
	}
	
	/*
	 * Read a line from the reader
	 * A line ending with a "\" is continued on the next line
	 */
	private String readLine(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		// The trailing backslash is dropped and the next line joined with a newline; a backslash
		// on the last line is just removed.
		while (line != null && line.endsWith("\\")) {
			line = line.substring(0, line.length() - 1);
			String next = reader.readLine();
			if (next != null)
				line = line + "\n" + next;
		}
		return line;
	}
}
