/*
 * Converts a Pdu to and from a BSON document. The document is a little-endian int32 total size,
 * then for each entry a type byte, a NUL-terminated key and the value, then a 0 byte. String
 * arrays and Attributes go out as nested documents whose elements must all be strings. The size
 * field is shared by all three methods: read stores the size it read, write resets it to -1 before
 * recomputing, and getSerializedSize reuses it whenever it is not -1.
 */
package casa.util.pdu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

public class BsonPduSerializer implements PduSerializer {

  /**
   * The cached document size, where -1 means not yet computed. A value left by read or by an
   * earlier call is returned by getSerializedSize whatever pdu is passed.
   */
  private int bsonSize = -1;

  @Override
  public int read(Pdu pdu, InputStream in) {

    BsonReader reader = new BsonReader(in);

    try {
      bsonSize = reader.readInt32();
      if (bsonSize < 0) return bsonSize;

      byte type = reader.readByte();
      while(type != BsonType.END_OF_DOCUMENT) {
        // Type bytes above 127 read as negative and end the read with -1.
        if (type < 0) return -1;
        String key = reader.readCstring();

        switch (type) {

          case BsonType.BINARY_DATA:
          {
            BinaryData bdata = reader.readBinaryData();
            pdu.putBinaryData(key, bdata);

            break;
          }
          case BsonType.BOOLEAN:
          {
            boolean b = reader.readBoolean();
            pdu.putBoolean(key, b);

            break;
          }
          case BsonType.STRING:
          {
            String str = reader.readString();
            pdu.putString(key, str);

            break;
          }
          case BsonType.INT32:
          {
            int i = reader.readInt32();
            pdu.putInt(key, i);

            break;
          }
          case BsonType.INT64:
          {
            long i = reader.readInt64();
            pdu.putLong(key, i);

            break;
          }
          case BsonType.EMBEDDED_DOCUMENT:
          {
            Attributes attr = new Attributes();
            // embedded document size, not needed
            reader.readInt32();

            byte attrtype;
            attrtype = reader.readByte();
            // Attributes arrive as an embedded document whose entries must all have type STRING.
            // Any other type ends the read with -1.
            while (attrtype != BsonType.END_OF_DOCUMENT) {
              if (attrtype != BsonType.STRING) {
                System.err.println("Error: Attributes should only contain strings");
                return -1;
              }
              String attrkey = reader.readCstring();
              String attrstr = reader.readString();
              attr.put(attrkey, attrstr);
              attrtype = reader.readByte();
            }
            pdu.putAttributes(key, attr);
            break;
          }
          case BsonType.ARRAY:
          {
            ArrayList<String> sal = new ArrayList<String>();
            // array size, not needed
            reader.readInt32();

            byte arraytype;
            arraytype = reader.readByte();
            while (arraytype != BsonType.END_OF_DOCUMENT) {
              if (arraytype != BsonType.STRING) {
                System.err.println("Error: Arrays should only contain strings");
                return -1;
              }
              String eltkey = reader.readCstring();
              String eltstr = reader.readString();
              // Element keys are decimal indices, and add at an index requires them in the order
              // 0, 1, 2 and so on, or it throws IndexOutOfBoundsException. That exception and a
              // non-numeric key's NumberFormatException are not caught here.
              sal.add(Integer.parseInt(eltkey), eltstr);
              arraytype = reader.readByte();
            }
            pdu.putStringArray(key, sal.toArray(new String[sal.size()]));
            break;
          }
          default:
          {
            break;
          }
        }
        type = reader.readByte();
      }
    } catch (IOException e) {
      // Any IOException, including a truncated stream, makes the result -1.
      System.err.println("Error while reading BSON document");
      bsonSize = -1;
    }
    return bsonSize;
  }

