/*
 * Holds a set of named values in one hash map, with typed put and get methods on top of it.
 * Subclasses supply pduTypes, the table of accepted keys and the Java class expected for each,
 * which serializers consult when decoding; the put methods do not check that table. Iteration
 * follows the HashMap order, which is not fixed.
 */
package casa.util.pdu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class Pdu {
    /**
     * Values are String, Boolean, Integer, Long, BinaryData, String[] or Attributes, as stored by
     * the put methods; these are the only kinds the JSON serializer can write.
     */
    protected Map<String, Object> map;

    public Pdu() {
        map = new HashMap<String,Object>();
    }

    /**
     * Queried afresh by getExpectedType and isValid on every call; a key missing here has no
     * expected type.
     */
    public abstract Map<String, Class> pduTypes();

    public Class getExpectedType(String key) {
        return pduTypes().get(key);
    }

    public boolean isValid(String key) {
        return (pduTypes().containsKey(key));
    }

    public void clear() {
        map.clear();
    }

    /**
     * Both views are backed by the map, so removing through them changes the Pdu.
     */
    public Set<Map.Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public void putString(String key, String str) {
        map.put(key, str);
    }

    public void putBoolean(String key, boolean b) {
        // Autoboxed to Boolean, the form that write and getBoolean expect.
        map.put(key, b);
    }

    public void putInt(String key, int i) {
        map.put(key, i);
    }

    public void putLong(String key, long l) {
        map.put(key, l);
    }

    public void putBinaryData(String key, BinaryData bdata) {
        map.put(key, bdata);
    }

    public void putStringArray(String key, String[] sarray) {
        map.put(key, sarray);
    }

    public void putAttributes(String key, Attributes attr) {
        map.put(key, attr);
    }

    public Object get(String key) {
        return map.get(key);
    }

    /**
     * An absent key returns null; a value stored under another type makes the cast throw
     * ClassCastException.
     */
    public String getString(String key) {
        Object obj = map.get(key);
        if (obj == null) {
            return null;
        }
        return (String) obj;
    }

    public boolean getBoolean(String key) {
        Object obj = map.get(key);
        if (obj == null) {
            return false;
        }
        return ((Boolean) obj).booleanValue();
    }

    public int getInt(String key) {
        Object obj = map.get(key);
        if (obj == null) {
            // A missing key and a stored -1 both return -1; check get(key) for null to tell them
            // apart.
            return -1;
        }
        return ((Integer) obj).intValue();
    }

    public long getLong(String key) {
        Object obj = map.get(key);
        if (obj == null) {
            return -1;
        }
        return ((Long) obj).longValue();
    }

    public BinaryData getBinaryData(String key) {
        Object obj = map.get(key);
        if (obj == null) {
            return null;
        }
        return (BinaryData) obj;
    }

    public String[] getStringArray(String key) {
        Object obj = map.get(key);
        if (obj == null) {
            return null;
        }
        return (String[]) obj;
    }

    public Attributes getAttributes(String key) {
        Object obj = map.get(key);
        if (obj == null) {
            return null;
        }
        return (Attributes) obj;
    }

    @Override
    public String toString() {
        String result = "{";
        Iterator<Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Object> entry = it.next();
            // Every entry, the last included, is followed by a comma; the text is for display and
            // is not JSON.
            result += entry.getKey() + ":" + entry.getValue() + ",";
        }
        result += "}";
        return result;
    }
}
