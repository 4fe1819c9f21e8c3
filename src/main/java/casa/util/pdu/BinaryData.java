/*
 * Describes a byte range of a ByteBuffer, with an inclusive start and end plus a subtype byte, and
 * converts that range to and from Base64 text.
 */
package casa.util.pdu;

import casa.util.Base64;

import java.nio.ByteBuffer;

public class BinaryData {
    public ByteBuffer buffer = null;
    public int start = 0;
    public int end = 0;
    public byte subtype = 0;

    public BinaryData() {}

    public BinaryData(ByteBuffer buffer, int start, int end, byte subtype) {
        this.buffer = buffer;
        this.start = start;
        this.end = end;
        this.subtype = subtype;
    }

    public BinaryData(byte[] array) {
      this(ByteBuffer.wrap(array), (byte)0);
    }
    public BinaryData(byte[] array, byte subtype) {
      this(ByteBuffer.wrap(array), subtype);
    }

    public BinaryData(ByteBuffer buffer) {
        this(buffer, (byte)0);
    }
    /**
     * end is inclusive: a 5-byte buffer gives start 0 and end 4, and the length end - start + 1 is
     * 5.
     */
    public BinaryData(ByteBuffer buffer, byte subtype) {
        this(buffer, 0, buffer.capacity() - 1, subtype);
    }

    /**
     * Reads through the buffer's backing array, so the buffer must be array-backed; array() throws
     * for direct or read-only buffers.
     */
    public String toBase64() {
      byte[] b = buffer.array();
      return Base64.encodeToString(b, start, end - start + 1, Base64.NO_WRAP);
    }

    public static BinaryData fromBase64(String b64) {
      return new BinaryData(Base64.decode(b64, Base64.NO_WRAP));
    }

    public static void main(String[] args) {
        String test = args[0];
        BinaryData bd = new BinaryData(test.getBytes());
        System.err.println("Chaine : " + test);
        String b64 = bd.toBase64();
        System.err.println("Base64 : " + b64);
        bd = fromBase64(b64);
        System.err.println("Chaine : " + new String(bd.buffer.array()));
    }
}
