/*
 * Type-tag bytes written before each element's key and read back to choose the decoder; 0 closes a
 * document.
 */
package casa.util.pdu;

public class BsonType {
  final static byte END_OF_DOCUMENT = 0;
  final static byte STRING = 2;
  final static byte EMBEDDED_DOCUMENT = 3;
  final static byte ARRAY = 4;
  final static byte BINARY_DATA = 5;
  final static byte BOOLEAN = 8;
  final static byte INT32 = 16;
  final static byte INT64 = 18;
}
