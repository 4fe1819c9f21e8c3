/*
 * Parses JSON text with JsonReader and reads it back through the typed getters of JsonObject and
 * JsonArray. Malformed text, or a top level that is not an object, must throw. main is run on a
 * temporary file while System.out is captured.
 */
package casa.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

public class JsonReaderTest {

	@Test
	public void readsNestedObjectWithArrayNumbersBooleansAndStrings() throws Exception {
		final JsonObject obj = new JsonReader("{ \"name\" : \"a b\", \"quote\": \"say \\\"hi\\\"\\n\\\\\\u0041\", \"none\": null, \"n\": 42, \"x\": 1.5,"
				+ " \"ok\": true, \"inner\": {\"list\": [1, \"two\", false]}, \"last\": \" \"}").readObject();

		assertEquals("a b", obj.getString("name"));
		assertEquals("say \"hi\"\n\\A", obj.getString("quote"));
		assertTrue(obj.containsKey("none"));
		assertNull(obj.get("none"));
		assertEquals(42, obj.getInt("n"));
		assertEquals(1.5, obj.getDouble("x"), 0);
		assertTrue(obj.getBoolean("ok"));
		final JsonArray list = obj.getJsonObject("inner").getJsonArray("list");
		assertEquals(3, list.size());
		assertEquals(1, list.getInt(0));
		assertEquals("two", list.getString(1));
		assertFalse(list.getBoolean(2));
		assertEquals(" ", obj.getString("last"));
	}

	@Test
	public void malformedInputThrows() {
		// The three inputs fail differently: the first lacks its colon, the second has a bare word
		// as a value, and the third is an array where readObject expects an object.
		assertThrows(Exception.class, () -> new JsonReader("{\"a\" 1}").readObject());
		assertThrows(Exception.class, () -> new JsonReader("{\"a\": yes}").readObject());
		assertThrows(Exception.class, () -> new JsonReader("[1]").readObject());
	}

	@Test
	public void mainPrintsTheFilesObject() throws Exception {
		final File file = File.createTempFile("json", ".json");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "{\"key\": \"v w\"}");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PrintStream stdout = System.out;
		// System.out is swapped for a buffer and restored in finally, so later output goes back to
		// the console even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			JsonReader.main(new String[] {file.getPath()});
		} finally {
			System.setOut(stdout);
		}
		assertEquals("{key=v w}", out.toString().trim());
	}
}
