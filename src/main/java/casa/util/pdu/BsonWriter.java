/*
 * Encodes BSON primitives onto an OutputStream in little-endian order. Each method returns the
 * writer so calls can be chained, and BsonReader reads each form back.
 */
package casa.util.pdu;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class BsonWriter {

  /**
   * Scratch buffers reused by every call: clear then put overwrites all their bytes, so array()
   * holds exactly the new value.
   */
  private ByteBuffer bufferInt32 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
  private ByteBuffer bufferInt64 = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
  public OutputStream out;

  public BsonWriter(OutputStream os) {
    out = os;
  }

  public BsonWriter writeByte(byte b) throws IOException {
    out.write(b);
    return this;
  }

  public BsonWriter writeBoolean(boolean bool) throws IOException {
    if (bool)
      out.write((byte) 1);
    else
      out.write((byte) 0);
    return this;
  }

  public BsonWriter writeInt32(int i) throws IOException {
    ((Buffer) bufferInt32).clear();
    bufferInt32.putInt(i);
    out.write(bufferInt32.array());
    return this;
  }

  public BsonWriter writeInt64(long l) throws IOException {
    ((Buffer) bufferInt64).clear();
    bufferInt64.putLong(l);
    out.write(bufferInt64.array());
    return this;
  }

  /**
   * Example: "hi" gives 03 00 00 00, then 68 69, then 00.
   */
  public BsonWriter writeString(String s) throws IOException {
    byte[] bytes = s.getBytes(Charset.forName("UTF-8"));

    // Write string length (encoded bytes plus terminator)
    writeInt32(bytes.length + 1);

    // Write string itself
    out.write(bytes);

    // write end of string byte (0x00)
    writeByte((byte)0);

    return this;
  }

  public BsonWriter writeCstring(String s) throws IOException {
    // Write string (NO length)
    out.write(s.getBytes(Charset.forName("UTF-8")));

    // write end of string byte (0x00)
    writeByte((byte)0);

    return this;
  }

  /**
   * Writes len bytes from the backing array starting at start, with len taken from the inclusive
   * end. start is an index into that array itself.
   */
  public BsonWriter writeBinaryData(BinaryData bdata) throws IOException {
    int len = (bdata.end - bdata.start + 1);
    writeInt32(len);
    writeByte(bdata.subtype);
    out.write(bdata.buffer.array(), bdata.start, len);
    return this;
  }

}
