package casa.util.conf;

import casa.util.geom.AreaCar;
import casa.util.geom.CoordCar;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract class to handle properties associated to a configuration
 * 
 * 
 */
public abstract class ConfigurationProperties {

	/*
	 * Define the alignment of the documentation text
	 */
	private static final String KEY_FORMAT = "                              ";
	/**
	 * Key names are padded to this width, and longer names are cut to fit.
	 */
	private static final int KEY_FORMAT_LENGTH = KEY_FORMAT.length();

	/**
	 * Map of properties
	 */
	protected Properties properties = new Properties();
	
	/**
	 * Collection of keys associated to a configuration
	 */
	protected Collection<PropertyKey> keys;

	/**
	 * Constructor from a file name
	 * 
	 * @param config
	 *            The filename
	 * @param keys
	 *            The collection of keys associated to this configuration
	 */
	protected ConfigurationProperties(String config, Collection<PropertyKey> keys) {
		properties = new Properties();
		this.keys = keys;
		// A missing file or resource is reported and leaves the properties empty instead of
		// throwing.
		try(BufferedReader reader = makeReader(config)) {
			if (reader != null)
				ConditionalPropertiesLoader.getInstance().loadProperties(reader, properties, true);
			else
				System.err.println("Failed to load default properties from " + config);
		} catch (IOException e) {
			System.err.println("Failed to load default properties from " + config);
		}
	}

	/**
	 * Constructor from a map of properties
	 * @param props The properties to initialize the object
	 * @param keys The collection of keys associated to this configuration
	 */
	protected ConfigurationProperties(Properties props, Collection<PropertyKey> keys) {
		properties = new Properties();
		this.keys  = keys;
		for( String key : props.stringPropertyNames() ) {
			properties.setProperty(key, props.getProperty(key));
		}
	}

	/**
	 * Constructor from an array of strings
	 * 
	 * @param args
	 *            Array of options parsed as key=value
	 * @param keys
	 *            The collection of keys associated to this configuration
	 */
	protected ConfigurationProperties(String[] args,Collection<PropertyKey> keys) {
		this.keys = keys;
		properties = parseOptions(args);
	}
	
	/**
	 * Add a property to this set of properties
	 * @param key The property key
	 * @param value The property value
	 */
	public void setProperty(PropertyKey key, String value) {
		// Stored keys are lower case to match the lookup in getProperty.
		String keyStr = key.name().toLowerCase();
		properties.setProperty(keyStr, value);		
	}

	/**
	 * @return The keys associated to this configuration
	 */
	public Collection<PropertyKey> getKeys() {
		return keys;
	}

	/**
	 * Display all the defined properties 
	 */
	public void displayDefinedProperties() {
		for (PropertyKey key : keys) {
			Object value = getTypedValue(key);
			System.out.print(propertyToString(key, value));
		}
	}

	/**
	 * Display all possible properties
	 */
	public void displayAllProperties() {
		for (PropertyKey key : keys)
			System.out.print(propertyToString(key));
	}
	
	/**
	 * Check if a property is defined or not
	 * @param key The property key to check for
	 * @return Whether the property is defined or not
	 */
	protected final boolean hasProperty(PropertyKey key) {
		return getProperty(key) != null;
	}

