package casa.util;

/**
 * Base64 encoding and decoding, with the flags of android.util.Base64, done by java.util.Base64.
 */
public class Base64 {

	/**
	 * Encoder flag: no line breaks in the output.
	 */
	public static final int NO_WRAP = 2;

	private Base64() {}

	/**
	 * Encodes bytes into Base64 text; without NO_WRAP, lines are broken every 76 characters.
	 *
	 * @param input The bytes.
	 * @param offset The index of the first byte to encode.
	 * @param len The number of bytes to encode.
	 * @param flags The encoder flags.
	 * @return the Base64 text.
	 */
	public static String encodeToString(byte[] input, int offset, int len, int flags) {
		final byte[] bytes = java.util.Arrays.copyOfRange(input, offset, offset + len);
		if ((flags & NO_WRAP) != 0)
			return java.util.Base64.getEncoder().encodeToString(bytes);
		return java.util.Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(bytes) + "\n";
	}

	/**
	 * Decodes Base64 text, with or without line breaks.
	 *
	 * @param str The Base64 text.
	 * @param flags The decoder flags.
	 * @return the decoded bytes.
	 */
	public static byte[] decode(String str, int flags) {
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
