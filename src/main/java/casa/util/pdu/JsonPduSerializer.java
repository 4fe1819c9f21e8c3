/*
 * Converts a Pdu to and from one flat JSON object whose keys are the Pdu's keys. read parses a
 * stream and uses the type the Pdu declares for each key to decide how to convert the JSON value.
 * write emits compact JSON for the entries the Pdu holds. getSerializedSize predicts the byte
 * count write will produce by rebuilding the same pieces, so the two must change together. Keys
 * and strings go through quote in both places, and binary data travels as unwrapped Base64 text.
 */
package casa.util.pdu;

import casa.util.Base64;
import casa.util.json.JsonArray;
import casa.util.json.JsonObject;
import casa.util.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

public class JsonPduSerializer implements PduSerializer {

    public JsonPduSerializer() {
    }

    @Override
    public int read(Pdu pdu, InputStream in) {
        // Starts at success (0) and becomes -1 on any per-key problem, but the loop keeps going so
        // every other key is still loaded.
        int result = 0;
        // The Pdu is emptied first, so keys from an earlier read never survive, even when parsing
        // fails.
        pdu.clear();
        JsonObject jobj;
        JsonReader reader = new JsonReader(in);
        try {
            jobj = reader.readObject();
        } catch (Exception e) {
            System.err.println("Error parsing Json document");
            e.printStackTrace(System.err);
            try {
                in.close();
            } catch (IOException ex1) {
                System.err.println("Tried to close Json reader");
            }
            return -1;
        }
        Iterator<String> it = jobj.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            // The type comes from the Pdu subclass's pduTypes table, not from the JSON value; a
            // key absent from that table yields null and falls to the final else.
            Class cl = pdu.getExpectedType(key);
            if (cl == String.class) {
                pdu.putString(key, jobj.getString(key));
            } else if (cl == int.class) {
                pdu.putInt(key, jobj.getInt(key));
            } else if (cl == long.class) {
                pdu.putLong(key, jobj.getLong(key));
            } else if (cl == boolean.class) {
                pdu.putBoolean(key, jobj.getBoolean(key));
            } else if (cl == BinaryData.class) {
                // Reverses the unwrapped Base64 encoding that write uses; the whole decoded buffer
                // becomes the BinaryData.
                byte[] buf = Base64.decode(jobj.getString(key), Base64.NO_WRAP);
                pdu.putBinaryData(key, new BinaryData(buf));
            } else if (cl == String[].class) {
                JsonArray jarray = jobj.getJsonArray(key);
                String[] sarray = new String[jarray.size()];
                int i = 0;
                try {
                    // When an element is not a string the cast fails part way; the array is still
                    // stored below with that slot and those after it left null, and the result
                    // becomes -1.
                    for (i = 0; i < jarray.size(); i++) sarray[i] = jarray.getString(i);
                }
                catch (ClassCastException cce) {
                    result = -1;
                    System.err.println("Error parsing Json document: array of strings expected");
                }
                pdu.putStringArray(key, sarray);
            } else if (cl == Attributes.class) {
                JsonObject jattr = jobj.getJsonObject(key);
                Attributes attr = new Attributes();
                Iterator<String> it2 = jattr.keySet().iterator();
                while (it2.hasNext()) {
                    String name = it2.next();
                    // Each attribute value is read as a string, matching the flat string-to-string
                    // object that write emits.
                    String val = jattr.getString(name);
                    attr.put(name, val);
                }
                pdu.putAttributes(key, attr);
            } else {
                result = -1;
                System.err.println("Invalid key in Json document: " + key + " (" + cl + ")");
            }
        }
        return result;
    }

    @Override
    public void write(Pdu pdu, OutputStream out) throws IOException {
        // Output uses no whitespace, only braces, brackets, colons and commas; getPairSize counts
        // exactly these pieces, so any format change here must be mirrored there.
        print("{", out);
        boolean firstKey = true;
        Iterator<Map.Entry<String, Object>> it = pdu.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> mentry = it.next();
            String skey = mentry.getKey();
            Object value = mentry.getValue();
            // A comma goes before every entry except the first, so n entries produce n-1 commas.
            if (firstKey)
                firstKey = false;
            else
                print(",", out);
            print(quote(skey) + ":", out);
            if (String.class.isInstance(value)) {
                print(quote((String) value), out);
            } else if (Integer.class.isInstance(value)) {
                print(Integer.toString(((Integer) value).intValue()), out);
            } else if (Long.class.isInstance(value)) {
                print(Long.toString(((Long) value).longValue()), out);
            } else if (Boolean.class.isInstance(value)) {
                print(Boolean.toString(((Boolean) value).booleanValue()), out);
            } else if (BinaryData.class.isInstance(value)) {
                BinaryData bd = (BinaryData) value;
                // Encodes the inclusive range start..end of the backing array; with start 2 and
                // end 6 that is 5 bytes, giving 8 Base64 characters.
                String base64str = Base64.encodeToString(bd.buffer.array(), bd.start, (bd.end - bd.start + 1), Base64.NO_WRAP);
                print("\"" + base64str + "\"", out);
            } else if (String[].class.isInstance(value)) {
                String[] sarray = (String[]) value;
                print("[", out);
                boolean firstElt = true;
                for (int i = 0; i < sarray.length; i++) {
                    if (firstElt) {
                        firstElt = false;
                    } else {
                        print(",", out);
                    }
                    print(quote(sarray[i]), out);
                }
                print("]", out);
            } else if (Attributes.class.isInstance(value)) {
                Attributes attr = (Attributes) value;
                print("{", out);
                boolean firstElt = true;
                Iterator<Map.Entry<String, String>> it2 = attr.entrySet().iterator();
                while (it2.hasNext()) {
                    if (firstElt) {
                        firstElt = false;
                    } else {
                        print(",", out);
                    }
                    Map.Entry<String, String> entry = it2.next();
                    print(quote(entry.getKey()) + ":" + quote(entry.getValue()), out);
                }
                print("}", out);
            } else {
                System.err.println("Cannot convert to JSON the value " + value);
            }
        }
        print("}", out);
    }

    private void print(String str, OutputStream out) throws IOException {
        // Uses the platform default charset, the same one the size methods count with, so both
        // agree on multi-byte characters.
        out.write(str.getBytes());
    }

    /**
     * @return the string in quotes, with quotes, backslashes and control characters escaped.
     */
    static String quote(String str) {
        StringBuilder builder = new StringBuilder("\"");
        for (char c : str.toCharArray()) {
            // Only the quote and the backslash get a backslash escape; every character from space
            // upward, non-ASCII included, is copied as is.
            if (c == '"' || c == '\\')
                builder.append('\\').append(c);
            else if (c < ' ')
                builder.append(String.format("\\u%04x", (int) c));
            else
                builder.append(c);
        }
        return builder.append('"').toString();
    }

    @Override
    public int getSerializedSize(Pdu pdu) {
        // Two bytes for the outer braces, so an empty Pdu sizes to 2, matching the "{}" that write
        // emits.
        int jsonSize = 2;
        boolean first = true;
        Iterator<String> it = pdu.keySet().iterator();
        while (it.hasNext()) {
            String skey = it.next();
            if (first) {
                first = false;
            } else {
                // One byte per separating comma, mirroring write.
                jsonSize++; // ","
            }
            jsonSize += getPairSize(pdu, skey);
        }
        return jsonSize;
    }

    private int getPairSize(Pdu pdu, String skey) {
        // The quoted key plus one byte for the colon.
        int jsonSize = quote(skey).getBytes().length + 1; // "skey":
        Object value = pdu.get(skey);
        if (String.class.isInstance(value)) {
            jsonSize += quote((String) value).getBytes().length;
        } else if (Boolean.class.isInstance(value)) {
            // The length of "true" or "false".
            jsonSize += ((boolean) value) ? 4 : 5;
        } else if (Integer.class.isInstance(value)) {
            // toString gives the same digits and sign that write prints, e.g. -42 counts 3.
            jsonSize += ((Integer) value).toString().length();
        } else if (Long.class.isInstance(value)) {
            jsonSize += ((Long) value).toString().length();
        } else if (BinaryData.class.isInstance(value)) {
            int blength = ((BinaryData) value).end - ((BinaryData) value).start + 1;
            // Unwrapped Base64 yields 4 characters per started group of 3 bytes, plus 2 for the
            // quotes; 5 bytes gives (7/3)*4 + 2 = 10.
            jsonSize += ((blength + 2) / 3) * 4 + 2;
        } else if (String[].class.isInstance(value)) {
            jsonSize += computeStringArrayJsonSize((String[]) value);
        } else if (Attributes.class.isInstance(value)) {
            jsonSize += computeAttributesJsonSize((Attributes) value);
        } else {
            System.err.println("JsonPduSerializer: Unknown type in pdu " + value);
        }
        return jsonSize;
    }

    private int computeStringArrayJsonSize(String[] sarray) {
        // Two bytes for the brackets; an empty array sizes to 2, as write prints "[]".
        int result = 2; // [...]
        if (sarray.length == 0) {
            return result;
        }
        result += quote(sarray[0]).getBytes().length;
        for (int i = 1; i < sarray.length; i++) {
            // Each later element adds one comma before its quoted text.
            result += quote(sarray[i]).getBytes().length + 1; // ,"..."
        }
        return result;
    }

    private int computeAttributesJsonSize(Attributes attr) {
        // Two for the braces; each entry adds its quoted key, a colon and its quoted value, plus a
        // comma before every entry but the first.
        int result = 2; //{}
        boolean first = true;
        for (Map.Entry<String, String> entry : attr.entrySet()) {
            if (first) {
                first = false;
            }
            else {
                result++; // ","
            }
            result += quote(entry.getKey()).getBytes().length + 1; // "key":
            result += quote(entry.getValue()).getBytes().length; // "val"
        }
        return result;
    }

}