	/**
	 * Get a property
	 * @param key Key for the property to retrieve
	 * @return Value of the property if exists, null otherwise
	 */
	protected final String getProperty(PropertyKey key) {
		String keyStr = key.name().toLowerCase();
		String value = properties.getProperty(keyStr);
		// An empty value is treated as absent.
		if (value == null || value.equals(""))
			return null;

		value = value.trim();
		// One pair of surrounding double quotes is stripped after trimming, so "\" a \"" gives " a
		// ".
		if (value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		return value;
	}

	/**
	 * Get a boolean property
	 * @param key The property key to retrieve
	 * @return A boolean value (false if no property found or parsing problem encountered) 
	 */
	protected final boolean getBooleanProperty(PropertyKey key) {
		String str = getProperty(key); 
		if (str != null) {
			try {
				// parseBoolean never throws; any text other than "true" in any case gives false.
				return Boolean.parseBoolean(str);
			} catch (NumberFormatException e) {
				System.err.println("Failed to parse boolean value from " + str + 
						" for the \"" + key.toString().toLowerCase() + "\" property");
			}
		}
		return false;

	}

	/**
	 * Get an integer property
	 * @param key The property key to retrieve
	 * @return The integer value (0 if no property found or parsing problem encountered) 
	 */
	protected final int getIntProperty(PropertyKey key) {
		String str = getProperty(key); 
		if (str != null) {
			try {
				// decode also accepts hex and octal prefixes, so "0x10" gives 16 and "010" gives
				// 8.
				return Integer.decode(str);
			} catch (NumberFormatException e) {
				System.err.println("Failed to parse integer value from " + str + 
						" for the \"" + key.toString().toLowerCase() + "\" property");
			}
		}
		return 0;
	}

	/**
	 * Get a long property
	 * @param key The property key to retrieve
	 * @return The long value (0 if no property found or parsing problem encountered) 
	 */
	protected final long getLongProperty(PropertyKey key) {
		String str = getProperty(key); 
		if (str != null) {
			try {
				return Long.decode(str);
			} catch (NumberFormatException e) {
				System.err.println("Failed to parse long value from " + str + 
						" for the \"" + key.toString().toLowerCase() + "\" property");
			}
		}
		return 0;
	}
	
	/**
	 * Get a double property
	 * @param key The property key to retrieve
	 * @return The double value (0.0 if no property found or parsing problem encountered) 
	 */
	protected final double getDoubleProperty(PropertyKey key) {
		String str = getProperty(key); 
		if (str != null) {
			try {
				return Double.parseDouble(str);
			} catch (NumberFormatException e) {
				System.err.println("Failed to parse double value from " + str + 
						" for the \"" + key.toString().toLowerCase() + "\" property");
			}
		}
		return 0.0;
	}

	/**
	 * Get a file property
	 * @param key The property key to retrieve
	 * @return The File (null if no property found) 
	 */
	protected final File getFileProperty(PropertyKey key) {
		String str = getProperty(key); 
		if (str != null) {
			return new File(str);
		}
		return null;
	}

	/**
	 * Get a set of values property (parse a comma separated value)
	 * @param key The property key to retrieve
	 * @return The set of values (null if no property found) 
	 */
	protected final Set<String> getSetProperty(PropertyKey key) {
		List<String> list = getListProperty(key);
		if (list != null)
			return new HashSet<String>(list);
		return null;
	}
	
	/**
	 * Get a list of values property (parse a comma separated value)
	 * @param key The property key to retrieve
	 * @return The list of values (null if no property found) 
	 */
	protected final List<String> getListProperty(PropertyKey key) {
		String str = getProperty(key); 
		if (str != null) {
			// Elements are not trimmed, and the list from asList cannot grow or shrink.
			return Arrays.asList(str.split(","));
		}
		return null;
	}

	/**
	 * Get a map property (parse comma separated key:value couples)
	 * @param key The property key to retrieve
	 * @return The map of key/value (null if no property found or parsing problem encountered) 
	 */
	protected final Map<String, String> getMapProperty(PropertyKey key) {
		List<String> list = getListProperty(key);
		if (list != null) {
			Map<String, String> map = new HashMap<String, String>();
			for (String elt : list) {
				// An element with no colon or with more than one colon rejects the whole map.
				String[] value = elt.split(":");
				if (value.length == 2)
					map.put(value[0], value[1]);
				else {
					System.err.println("Failed to parse 'key:value' from " + elt + 
							" for the \"" + key.toString().toLowerCase() + "\" property");
					return null;
				}
					
			}
			return map;
		}
		return null;
	}

	/**
	 * Get a output writer property
	 * @param key The property key to retrieve
	 * @return The print writer (null if no property found or the file cannot be opened) 
	 */
	protected final PrintWriter getWriterProperty(PropertyKey key) {
		File file = getFileProperty(key);
		if (file != null) {
			try {
				File parent = file.getParentFile();
				// Missing parent directories are created before the file is opened; a mkdirs
				// failure shows up as FileNotFoundException.
				if (parent != null && !parent.exists())
					parent.mkdirs();
				return new PrintWriter(file);
			} catch (FileNotFoundException e) {
				System.err.println("Failed to open output file " + 
						file.getAbsolutePath() + " for the \"" + key.toString().toLowerCase() + "\" property");
				return null;
			}
		}
		return null;

	}

	/**
	 * Get a reader for a particular property
	 * @param key The property key to retrieve
	 * @return The reader if found, null overwise
	 */
	protected final BufferedReader getReaderProperty(PropertyKey key) {
		String str = getProperty(key); 
		if (str != null) {
			BufferedReader reader = makeReader(str);
			if (reader != null)
				return reader;
			System.err.println("Failed to open " + str + " input for the \"" + key.toString().toLowerCase() + "\" property");
		}
		return null;
	}

	/**
	 * Get a class defined in a particular property
	 * @param key The key associated to the class name
	 * @return The class instance, null if no class defined or a problem occured 
	 */
	protected final Class getClassProperty(PropertyKey key) {
		String classname = getProperty(key);
		if (classname != null) {
			try {
				return Class.forName(classname);
			} catch (ClassNotFoundException ex) {
				System.err.println("Failed to load class " + classname);
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Get a color property
	 * 
	 * @param key
	 *            Color property key
	 * @return Color object if the property is found, null otherwise
	 */
	protected final Color getColorProperty(PropertyKey key) {
		Color color = null;

		if (hasProperty(key)) {
			// Goes through getIntProperty, so "0xFF0000" gives red, and an unparsable value gives
			// black (0) rather than null.
			color = new Color(getIntProperty(key));
		}

		return color;
	}

	/**
	 * Get a coordinate property 
	 * @param key The property key to retrieve
	 * @return The coordinate (null if no property found or parsing problem encountered) 
	 */
	protected final CoordCar getCoordProperty(PropertyKey key) {
		String str = getProperty(key); 
		if (str != null) {
			try {
				return CoordCar.fromString(str);
			} catch (NumberFormatException e) {
				System.err.println("Failed to parse coord value from " + str + 
						" for the \"" + key.toString().toLowerCase() + "\" property");
			}
		}
		return null;
	}

	/**
	 * Get an area property 
	 * @param key The property key to retrieve
	 * @return The area (null if no property found or parsing problem encountered) 
	 */
	protected final AreaCar getAreaProperty(PropertyKey key) {
		String str = getProperty(key); 
		if (str != null) {
			try {
				return AreaCar.fromString(str);
			} catch (NumberFormatException e) {
				System.err.println("Failed to parse area value from " + str + 
						" for the \"" + key.toString().toLowerCase() + "\" property");
			}
		}
		return null;
	}

	/**
	 * Make a buffered reader for a file or a resource in the jar file 
	 * @param filename The filename
	 * @return The buffered reader if found, null overwise
	 */
	protected final BufferedReader makeReader(String filename) {
		BufferedReader reader = null;

		try {
			File file = new File(filename);
			// A file on disk takes precedence over a classpath resource of the same name.
			if (file.exists())
				return new BufferedReader(new FileReader(file));
			else {
				// A leading slash makes the lookup absolute from the classpath root instead of
				// relative to this package.
				InputStream in = ConfigurationProperties.class.getResourceAsStream("/"
						+ filename);
				if (in != null) {
					reader = new BufferedReader(new InputStreamReader(in));
				}
			}
		} catch (FileNotFoundException e) {
			System.err.println("Failed to open " + filename);
		}

		return reader;
	}

	/**
	 * Method to use in order to display the documentation of the configuration properties
	 * @param key The key for which property is requested to be displayed
	 * @return The formated property for display
	 */
	protected final String propertyToString(PropertyKey key) {
		String keyStr = key.name().toLowerCase() + KEY_FORMAT;
		String prop = getProperty(key);
		return "   " + keyStr.substring(0, KEY_FORMAT_LENGTH) + ": "
				+ (prop == null ? "" : prop) + "\n";

	}

	/**
	 * Method to use in order to display the value of the configuration properties
	 * @param key The key for which property is requested to be displayed
	 * @param property The value of the property to be formated
	 * @return The formated property for display
	 */
	protected final String propertyToString(PropertyKey key, Object property) {
		// Keys with no value, or whose typed value is null, print nothing.
		if (hasProperty(key) && property != null) {
			String keyStr = key.toString().toLowerCase() + KEY_FORMAT;
			String prop = getProperty(key);
			return "   " + keyStr.substring(0, KEY_FORMAT_LENGTH) + ": "
					+ (prop == null ? "" : prop) + "\n";
		} else {
			return "";
		}
	}
	
	/**
	 * Extract a set of properties from a filename and add it to the existing properties
	 * @param config The filename to extract the properties from
	 * @param overwrite Whether or no new properties should overwrite olders
	 * @throws IOException
	 */
	protected final void addProperties(String config, boolean overwrite) throws IOException {
		try (BufferedReader reader = makeReader(config)) {
			if (reader == null) {
				System.err.println("Failed to load properties from " + config);
				return;
			}
			addProperties(reader, overwrite);
		} catch (IOException e) {
			System.err.println("Failed to load properties from " + config);
		}

	}
	
	/**
	 * Extract a set of properties from a reader and add it to the existing properties
	 * @param reader The reader to extract the properties from
	 * @param overwrite Whether or no new properties should overwrite olders
	 * @throws IOException
	 */
	protected final void addProperties(BufferedReader reader, boolean overwrite) throws IOException {
		ConditionalPropertiesLoader.getInstance().loadProperties(reader, properties, overwrite);
	}
	
	/**
	 * Add a set of properties to the existing properties
	 * @param props The properties to add
	 * @param overwrite Whether or no new properties should overwrite olders
	 */
	protected final void addProperties(Properties props, boolean overwrite) {
		for( String key : props.stringPropertyNames() ) {
			// put is used instead of setProperty; only string keys from stringPropertyNames are
			// copied.
			if( overwrite || !properties.containsKey(key) )
				properties.put(key, props.getProperty(key));
		}
	}
		
	/**
	 * Add a list of keys to the existing set of keys for this configuration
	 * @param keys The list of keys to be added
	 */
	protected final void addKeys(Collection<PropertyKey> keys) {
		// A fresh list is made first because the stored collection may be unmodifiable or shared.
		this.keys = new ArrayList<PropertyKey>(this.keys);
		this.keys.addAll(keys);
	}
	
	/**
	 * Add a set of properties to the existing properties
	 * @param props The properties to add
	 * @param overwrite Whether or no new properties should overwrite olders
	 */
	public final void addProperties(ConfigurationProperties props, boolean overwrite) {
		addProperties(props.properties, overwrite);
	}
	
	/**
	 * Parse the command line arguments
	 * 
	 * @param args
	 *            Array of options parsed as key=value
	 * @return A map of options
	 */
	private Properties parseOptions(String[] args) {

		Properties props = new Properties();

		for (int i = 0; i < args.length; ++i) {
			String arg = args[i];
			int idx = arg.indexOf("=");
			// Arguments with no "=" or starting with "=" are warned about and skipped.
			if (idx > 0) {
				String key = arg.substring(0, idx);
				String value = arg.substring(idx + 1);
				// The "conf" option loads a file without overwrite, so keys already set by earlier
				// arguments win over the file.
				if (key.equals("conf")) {
					try (BufferedReader reader = new BufferedReader(new FileReader(value))) {
						ConditionalPropertiesLoader.getInstance().loadProperties(reader, props, false);
					} catch (IOException e) {
						System.err.println("Failed to load properties from "
								+ value);
					}
				} else
					props.setProperty(key, value);
			} else {
				System.err.println("Warning: ignoring option: \"" + arg + "\"");
			}
		}

		return props;
	}

	/*
	 * Method to implement to cast the right type for a property
	 */
	protected abstract Object getTypedValue(PropertyKey key);
	
	/**
	 * Expand the variable for a set of properties knowing that variable are surrounded by ${}
	 * Variable can be defined from:
	 *  - properties from props
	 *  - system properties
	 * @param props Set of properties for which variables should be expanded
	 */
	protected final void expandVariables(Properties props) {
		
		// Lazy "(.+?)" stops at the first closing brace, so "${a}${b}" yields two variables;
		// nested braces are not supported.
		String regex = Pattern.quote("${") + "(.+?)" + Pattern.quote("}");    
		Pattern pattern = Pattern.compile(regex);
		
		Set<String> expanded = new HashSet<String>();
		
		for (String key : props.stringPropertyNames()) {
			// The expanded set stops a key from being expanded twice and breaks cycles such as
			// a=${b}, b=${a}.
			if (!expanded.contains(key)) {
				expanded.add(key);
				String prop = props.getProperty(key);
				if (prop!=null && !prop.equals(""))
					expandVariables(key, prop, props, pattern, expanded);
			}
		}
	}
	
	/*
	 * Run the variable expansion for a property
	 */
	private void expandVariables(String key, String prop, Properties props, Pattern pattern, Set<String> expanded) {
  	    
		StringBuilder builder = new StringBuilder();
		int idx = 0;
		
		Matcher matcher = pattern.matcher(prop);
		while (matcher.find()) {
			String varName = matcher.group(1);
			
			if (varName.equals(key)) {
				System.err.println("Self variable definition in the \"" + key + "\" property");
				// A self reference is left as literal text in the value.
				continue;
			}
			
			String value = props.getProperty(varName);
			if (value==null)
				value = System.getProperty(varName);
			else if (!expanded.contains(varName)) {
				expanded.add(varName);
				// A referenced variable is expanded first and its value read back, so chains
				// resolve transitively.
				expandVariables(varName, value, props, pattern, expanded);
				value = props.getProperty(varName);
			}
			
			if (value != null) {
				int start = matcher.start();
				if (start>idx)
					builder.append(prop.substring(idx, start));
				builder.append(value);
				idx = matcher.end();
			} else
				System.err.println(varName + " value not found for the " + key + " property");
				
		}
		
		// idx stays zero when nothing was replaced, and the property is then left unchanged.
		if (idx > 0) {
			if (idx<prop.length())
				builder.append(prop.substring(idx));
			props.setProperty(key, builder.toString());
		}
	}
}
