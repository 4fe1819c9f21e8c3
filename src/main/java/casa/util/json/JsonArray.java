/*
 * Typed read access to a list of parsed JSON values: each getter fetches the element at an index,
 * returns a fixed default when it is null, and otherwise casts it to the requested type. A value
 * of another type throws ClassCastException, and a bad index throws IndexOutOfBoundsException.
 */
package casa.util.json;

import java.util.ArrayList;

/**
 * Extends ArrayList<Object> and provides some convenience
 * methods for accessing members of the array according to their actual types.
 */
public class JsonArray extends ArrayList<Object> {
    
    public String getString(int idx) {
	Object obj = get(idx);
	if(obj == null)
	    return null;

	return (String)obj;
    }

    public JsonObject getJsonObject(int idx) {
	Object obj = get(idx);
	if(obj == null)
	    return null;

	return (JsonObject)obj;
    }

    public JsonArray getJsonArray(int idx) {
	Object obj = get(idx);
	if(obj == null)
	    return null;
	return (JsonArray)obj;
	
    }

    public boolean getBoolean(int idx) {
	Object obj = get(idx);
	if(obj == null)
	    return false;

	return (Boolean)obj;
    }

    /**
     * A null element gives -1, which is also what a stored -1 gives. JsonReader stores integers as
     * Long, and intValue narrows them, so 4294967297 reads as 1.
     */
    public int getInt(int idx) {
	Object obj = get(idx);
	if(obj == null)
	    return -1;

	return ((Number)obj).intValue();
    }

    public long getLong(int idx) {
	Object obj = get(idx);
	if(obj == null)
	    return -1;

	return ((Number)obj).longValue();
    }

    public float getFloat(int idx) {
	Object obj = get(idx);
	if(obj == null)
	    return -1;

	return ((Number)obj).floatValue();
    }

    public double getDouble(int idx) {
	Object obj = get(idx);
	if(obj == null)
	    return -1;

	return ((Number)obj).doubleValue();
    }
}
