package casa.util.conf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * A set of configuration properties with a default set of properties 
 * 
 *
 * @param <T>
 */
@SuppressWarnings("serial")
public abstract class ConfigurationProfiles<T extends ConfigurationProperties> extends HashMap<String, T> {
	
	/**
	 * Properties common to all the members (added to them)
	 */
	protected T commonProperties;
	
	/**
	 * Constructor using a new set of properties
	 * @param defaultProperties New set of properties that will become common to all
	 */
	public ConfigurationProfiles(Properties defaultProperties) {
		commonProperties = makeProperties(defaultProperties);		
	}
	
	/**
	 * Default constructor from a set of properties and a reader
	 * @param defaultProperties A set of properties that will become common to all
	 * @param reader A reader to parse for the set of configuration properties
	 * @throws IOException
	 */
	public ConfigurationProfiles(T defaultProperties, BufferedReader reader) throws IOException {
		// Parsing runs first, so a common block in the reader is replaced by defaultProperties,
		// even when that is null.
		this(reader);
		
		commonProperties = defaultProperties;
		if (commonProperties!=null)
			for (T properties : values())
				properties.addProperties(commonProperties, false);
	}
	
	/**
	 * Default constructor from a reader
	 * @param reader The reader to parse
	 * @throws IOException
	 */
	public ConfigurationProfiles(BufferedReader reader) throws IOException {
		
		String profile = null;
		StringBuilder buffer = new StringBuilder();
		
		String line = reader.readLine();
		while (line != null) {
			line = line.trim();
			if ( !(line.equals("") || line.startsWith("#")) ) {
				// create a new configuration
				if ( line.startsWith("[") && line.endsWith("]") ) {
					// The first call has a null name, so the unnamed leading block becomes
					// commonProperties.
					addProfile(profile, buffer);
					profile = line.substring(1, line.length()-1);
					buffer = new StringBuilder();
				} else {
					buffer.append(line).append("\n");
				}
			}
			line = reader.readLine();
		}
		
		// The reader is closed here, so callers must not reuse it.
		reader.close();
		addProfile(profile, buffer);
		// Add common profiles to all
		if (commonProperties !=null )
			for (T properties : values())
				properties.addProperties(commonProperties, false);
	}

	/**
	 * Display the list of defined profiles
	 */
	public void displayDefinedProfiles() {
		if (commonProperties!=null)
			commonProperties.displayDefinedProperties();
		
		for (String profile : this.keySet()) {
			System.out.println("[" + profile + "]");
			get(profile).displayDefinedProperties();
		}
	}
	
	/**
	 * @return The set of profiles that are defined (without common properties)
	 */
	public Set<String> getProfiles() { 
		return this.keySet();
	}

	/**
	 * Get the properties for a specific profile
	 * @param profile The profile name to get
	 * @return The profile if it exists, the common properties otherwise
	 */
	public T getProperties(String profile) {
		T properties = get(profile);
		if (properties==null)
			properties = commonProperties;
		return properties;
	}

	/**
	 * Add a new profile to the set of profiles
	 * @param profileName Name of the profile
	 * @param buffer Text containing the definitions of the profile
	 * @throws IOException
	 */
	private void addProfile(String profileName, StringBuilder buffer) throws IOException {
		Properties props = parseProperties(buffer);
		// An empty block creates nothing, so a "[name]" header with no lines is not registered as
		// a profile.
		if( props != null ) {
			T profile = makeProperties(props);
			if (profileName==null)
				commonProperties = profile;
			else
				put(profileName, profile);	
		}
	}

	/**
	 * Parse an input text to extract properties
	 * @param buffer Text containing properties
	 * @return The parsed properties
	 * @throws IOException
	 */
	private Properties parseProperties(StringBuilder buffer) 
			throws IOException {
		Properties props = null;
		
		String str = buffer.toString();
		if( !str.equals("") )
			try (StringReader reader = new StringReader(str)) {
				props = new Properties();
				// Standard Properties syntax applies here, not the ifdef syntax of
				// ConditionalPropertiesLoader.
				props.load(reader);
			}
		return props;
	}
	
	/**
	 * Create a new set of properties from a default configuration
	 * @param defaultProperties Default properties 
	 * @return A new set of properties 
	 */
	protected abstract T makeProperties(Properties defaultProperties);

}
