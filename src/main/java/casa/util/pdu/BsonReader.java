/*
 * Decodes BSON primitives from an InputStream: little-endian integers, length-prefixed or
 * NUL-terminated strings, and binary blobs. Each method consumes the bytes of one value, so the
 * caller must already know which type comes next. At end of stream, most methods throw
 * IOException.
 */
package casa.util.pdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class BsonReader {

  public InputStream input;

  public BsonReader(InputStream in) {
    input = in;
  }

  public byte readByte() throws IOException {
    int result = input.read();
    if (result == -1)
      throw new IOException("BsonReader : Cannot read byte from input stream");
    return (byte)result;
  }

  /**
   * Only the byte 1 gives true; 0 and every other value give false.
   */
  public boolean readBoolean() throws IOException {
    int result = input.read();
    if (result == -1)
      throw new IOException("BsonReader : Cannot read boolean from input stream");
    return ((byte)result == 1);
  }

  /**
   * readBytes returns fewer bytes at end of stream, and the length check catches that. Example:
   * the bytes 01 00 00 00 give 1.
   */
  public int readInt32() throws IOException {
    byte arrayInt32[] = readBytes(4);
    int nbread = arrayInt32.length;
    if (nbread != 4)
      throw new IOException("BsonReader : Cannot read Int32 from input stream");
    ByteBuffer bufferInt32 = ByteBuffer.wrap(arrayInt32).order(ByteOrder.LITTLE_ENDIAN);
    return bufferInt32.getInt();
	}

  public long readInt64() throws IOException {
    byte arrayInt64[] = readBytes(8);
    int nbread = arrayInt64.length;
    if (nbread != 8)
      throw new IOException("BsonReader : Cannot read Int34 from input stream");
    ByteBuffer bufferInt64 = ByteBuffer.wrap(arrayInt64).order(ByteOrder.LITTLE_ENDIAN);
    return bufferInt64.getLong();
  }

  /**
   * The stored length counts the terminating 0, hence the minus one: a length of 3 is followed by
   * two text bytes and a 0. The negative check also keeps readBytes from being asked for a
   * negative array size.
   */
  public String readString() throws IOException {
    // Read string length
    int strlen = readInt32() - 1;
    if (strlen < 0)
      throw new IOException("BsonReader : Cannot read string length from input stream");

    // Read string itself
    byte arrayString[] = readBytes(strlen);
    int nbread = arrayString.length;
    if (nbread != strlen)
      System.err.println("BsonReader : Cannot read entire string from input stream");
    readByte(); // end of string byte (0x00)
    return new String(arrayString, Charset.forName("UTF-8"));
  }

  /**
   * Reads bytes up to the first 0, which is consumed but not kept, so a key cannot contain a 0
   * byte.
   */
  public String readCstring() throws IOException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    int byteChar;
    byteChar = input.read();
    while (byteChar != -1 && byteChar != 0) {
      result.write(byteChar);
      byteChar = input.read();
    }
    if (byteChar == -1)
      throw new IOException("BsonReader : Cannot read cstring character from input stream");

    return new String(result.toByteArray(), Charset.forName("UTF-8"));
  }

  /**
   * The layout is an int32 length, a subtype byte, then the data. end is set to size - 1 because
   * it is inclusive, so size 0 gives end -1 and a length of 0.
   */
  public BinaryData readBinaryData() throws IOException {
    BinaryData bdata = new BinaryData();
    int size = readInt32();
    System.err.println("About to read " + size + " bytes as binary data");
    if (size < 0)
      throw new IOException("BsonReader : Invalid binary data size " + size);
    bdata.subtype = readByte();
    byte[] data = readBytes(size);
    int nbread = data.length;
    if (nbread < size)
      throw new IOException("BsonReader : Cannot read entire binary data from input stream"
              + " (" + nbread + " read)");
    bdata.buffer = ByteBuffer.wrap(data);
    bdata.start = 0;
    bdata.end = size - 1;
    return bdata;
  }

  /**
   * Reads in chunks of at most 8192 bytes until size bytes are read or the stream ends, and
   * returns what was read. Size 0 gives an empty array, and 20000 bytes need at least three reads.
   */
  private byte[] readBytes(int size) throws IOException {
    int chunkSize = Math.min(size, 8192);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = size;
    while (remaining > 0) {
      int l = input.read(chunk, 0, Math.min(remaining, chunk.length));
      if (l <= 0)
        break;
      bytes.write(chunk, 0, l);
      remaining -= l;
    }
    return bytes.toByteArray();
  }
}