  @Override
  public void write(Pdu pdu, OutputStream out) throws IOException {
    BsonWriter writer = new BsonWriter(out);

    // The size is computed anew, since the one kept may be that of another document
    bsonSize = -1;
    // For the supported types, getSerializedSize counts the same per-type bytes that the loop
    // below writes, so this prefix matches the bytes that follow.
    writer.writeInt32(getSerializedSize(pdu));

    for(Map.Entry<String, Object> mentry:pdu.entrySet()) {
      String skey = mentry.getKey();
      if(String.class.isInstance(mentry.getValue())) {
        writer.writeByte(BsonType.STRING);
        writer.writeCstring(skey);
        writer.writeString((String)mentry.getValue());
      }
      else if(Boolean.class.isInstance(mentry.getValue())) {
        writer.writeByte(BsonType.BOOLEAN);
        writer.writeCstring(skey);
        writer.writeBoolean((Boolean)mentry.getValue());
      }
      else if(Integer.class.isInstance(mentry.getValue())) {
        writer.writeByte(BsonType.INT32);
        writer.writeCstring(skey);
        writer.writeInt32((Integer)mentry.getValue());
      }
      else if(Long.class.isInstance(mentry.getValue())) {
        writer.writeByte(BsonType.INT64);
        writer.writeCstring(skey);
        writer.writeInt64((Long)mentry.getValue());
      }
      else if(BinaryData.class.isInstance(mentry.getValue())) {
        writer.writeByte(BsonType.BINARY_DATA);
        writer.writeCstring(skey);
        writer.writeBinaryData((BinaryData)mentry.getValue());
      }
      else if(String[].class.isInstance(mentry.getValue())) {
        writer.writeByte(BsonType.ARRAY);
        writer.writeCstring(skey);
        String[] sarray = (String[])mentry.getValue();
        // Each nested array or attributes block carries its own size, taken from the same helpers
        // that getSerializedSize uses.
        writer.writeInt32(computeStringArrayBsonSize(sarray));
        for (int i = 0; i < sarray.length; i++) {
          writer.writeByte(BsonType.STRING);
          writer.writeCstring(Integer.toString(i));
          writer.writeString(sarray[i]);
        }
        writer.writeByte(BsonType.END_OF_DOCUMENT);
      }
      else if(Attributes.class.isInstance(mentry.getValue())) {
        writer.writeByte(BsonType.EMBEDDED_DOCUMENT);
        writer.writeCstring(skey);
        Attributes attr = (Attributes)mentry.getValue();
        writer.writeInt32(computeAttributesBsonSize(attr));
        for(Map.Entry<String, String> entry:attr.entrySet()) {
          writer.writeByte(BsonType.STRING);
          writer.writeCstring(entry.getKey());
          writer.writeString(entry.getValue());
        }
        writer.writeByte(BsonType.END_OF_DOCUMENT);
      }
      else
        System.err.println("Cannot convert to BSON typed value " + mentry.getValue());
    }
    writer.writeByte(BsonType.END_OF_DOCUMENT);
    out.flush();
  }

  @Override
  public int getSerializedSize(Pdu pdu) {
    // reuse previously computed bsonSize unless set to -1
    if (bsonSize != -1) return  bsonSize;
    // The count starts at 5 for the int32 size plus the final 0 byte; each key then adds its
    // bytes, its terminator and its type byte. Example: {"a": "hi"} gives 5 + 3 + (2 + 5) = 15,
    // which is exactly what write emits.
    bsonSize = 5;
    for(String skey:pdu.keySet()) {
      bsonSize += utf8Length(skey) + 1 + 1;
      if(String.class.isInstance(pdu.get(skey))) {
        bsonSize += utf8Length((String)pdu.get(skey)) + 5;
      }
      else if(Boolean.class.isInstance(pdu.get(skey))) {
        bsonSize++;
      }
      else if(Integer.class.isInstance(pdu.get(skey))) {
        bsonSize += 4;
      }
      else if(Long.class.isInstance(pdu.get(skey))) {
        bsonSize += 8;
      }
      else if(BinaryData.class.isInstance(pdu.get(skey))) {
        // Binary adds the data length (end is inclusive), plus 4 for the int32 length and 1 for
        // the subtype byte.
        bsonSize += ((BinaryData)pdu.get(skey)).end
                   - ((BinaryData)pdu.get(skey)).start + 1 + 4 + 1;
      }
      else if(String[].class.isInstance(pdu.get(skey))) {
        bsonSize += computeStringArrayBsonSize((String[])pdu.get(skey));
      }
      else if(Attributes.class.isInstance(pdu.get(skey))) {
        bsonSize += computeAttributesBsonSize((Attributes)pdu.get(skey));
      }
      else System.err.println("Unknown type in pdu " + pdu.get(skey));
    }
    return bsonSize;
  }

  /**
   * Example: the array ["x"] gives 5 + 1 for the type + 2 for the key "0" and its terminator + (1
   * + 5) for the value = 14.
   */
  private int computeStringArrayBsonSize(String[] sarray) {
    int result = 5;
    for(int i = 0; i < sarray.length; i++) {
      result++;
      result += Integer.toString(i).length() + 1;
      result += utf8Length(sarray[i]) + 5;
    }
    return result;
  }

  private int computeAttributesBsonSize(Attributes attr) {
    int result = 5;
    for(Map.Entry<String, String> entry:attr.entrySet()) {
      result++;
      result += utf8Length(entry.getKey()) + 1;
      result += utf8Length(entry.getValue()) + 5;
    }
    return result;
  }

  /**
   * @return the number of bytes the writer gives the string, encoded in UTF-8.
   */
  private int utf8Length(String str) {
    // The count is in UTF-8 bytes, not chars, so é counts as 2.
    return str.getBytes(Charset.forName("UTF-8")).length;
  }
}
