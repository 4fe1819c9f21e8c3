/*
 * Example for the callers of casa.util: settings read from a conditional properties file, and a
 * PDU written and read back in BSON.
 *
 * Run: java -cp target/classes examples/LibraryExample.java [FILE]
 */
import casa.util.conf.ConfigurationProperties;
import casa.util.conf.PropertyKey;
import casa.util.pdu.BinaryData;
import casa.util.pdu.BsonPduSerializer;
import casa.util.pdu.Pdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class LibraryExample {

	/**
	 * Every constant reaches the superclass constructor through Key.values().
	 */
	enum Key implements PropertyKey { HOST, PORT, DEBUG, GREETING }

	static class Settings extends ConfigurationProperties {

		Settings(String file) {
			// A super call must come first, so expandVariables runs on the inherited properties
			// only after the superclass constructor has returned.
			super(file, List.of(Key.values()));
			expandVariables(properties);
		}

		@Override
		protected Object getTypedValue(PropertyKey key) {
			// PORT and DEBUG come back as int and boolean; HOST, GREETING and any other key fall
			// through to the string from getProperty.
			if (key == Key.PORT)
				return getIntProperty(key);
			if (key == Key.DEBUG)
				return getBooleanProperty(key);
			return getProperty(key);
		}

		String greeting() {
			return getProperty(Key.GREETING);
		}

		int port() {
			return getIntProperty(Key.PORT);
		}
	}

	static class Message extends Pdu {

		@Override
		public Map<String, Class> pduTypes() {
			// These are the names that main puts and gets: "port" as an int and "body" as
			// BinaryData.
			return Map.of("port", int.class, "body", BinaryData.class);
		}
	}

	public static void main(String[] args) throws IOException {
		final Settings settings = new Settings(args.length > 0 ? args[0] : "examples/example.properties");
		settings.displayDefinedProperties();

		final Message message = new Message();
		message.putInt("port", settings.port());
		// getBytes uses the platform default charset, and the read-back decodes with new String,
		// also the default, so the greeting round-trips within one JVM.
		message.putBinaryData("body", new BinaryData(settings.greeting().getBytes()));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		new BsonPduSerializer().write(message, out);
		System.out.println("BSON message: " + out.size() + " bytes");

		final Message back = new Message();
		// A second Message is filled from a copy of the written bytes, so the printed values come
		// only from the BSON encoding.
		new BsonPduSerializer().read(back, new ByteArrayInputStream(out.toByteArray()));
		System.out.println("Read back: port " + back.getInt("port") + ", body \"" + new String(back.getBinaryData("body").buffer.array()) + "\"");
	}
}
