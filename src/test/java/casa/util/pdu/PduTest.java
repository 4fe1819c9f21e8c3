/*
 * Builds a Pdu holding one value of each of the seven declared types. It is written with
 * BsonPduSerializer or JsonPduSerializer, then read into a fresh Pdu through a stream that yields
 * one byte per read, and the two are compared field by field. The other tests cover BSON's leading
 * length, BsonWriter and BsonReader used on two threads at once, rejected input, and the
 * Attributes and BinaryData conversions.
 */
package casa.util.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A Pdu with all seven value types, through both serializers.
 */
public class PduTest {

	static class TestPdu extends Pdu {
		@Override
		public Map<String, Class> pduTypes() {
			// Gives each key the Java type of its value; a key outside this map, as "zz" below,
			// makes JSON reading return -1.
			return Map.of("s", String.class, "b", boolean.class, "i", int.class, "l", long.class,
					"d", BinaryData.class, "a", String[].class, "t", Attributes.class);
		}
	}

	private static TestPdu sample() {
		final TestPdu pdu = new TestPdu();
		// The string holds quotes, a backslash and a newline to exercise escaping. 1L << 40 needs
		// more than 32 bits, and byte 255 checks a byte with its high bit set.
		pdu.putString("s", "a \"string\" \\ on\ntwo lines");
		pdu.putBoolean("b", true);
		pdu.putInt("i", -7);
		pdu.putLong("l", 1L << 40);
		pdu.putBinaryData("d", new BinaryData(new byte[] {0, 1, 2, (byte) 255}));
		pdu.putStringArray("a", new String[] {"x", "y z"});
		final Attributes attr = new Attributes();
		attr.put("k", "v w");
		pdu.putAttributes("t", attr);
		return pdu;
	}

	private static void assertSamePdu(TestPdu expected, TestPdu actual) {
		assertEquals(expected.getString("s"), actual.getString("s"));
		assertEquals(expected.getBoolean("b"), actual.getBoolean("b"));
		assertEquals(expected.getInt("i"), actual.getInt("i"));
		assertEquals(expected.getLong("l"), actual.getLong("l"));
		// BinaryData is compared through its Base64 text.
		assertEquals(expected.getBinaryData("d").toBase64(), actual.getBinaryData("d").toBase64());
		assertArrayEquals(expected.getStringArray("a"), actual.getStringArray("a"));
		assertEquals(expected.getAttributes("t"), actual.getAttributes("t"));
	}

	private static void roundTrip(PduSerializer writer, PduSerializer reader, boolean readGivesSize) throws IOException {
		final TestPdu pdu = sample();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.write(pdu, out);
		// getSerializedSize must match the number of bytes actually written.
		assertEquals(writer.getSerializedSize(pdu), out.size());

		// The stream hands out one byte per read, as a network stream may.
		final InputStream in = new FilterInputStream(new ByteArrayInputStream(out.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		final TestPdu back = new TestPdu();
		// The BSON reader returns the number of bytes consumed, while the JSON reader is expected
		// to return 0.
		assertEquals(readGivesSize ? out.size() : 0, reader.read(back, in));
		assertSamePdu(pdu, back);
	}

	@Test
	public void bsonWritesAndReadsBack() throws IOException {
		final BsonPduSerializer bson = new BsonPduSerializer();
		roundTrip(bson, new BsonPduSerializer(), true);

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		bson.write(new TestPdu(), out);
		// Even an empty BSON document starts with an int32 equal to the document's whole length.
		assertEquals(out.size(), new BsonReader(new ByteArrayInputStream(out.toByteArray())).readInt32());
	}

	private static Callable<Boolean> writeAndReadBack(int first) {
		return () -> {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final BsonWriter writer = new BsonWriter(out);
			// Each thread writes and reads back 200_000 values, the second thread starting at 1 <<
			// 30. Any state shared between the threads' writers or readers would mix the values
			// and break the sequence.
			for (int i = 0; i < 200_000; i++)
				writer.writeInt32(first + i);
			final BsonReader reader = new BsonReader(new ByteArrayInputStream(out.toByteArray()));
			for (int i = 0; i < 200_000; i++)
				if (reader.readInt32() != first + i)
					return false;
			return true;
		};
	}

	@Test
	public void bsonWritersOnTwoThreadsKeepTheirOwnIntegers() throws Exception {
		final ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			for (Future<Boolean> result : pool.invokeAll(List.of(writeAndReadBack(0), writeAndReadBack(1 << 30))))
				assertTrue(result.get());
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void jsonWritesAndReadsBack() throws IOException {
		roundTrip(new JsonPduSerializer(), new JsonPduSerializer(), false);
	}

	@Test
	public void undeclaredJsonKeyAndNonStringBsonAttributeAreRejected() throws IOException {
		// -1 is how read reports input it rejects.
		assertEquals(-1, new JsonPduSerializer().read(new TestPdu(), new ByteArrayInputStream("{\"zz\": 1}".getBytes())));

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A hand-built document whose attribute "t" holds an int32 instead of a string; the BSON
		// reader must reject it with -1.
		new BsonWriter(out).writeInt32(20).writeByte(BsonType.EMBEDDED_DOCUMENT).writeCstring("t").writeInt32(11)
				.writeByte(BsonType.INT32).writeCstring("n").writeInt32(1).writeByte(BsonType.END_OF_DOCUMENT)
				.writeByte(BsonType.END_OF_DOCUMENT);
		assertEquals(-1, new BsonPduSerializer().read(new TestPdu(), new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	public void attributesJsonRoundTrip() throws Exception {
		final Attributes attr = new Attributes();
		attr.put("k", "v w");
		attr.put("empty", "");
		// The leading space checks that fromJson skips whitespace, and "{}" must give empty
		// Attributes.
		assertEquals(attr, Attributes.fromJson(" " + attr.toJson()));
		assertEquals(new Attributes(), Attributes.fromJson("{}"));
	}

	@Test
	public void binaryDataBase64RoundTripAndMain() {
		final BinaryData data = new BinaryData("hello world".getBytes());
		// The 11 bytes of "hello world" encode to 16 Base64 characters, ending in one padding
		// character.
		assertEquals("aGVsbG8gd29ybGQ=", data.toBase64());
		assertArrayEquals("hello world".getBytes(), BinaryData.fromBase64(data.toBase64()).buffer.array());

		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		final PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			BinaryData.main(new String[] {"hi"});
		} finally {
			System.setErr(stderr);
		}
		// main prints three lines to System.err: the input, its Base64 form and the decoded text.
		// \r is removed so the check holds on any line separator.
		assertEquals("Chaine : hi\nBase64 : aGk=\nChaine : hi\n", err.toString().replace("\r", ""));
	}
}
